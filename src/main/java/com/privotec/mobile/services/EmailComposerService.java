/*
 * Composes an email through the Android share chooser, optionally attaching a JPEG screenshot, and
 * reads HTML text from app assets for use as mail bodies. setMainActivity must be called before
 * getHTMLContents or sendMail, and setScreenShotInterface before any mail with an attachment,
 * because both fields are used without null checks. sendMail does its work on a new background
 * thread: it builds the intent, writes the screenshot to the public Pictures directory through
 * takeScreenShot, and then posts the chooser launch back to the UI thread.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Guice binds one shared instance, so every injected user sees the activity and screenshot source
 * set here.
 */
@Singleton
public class EmailComposerService {
	@Inject ApplicationService applicationService;
	private Activity mainActivity;
	private TakeScreenShotInterface screenShotInterface;
	
	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	public void setScreenShotInterface(TakeScreenShotInterface ssInterface){
		this.screenShotInterface = ssInterface;
	}

	/**
	 * Returns the whole asset as text, or null when it cannot be opened or read; errors are
	 * printed only when Cocos2dxActivity.LOG_ENABLE is set.
	 */
	public String getHTMLContents(String filename) {
		AssetManager mngr = this.mainActivity.getAssets();

		try {
			InputStream is = mngr.open(filename);
			return readTextFile(is);
		} catch (IOException e ) {    
		  	if (Cocos2dxActivity.LOG_ENABLE) {
		  		System.out.println("Could not read File!!");
		  		e.printStackTrace();
		  	}
		} catch (Exception e) {
			if (Cocos2dxActivity.LOG_ENABLE) {
				System.out.println("Something's wrong in reading file");
		  		e.printStackTrace();
		  	}
		}

		return null;
	}
	
	/**
	 * Copies the stream in 1024-byte chunks and decodes the bytes with the platform default
	 * charset; on an IOException it returns whatever was read before the failure, possibly an
	 * empty string.
	 */
	public String readTextFile(InputStream is) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			int n;
			while ((n = is.read(buffer)) != -1) {
				bo.write(buffer, 0, n);
			}
			bo.close();
			is.close();
		}
		catch (IOException e) {
			if (Cocos2dxActivity.LOG_ENABLE) {
		  		System.out.println("Something's wrong in reading the file");
		  		e.printStackTrace();
		  	}
		}
		return bo.toString();
	}
	
	public void sendMail(final String mailTo, final String mailSubject, final String mailBody, final boolean isImageAttached) {

	    // The file name is fixed, so each call overwrites the screenshot left by the previous one.
	    final File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    final File screenShotFile = new File(pictureDir, "PrivoTecScreenShot.jpg");
		
	    Thread thread = new Thread(){
			@Override
			public void run() {
				final Intent i = new Intent(Intent.ACTION_SEND); 
				
				i.setType("text/html"); 
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
				i.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
				// The body is parsed as HTML into styled text, to match the text/html type set
				// above.
				i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
				if(isImageAttached && checkExternalMedia()){
					// Deleting the file first makes the exists check below reflect this call's
					// write rather than an older file.
					screenShotFile.delete();
					if(takeScreenShot(screenShotFile)) {
				    	if (screenShotFile.exists())  {
				    		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenShotFile));	
				    	}
				    	else {
				    		if (Cocos2dxActivity.LOG_ENABLE) {
				    			System.out.println("Screenshot wasn't created.");
				    		}
				    	}
				    }
				}

				try {
					// startActivity is posted to the UI thread because this run method executes on
					// the background thread.
					EmailComposerService.this.mainActivity.runOnUiThread(new Runnable() {
					   public void run() {					
							EmailComposerService.this.mainActivity.startActivity(Intent.createChooser(i, "Send mail..."));
					   }
					});
				} catch (ActivityNotFoundException ex) { 
					if (Cocos2dxActivity.LOG_ENABLE) {
						System.out.println("There are no email clients installed.");
					}
				}
			}
		}; 

		thread.start();
	}

	public  boolean checkExternalMedia(){
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public String getDateTime()	{
		// The pattern gives month-day-year, an underscore, then the 12-hour hour and the minute,
		// in the zone found for the ID PST.
		DateFormat df = new SimpleDateFormat("MM-dd-yyyy_hh:mm");
		df.setTimeZone(TimeZone.getTimeZone("PST"));
		return df.format(new Date());
	}
	
	/**
	 * Returns true only when a bitmap was obtained and written without an exception; a null bitmap
	 * from the screenshot source yields false and no file.
	 */
	public boolean takeScreenShot(File screenShotFile) {
		boolean isOK = false;
		Bitmap bitmap = this.screenShotInterface.takeScreenShot();
        if (bitmap != null)
        {
            try
            {
                // Creates the Pictures directory if it is missing, since FileOutputStream cannot
                // create parent directories.
                screenShotFile.getParentFile().mkdirs();

                OutputStream fout = new FileOutputStream(screenShotFile);
                // Quality 80 on the 0 to 100 JPEG scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                fout.flush();
                fout.close();

                // make sure image appears in gallery right away
                MediaScannerConnection.scanFile(this.applicationService.getContext(),
                        new String[] { screenShotFile.getPath() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            if (Cocos2dxActivity.LOG_ENABLE) {
                                System.out.println("ExternalStorageScanned " + path + ":");
                                System.out.println("ExternalStorage-> uri=" + uri);
                            }
                        }
                    });
                isOK = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return isOK;
	}
}
