package com.privotec.mobile.services;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps FlurryAgent in a singleton. It holds the event, parameter and value strings that the app
 * logs, and the activity whose application context opens and closes the session. setMainActivity
 * must be called before startFlurry and stopFlurry, because both dereference that activity. The
 * logging methods put each name/value pair into a fresh HashMap and pass it with the event name.
 * Any exception they raise is printed rather than thrown, so a failure in analytics never reaches
 * the game code calling them. stopFlurry has no such guard.
 */
@Singleton
public class AnalyticsService {
	
	
	/**
	 * These values are sent verbatim as event names and parameter keys, so editing one changes
	 * what the reports record. They are non-final and can therefore be reassigned at runtime.
	 */
	public static String FLURRY_PARAM_PAGE_NUMBER = "Page Number";
	
	public static String FLURRY_EVENT_OWN_ADS_BUTTON_CLICKED = "Own Ads Button Clicked";
	public static String FLURRY_PARAM_AD_IMAGE_NAME = "Ad Image Name";
	public static String FLURRY_EVENT_APPLICATION_SHELF_APP_STORE = "Application Shelf - Open App Store";
	public static String FLURRY_EVENT_APPLICATION_SHELF_INSTALLED = "Application Shelf - Open Installed App";
	public static String FLURRY_PARAM_APP_NUMBER = "App Number";
	public static String FLURRY_PARAM_APP_NAME = "App Name";
	public static String FLURRY_EVENT_TOTAL_INAPP_PURCHASE = "Total In-App Purchase";
	public static String FLURRY_EVENT_INAPP_PURCHASE_SUFFIX = "In-App Purchase";
	public static String FLURRY_PARAM_INAPP_PURCHASE = "In-App Purchase";
	public static String FLURRY_EVENT_APP_RATER_GOOGLE = "App Rater Google Play";
	public static String FLURRY_EVENT_APP_RATER_AMAZON = "App Rater Amzon";
	
	/**
	 * These strings describe purchase outcomes, grouped by the kind of request that came before
	 * them.
	 */
	public static String FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE = "Purchase completed successfully - after purchase request";
	public static String FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_RESTORE = "Purchase completed successfully - after restore request";
	public static String FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_REQUEST_NONE = "Purchase completed successfully - after no request";
	
	public static String FLURRY_VALUE_PURCHASE_CANCELED_ON_SERVER_AFTER_PURCHASE = "Purchase cancelled - after purchase request";
	public static String FLURRY_VALUE_PURCHASE_CANCELED_ON_SERVER_AFTER_RESTORE = "Purchase cancelled - after restore request";
	public static String FLURRY_VALUE_PURCHASE_CANCELED_ON_SERVER_AFTER_REQUEST_NONE = "Purchase cancelled - after no request";
	
	public static String FLURRY_VALUE_PURCHASE_REFUNDED_AFTER_PURCHASE = "Purchase refunded - after purchase request";
	public static String FLURRY_VALUE_PURCHASE_REFUNDED_AFTER_RESTORE = "Purchase refunded - after restore request";
	public static String FLURRY_VALUE_PURCHASE_REFUNDED_REQUEST_NONE = "Purchase refunded - after no request";
	
	public static String FLURRY_VALUE_PURCHASE_REQUEST_SENT_SUCCESSFULLY = "Purchase request sent successfully";
	
	public static String FLURRY_VALUE_GOOGLE_PLAY_DIALOG_CANCELED = "Google Play dialog canceled";
	public static String FLURRY_VALUE_PURCHASE_FAILED = "Purchase failed";
	public static String FLURRY_VALUE_NO_INTERNET = "no Internet connection";
	public static String FLURRY_VALUE_BILLING_NOT_SUPPORTED = "Google Play billing not supported";

	public static String FLURRY_VALUE_RESTORE_SENT_SUCCESSFULLY = "Restore completed successfully";
	public static String FLURRY_VALUE_RESTORE_REQUEST_FAILED = "Restore failed";
	
	public static String FLURRY_EVENT_BACK_PRESSED = "Back Pressed";
	public static String FLURRY_PARAM_OPERATION_TYPE = "Operation Type";
	
	public static String FLURRY_VALUE_SHOW_EXIT_DIALOG = "show exit dialog";
	public static String FLURRY_VALUE_START_BOOKSHELF = "start bookshelf";
	public static String FLURRY_VALUE_HIDE_EXIT_DIALOG= "hide exit dialog";
	
	public static String FLURRY_EVENT_EXIT_DIALOG_YES = "exit dialog - user pressed yes";
	public static String FLURRY_EVENT_EXIT_DIALOG_NO  = "exit dialog - user pressed no";
	

	public static String FLURRY_EVENT_SCREEN_RESOLUTION = "Screen Resolution";
	public static String FLURRY_PARAM_SCREEN_WIDTH = "Screen width";
	public static String FLURRY_PARAM_SCREEN_HEIGHT = "Screen height";
	
    /**
     * This field stays null until setMainActivity is called.
     */
    Activity mainActivity;
    
    @Inject
	ApplicationService applicationService;
    

    public void setMainActivity(Activity mainActivityIn) {
    	mainActivity = mainActivityIn;
    }

    public void startFlurry(String key){
    	
     try{
    	 // Event logging is switched on both before and after the session starts. The session is
    	 // tied to the application context, not the activity itself.
    	 FlurryAgent.setLogEvents(true);
    	 FlurryAgent.onStartSession(mainActivity.getApplicationContext(), key);
    	 FlurryAgent.setLogEvents(true);
     }catch(Exception e){
      e.printStackTrace();
     } 
    }
     
    /**
     * An event logged with timed true stays open until endTimedEvent is called with the same name.
     */
    public void logEvent(String log, boolean timed){
    	
     try{
       FlurryAgent.logEvent(log, timed);
     }catch(Exception e){
      e.printStackTrace();
     }
    }
  
    public void logEventWithParam(String log, String paramName, String paramvalue, boolean timed) {
    	try{
        	Map <String, String> map = new HashMap<String, String>();
        	map.put (paramName, paramvalue);
        	FlurryAgent.logEvent(log, map, timed);
        }catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
    public void logEventWithParam2(String log, String paramName, String paramvalue, String paramName2, String paramvalue2, boolean timed) {
    	try{
        	Map <String, String> map = new HashMap<String, String>();
        	map.put (paramName, paramvalue);
        	// If paramName2 equals paramName, the second value overwrites the first and only one
        	// parameter is sent.
        	map.put (paramName2, paramvalue2);
        	FlurryAgent.logEvent(log, map, timed);
        }catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
    public void logEventWithParam3(String log,
    		String paramName, String paramvalue,
    		String paramName2, String paramvalue2,
    		String paramName3, String paramvalue3,
    		boolean timed) {
    	try{
        	Map <String, String> map = new HashMap<String, String>();
        	map.put (paramName, paramvalue);
        	map.put (paramName2, paramvalue2);
        	// Duplicate names collapse in the same way, so the last value wins.
        	map.put (paramName3, paramvalue3);
        	FlurryAgent.logEvent(log, map, timed);
        }catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
    public void endTimedEvent(String log) {
    	try{
        	FlurryAgent.endTimedEvent(log);
        }catch(Exception e) {
        	e.printStackTrace();
        }
    }

    public void stopFlurry() {
    	// Unlike the other methods, this one lets exceptions propagate, including a
    	// NullPointerException when setMainActivity was never called.
    	FlurryAgent.onEndSession(mainActivity.getApplicationContext());
    }
    
   
}
