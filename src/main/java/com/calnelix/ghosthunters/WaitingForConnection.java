/*
 * Waits for a USB device, then opens CalneLix. onCreate chooses one of three paths: if
 * CalneLix.started is set it opens CalneLix and ends the process; if this class's own started flag
 * is unset it goes back to SplashScreen; otherwise it shows the waiting layout and builds a
 * receiver for USB attach broadcasts. onResume registers that receiver and also checks
 * DataReceiver.getCalneLix, opening CalneLix at once when a device is already present. onPause
 * unregisters the receiver and finishes the activity, so this screen never stays in the back
 * stack.
 */
package com.calnelix.ghosthunters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelix.core.DataReceiver;

public class WaitingForConnection extends Activity
{
	/**
	 * Only when true does onCreate show the waiting layout; SplashScreen sets it just before
	 * starting this activity, and when it is false onCreate sends the user back to SplashScreen.
	 */
	public static boolean started = false;
	private ImageView backgroundView;
	private BroadcastReceiver mUsbReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		// Checked first, so a running CalneLix takes priority over both other branches.
		if(CalneLix.started)
		{
			changeToCalneLix();
			// Ends the whole process with status 0 right after the CalneLix start has been
			// requested.
			Runtime.getRuntime().exit(0);
		}
		else if(!started)
		{
			changeToSplashScreen();
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			setContentView(R.layout.waiting_for_connection);
			
			backgroundView = findViewById(R.id.waitingForConnectionBackground);
			
			//update the orientation of splash screen background if device oriented in landscape
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				backgroundView.setImageResource(R.drawable.splash_screen_background_landscape);
			}
			
			TextView waitingForConnectionTextView = findViewById(R.id.waitingForConnectionTextView);
			Typeface bebasTypeFace = Typeface.createFromAsset(getAssets(), "fonts/bebas.ttf"); 
			waitingForConnectionTextView.setTypeface(bebasTypeFace); 
			
			// Reacts only to ACTION_USB_DEVICE_ATTACHED, and it is registered only between
			// onResume and onPause, so it fires only while this screen is in front.
			mUsbReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					String action = intent.getAction();

					if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
					{
						// The lock is the receiver object itself, not the activity.
						synchronized (this)
						{
							changeToCalneLix();
						}
					}
				}
			};
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override 
    public void onResume()
	{
		super.onResume(); 
		
		registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));

		// A device that was attached before the receiver was registered sends it no broadcast, so
		// onResume polls for one directly.
		UsbDevice calneLix = DataReceiver.getCalneLix(this);
		if(calneLix != null)
		{
			changeToCalneLix();
		}
	}

	@Override 
    public void onPause( )
	{
		super.onPause();
		unregisterReceiver(mUsbReceiver);
		// Finishes on every pause, so leaving this screen, by any route, destroys it.
		finish();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
        
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			backgroundView.setImageResource(R.drawable.splash_screen_background_landscape);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
          	backgroundView.setImageResource(R.drawable.splash_screen_background);
        }
    }
	
	private void changeToCalneLix()
	{
		try
		{
			// Fixed 200 ms pause on the calling thread before CalneLix opens. An interrupt only
			// cuts the wait short.
			Thread.sleep(200);
		} catch (InterruptedException e) { }
		
		Intent intent = new Intent(this, CalneLix.class);
		
		intent.putExtra("started", true); 
		
        // Unlike the return to SplashScreen, this path plays the fade transition.
        changeToNextScreen(intent, true);
	}
	
	private void changeToSplashScreen()
	{
		Intent intent = new Intent(this, SplashScreen.class);

        changeToNextScreen(intent, false);
    }
	
	private void changeToNextScreen(Intent intent, boolean playAnimation)
	{
		startActivity(intent);
		
		if(playAnimation)
		{
			overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		}
		
		finish();
	}
}
