/*
 * Hosts the game on the cocos2d-x base activity. Native libraries load once per process, before
 * any instance exists. onCreate first injects the service fields through the dependency injector,
 * then hands this activity and the GL renderer to the services that need them. onStart and onStop
 * open and close the analytics session. onPause, onResume and window-focus changes keep the GL
 * surface view, and the ads attached to it, in step with the activity's lifecycle.
 */
package com.privotec.fairytaleprincessdressup;

import android.media.AudioManager;
import android.os.Bundle;

import com.google.ads.AdView;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.services.AnalyticsService;
import com.privotec.mobile.services.AppLauncherService;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.EmailComposerService;
import com.privotec.mobile.services.NotificationService;
import com.privotec.mobile.services.VideoPlayerService;
import com.privotec.mobile.services.di.DI;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainActivity extends Cocos2dxActivity {

	private Cocos2dxGLSurfaceView mGLView;
	
	static {
        // These libraries load in this order during class initialisation. If any one of them is
        // missing, an UnsatisfiedLinkError stops the class from loading.
        System.loadLibrary("cocos2d");
        System.loadLibrary("cocosdenshion");
        System.loadLibrary("lua");
        System.loadLibrary("box2d");
        System.loadLibrary("game");
    }
	
	@Inject
	AnalyticsService analyticsService;
	
	@Inject
	NotificationService notificationService;
	
	@Inject
	EmailComposerService mailService;
	
	@Inject
	VideoPlayerService videoPlayerService;
	
	@Inject
	ConfigurationService configurationService;
	
	@Inject
	AppLauncherService appLauncherService;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The package name is passed to the base activity before initView and initAppRater run.
		String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);
        
        // Every call on the @Inject fields below depends on this succeeding, so a failure is
        // thrown on with its cause.
        try {
        	Injector injector = DI.createInjector(getApplicationContext());
        	injector.injectMembers(this);
        } catch (Exception e) {
        	if (LOG_ENABLE) {
        		System.out.println("eeeee");
        	}
        	throw new RuntimeException(e);
        }
        
        // These calls depend on injectMembers having run, because the fields stay null until it
        // does.
        appLauncherService.setMainActivity(this);
        mailService.setMainActivity(this);
        setContentView(R.layout.main);
        
        // This lookup works only after setContentView, since findViewById returns null before the
        // layout is inflated.
        mGLView = findViewById(R.id.game_gl_surfaceview);
        // The mail service receives the GL renderer so that it can take screenshots of the game
        // scene.
        mailService.setScreenShotInterface(mGLView.getRenderer());
        // While this activity is in front, the hardware volume keys adjust the music stream, which
        // is the stream game audio uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.initView(mGLView);
        super.initAppRater();
	}
	
	@Override
	protected void onStart() {
	 super.onStart();
	 // The activity is set before startFlurry because both startFlurry and stopFlurry read its
	 // application context.
	 analyticsService.setMainActivity(this);
	 // If the configuration has no flurryKey, no analytics session is started.
	 String flurryKey = configurationService.get("flurryKey");
	 if (flurryKey != null) {
		 analyticsService.startFlurry(flurryKey);
	 }
	}

	@Override
	protected void onStop() {
	 super.onStop();
	 analyticsService.stopFlurry();
	}
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	    super.onWindowFocusChanged(hasFocus);
	    
	    // This handler does not check hasFocus, so the view and the ads are set up again on every
	    // focus change, whether focus is gained or lost.
	    mGLView = findViewById(R.id.game_gl_surfaceview);
        super.initView(mGLView);
        
        AdView adView = findViewById(R.id.adView); 
        
        super.initAds(adView, findViewById(R.id.ADLayout));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// GL rendering is paused together with the activity and resumed in onResume.
		mGLView.onPause();
	}
	
	@Override
	protected void onResume () { 
		super.onResume();
		
		// The view is looked up again before it is resumed and re-initialised.
		mGLView = findViewById(R.id.game_gl_surfaceview);
		mGLView.onResume();
        super.initView(mGLView);

        if (LOG_ENABLE) {
			System.out.println("front new resume ******");
		}
	}
	
	
}
