package com.privotec.mobile.services;

import com.google.inject.Singleton;

/**
 * Injected into the main activity; the game calls nothing on it yet.
 */
@Singleton
public class NotificationService {
}
