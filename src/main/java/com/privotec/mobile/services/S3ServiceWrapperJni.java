/*
 * Java side of a native callback; notifyWrapper works only once the native libraries are loaded.
 */
package com.privotec.mobile.services;

/**
 * Tells the game what became of a remote resource ("fileLoaded" or "fileDoesntExist"). The body
 * is native, in the libraries loaded by MainActivity's static block.
 */
public class S3ServiceWrapperJni {

	public native void notifyWrapper(String event, String resource);
}
