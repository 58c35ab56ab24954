package com.calnelix.ghosthunters;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.calnelix.core.DataReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity
{

	//Permission
	private final static int REQUEST_PERMISSIONS = 0;

	private final static String TAG = "SplashScreen";
	private static final int CHANGE_ACTIVITY = 1001;
	private ImageView backgroundView;
	private Timer splashScreenTimer;
	/**
	 * Set while the system's permission dialog is up: it pauses this screen, which waits behind it.
	 */
	private boolean askingForPermissions = false;
	/**
	 * Timer tasks run on the timer's own thread, so the switch to the next activity is posted to
	 * this main-looper handler before any activity is started.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what){
				case CHANGE_ACTIVITY:
					prepareNextScreen();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		setContentView(R.layout.splash_screen);
		backgroundView = findViewById(R.id.splashScreenBackground);
		
		//update the orientation of splash screen background if device oriented in landscape
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			backgroundView.setImageResource(R.drawable.splash_screen_background_landscape);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if(hasAllRequiredPermission())
		{
			startTimer();
		}
	}

	@Override 
    public void onPause( )
	{
        super.onPause(); 
		// The splash screen finishes as soon as it leaves the foreground, so back navigation never
		// returns to it; but not for the permission dialog, whose answer it waits for. Its timer
		// stops with it, and starts again on resume.
		if(splashScreenTimer != null)
		{
			splashScreenTimer.cancel();
		}
		if(!askingForPermissions)
		{
			finish(); 
		}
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

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		askingForPermissions = false;
		if(hasAllRequiredPermission())
		{
			startTimer();
		}
	}

	/**
	 * Also requests both permissions when either is missing, so a false result means a system
	 * dialog is pending and onRequestPermissionsResult rechecks and starts the timer. Below
	 * Android M these are granted at install and this always returns true.
	 */
	private boolean hasAllRequiredPermission()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int storagePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int audioPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
			if(PackageManager.PERMISSION_GRANTED != storagePermission || PackageManager.PERMISSION_GRANTED != audioPermission)
			{
				askingForPermissions = true;
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSIONS);
				return false;
			}
		}
		return true;
	}

	private void startTimer()
	{
		//Timer for splash screen, in place of any started before (after the dialog, both the
		//answer and the resume start it)
		if(splashScreenTimer != null)
		{
			splashScreenTimer.cancel();
		}
		splashScreenTimer = new Timer();
		// Fires once, 1500 ms after the permissions are confirmed.
		splashScreenTimer.schedule(new TimerTask() 
		{
        	@Override
        	public void run() 
			{
				uiHandler.sendEmptyMessage(CHANGE_ACTIVITY);
        	}
		}, 1500);
	}
	
	private void prepareNextScreen()
	{
		// Null means no matching USB device is attached yet.
		UsbDevice calneLix = DataReceiver.getCalneLix(this);
		if(calneLix == null)
		{
			changeToWaitingForConnection();
		}
		else
		{
			changeToCalneLix();
		}
	}

	//Change activity from splash screen to waiting screen
    private void changeToWaitingForConnection()
	{
		Intent intent = new Intent(this, WaitingForConnection.class);
		
        //to avoid infinite loop because there is no connection
        WaitingForConnection.started = true; 
       
		// WaitingForConnection.onCreate sends itself back here unless started is true, so the flag
		// must be set before startActivity.
		changeToNextScreen(intent);
    }

	//Change activity from splash screen to main screen
    private void changeToCalneLix()
	{
		Intent intent = new Intent(this, CalneLix.class);
		
		intent.putExtra("started", true); 
		
        changeToNextScreen(intent);
    }
	
	private void changeToNextScreen(Intent intent)
	{
		startActivity(intent);
		
		// Called right after startActivity and before finish so the fades replace the default
		// transition.
		overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		
		finish();
	}
}
