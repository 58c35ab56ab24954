/*
 * Runs the live preview screen for a USB device found by DataReceiver.getCalneLix. A DataReceiver,
 * which is built with the GrayScaleToBitmap, runs on its own thread alongside a PreviewRenderer,
 * and the shared static pauseLock flag gates them. Worker threads post messages to uiHandler,
 * which on the main thread records the newest frame index, draws that slot's recordImage onto the
 * VideoRecorder surface while recording, and updates the battery, IR, timer, thumbnail and burst
 * widgets. The static four-slot arrays guiBuffer, showPreview and recordImage are sized from the
 * frame size minus the crop offsets, so rotation and fisheye changes go through softReset, which
 * rebuilds them. Touches switch between photo and video mode, take single or held-down burst
 * photos, and start or stop recordings, and cleanUp stops all threads before any screen change or
 * on USB detach.
 */
package com.calnelix.ghosthunters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelix.core.DataReceiver;
import com.calnelix.core.GrayScaleToBitmap;
import com.calnelix.core.PreviewRenderer;
import com.calnelix.mediautils.LoadMedia;
import com.calnelix.mediautils.SaveImage;
import com.calnelix.mediautils.VideoRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The shooting preview activity of the whole app.
 * 
 */
public class CalneLix extends Activity{
    
    private static final String TAG = "CalneLix";
    
    /** message ID: update the main preview image buffer and at the same time update the video mode preview image. */
    public static final int UPDATE_IMAGE = 1001;
    /** message ID: trigger a toast message for USB init error. */
    public static final int USB_ERR = 1002;
    /** message ID: update the battery indicator image. */
    public static final int BATTERY_LEVEL = 1003;
    /** message ID: update the IR indicator image. */
    public static final int IR_STATE = 1004;
    /** message ID: update the record timer. */
    public static final int UPDATE_TIMER = 1005;
    /** message ID: update the recording indicator image. */
    public static final int UPDATE_RECORDING_INDICATOR = 1006;
    /** message ID: update the thumbnail image. */
    public static final int UPDATE_IMAGE_THUMBNAIL = 1007;
    /** message ID: update the photo burst counter. */
    public static final int UPDATE_PHOTO_BURST_COUNTER = 1008;
    /** message ID: show the photo burst counter. */
    public static final int SHOW_PHOTO_BURST_COUNTER = 1009;
    /** message ID: hide the photo burst counter. */
    public static final int HIDE_PHOTO_BURST_COUNTER = 1010;
    
    /**
     * If CalneLix is not started yet, user will be redirected to splash activity.
     */
    public static boolean started = false;
    /**
     * While set, frame processing and rendering are paused.
     */
    public static volatile boolean pauseLock = true;
    /**
     * The flag of video recording.
     */
    public static boolean startRecord = false;
    /**
     * The flag of USB connection.
     */
    public static boolean connected = false;
    /**
     * The number for the framebuffers.
     */
    public final static int numBuffers = 4;
    /**
     * The buffer to be shared between USB and GUI.
     */
    public final static ByteBuffer[] guiBuffer = new ByteBuffer[numBuffers];
    /**
     * The bitmap for preview screen.
     */
    public final static Bitmap[] showPreview = new Bitmap[numBuffers];
    /**
     * The global variable to control the mic.
     */
    public static boolean micMute = false;
    /**
     * The global variable for fisheye mode.
     */
    public static boolean fisheyeMode = false;
    /**
     * The bitmaps drawn onto the video recorder surface.
     */
    public static final Bitmap[] recordImage = new Bitmap[numBuffers];
    /**
     * Whether the overlay icons are currently hidden.
     */
    public static boolean iconHidden = false;
    
    /**
     * Frame dimensions reported by DataReceiver in startVP, not the display size; screenSize is
     * width times height, the byte capacity of each guiBuffer slot.
     */
    public static int screenSize;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Last applied Surface rotation (0 to 3), re-read by softReset; even values (0 and 180
     * degrees) make every frame-sized bitmap transposed, with width taken from frame height.
     */
    public static int orientation;
    /**
     * Rotation frozen at recordStart, so the recorder and recordImage bitmaps keep the shape they
     * were created with even if the screen turns mid-recording.
     */
    public static int recordOrientation;
    
    /** The location of the Saved Images, as a file. */
    public final static File OUTPUT_DIR = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM) + "/calnelix");
    
    // Modes, gestures and image offsets
    private static final int PHOTO_MODE = 0;
    /**
     * Swipe threshold in raw touch pixels, compared against the drag along one axis only.
     */
    private static final int VIDEO_MODE = 1;
    private static final int MIN_SWIPE_DISTANCE = 200;
    /**
     * Delay in milliseconds before a held record button starts burst shooting; a release before
     * then takes one photo instead.
     */
    private static final int MIN_BLAST_PHOTO_ACTIVATE = 500;
    static private final int NORMAL_MODE_X_OFFSET = 128;
    static private final int NORMAL_MODE_Y_OFFSET = 72;
    static private final int FISHEYE_MODE_X_OFFSET = 0;
    static private final int FISHEYE_MODE_Y_OFFSET = 0;
    /**
     * A third value of currentMode, entered only by the burst timer while the button is held and
     * left again on release, slide-off or cancel.
     */
    private static final int PHOTO_BURST_MODE = 2;
    /**
     * Burst period in milliseconds, so a held button saves up to 8 images per second after the
     * first 500 ms.
     */
    private static final int PHOTO_BURST_INTERVAL = 125;
    /**
     * Display density scale; with dp = 2.0 the 120 dp control bar in layoutRotation becomes 240
     * pixels.
     */
    public static float dp;
    /**
     * Pixels cropped from each side of the frame: normal mode trims 256 columns and 144 rows in
     * total, fisheye mode crops nothing, and every preview, recorder and recordImage size
     * subtracts twice these values.
     */
    public static int xOffset = NORMAL_MODE_X_OFFSET;
    public static int yOffset = NORMAL_MODE_Y_OFFSET;

    // root views
    private RelativeLayout mControlPanel;
    private ImageView mThumbnailImage;
    public SurfaceView sv = null;
    public SurfaceHolder surfaceHolder = null;
    private Canvas mRecordCanvas = null;
    /**
     * Holds PHOTO_MODE, VIDEO_MODE or, while a burst is running, PHOTO_BURST_MODE; changeMode only
     * toggles between the first two.
     */
    private int currentMode = PHOTO_MODE;
    /**
     * Debounce for the video record button: set on each accepted click and cleared by a one-shot
     * timer one second after recordStart or recordStop.
     */
    private boolean recordButtonLock = false;
    
    // Control panel bar views
    private ImageView mRecordButton;
    /**
     * Kept as a field so onBackPressed can call recordStop on the same listener instance.
     */
    private RecordButtonOnClickListener recordButtonOnClickListener = new RecordButtonOnClickListener();
    private TextView mPhotoTextView;
    private TextView mVideoTextView;
    private TextView mPhotoBurstCounter;
    private TextView mRecordTimer;
    private ImageView mRecordingIndicator;
    private RelativeLayout mMuteMicContainer;
    private ImageView mMuteMic;
    private RelativeLayout mFisheyeContainer;
    private ImageView mFisheye;
    private ImageView mIrIndicator;
    private ImageView mBatteryLevel;
    
    // resources
    private Typeface robotoRegularTypeFace;
    
    // Gesture detection
    private float x1,x2;
    private float y1, y2;
    
    // objects and threads
    private DataReceiver vp = null;
    public PreviewRenderer pr = null;
    private VideoRecorder vr = null;
    private GrayScaleToBitmap g2c = null;
    private WindowManager mWindowManager = null;
    private BroadcastReceiver mUsbReceiver = null;
    private Display display;
    private SaveImage saveImageThread;
    private OrientationEventListener orientationEventListener;
    /**
     * Plays the shutter click in saveSingleImage and is released in onDestroy.
     */
    private MediaActionSound mediaActionSound = new MediaActionSound();
    
    // threads
    private Thread thVP = null;
    private Thread thPR = null;
    private Thread thGC = null;
    
    // variables
    private int videoRecordCounter;
    private Timer videoRecordTimer;
    /**
     * Toggled every 500 ms by the indicator timer thread and read on the main thread by
     * updateRecordingIndicator, giving a one-second blink cycle.
     */
    private boolean recordingIndicatorVisible = false;
    private Timer recordingIndicatorTimer;
    private Timer photoBurstTimer;
    /**
     * Number of burst images saved during the current hold; 0 for single shots, since it is reset
     * on press and on release.
     */
    private int photoBurstCounter;
    /**
     * Slot index of the most recent frame announced by UPDATE_IMAGE; saveCurrentImage reads
     * showPreview at this index.
     */
    private int currentIndex;
    private boolean outsideRecordButton = false; // set when the finger slides off the record button
    private int irState = 0;
    /**
     * Starts at 15, so a first battery report of 15 changes no image and the layout's default
     * drawable stays.
     */
    private int batteryLevel = 15;
    /**
     * Filled in onCreate with nine drawables, indexed 0 to 8 by the battery formula in uiHandler.
     */
    private ArrayList<Integer> batteryImageList = new ArrayList<Integer>();
    
    /**
     * Handles messages sent by the worker threads, on the main thread.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.arg1 carries the frame slot for UPDATE_IMAGE, the battery level for
            // BATTERY_LEVEL and the IR state for IR_STATE; the other messages carry no payload and
            // act on activity fields.
            switch (msg.what) {
                case UPDATE_IMAGE:
                    updateImage(msg.arg1);
                    break;
                case USB_ERR:
                    Toast.makeText(getApplicationContext(), "USB init error!", Toast.LENGTH_LONG).show();
                    break;
                case BATTERY_LEVEL:
                    if (batteryLevel != msg.arg1) {
                        batteryLevel = msg.arg1;
                        // Level 0 to 15 maps to an image index 0 to 8 through floor(level /
                        // 1.875); for example, level 9 gives 4.8, floored to battery_level_4, and
                        // level 15 gives exactly 8, the full image.
                        mBatteryLevel.setImageResource(batteryImageList.get((int) Math.floor(batteryLevel/1.875)));
                        mBatteryLevel.invalidate();
                    }
                    break;
                case IR_STATE:
                    // The new state is stored whatever its value, but only 1 and 0 switch the
                    // icon; any other value leaves the previous image.
                    if (irState != msg.arg1) {
                        irState = msg.arg1;
                        if (irState == 1) {
                            mIrIndicator.setImageResource(R.drawable.ir_indicator_on);
                            mIrIndicator.invalidate();
                        } else if (irState == 0) {
                            mIrIndicator.setImageResource(R.drawable.ir_indicator_off);
                            mIrIndicator.invalidate();
                        }
                    }
                    break;
                case UPDATE_TIMER:
                    updateTimer();
                    break;
                case UPDATE_RECORDING_INDICATOR:
                    updateRecordingIndicator();
                    break;
                case UPDATE_IMAGE_THUMBNAIL:
                    updateThumbnailImage();
                    break;
                case UPDATE_PHOTO_BURST_COUNTER:
                    updatePhotoBurstCounter();
                    break;
                case SHOW_PHOTO_BURST_COUNTER: 
                    showPhotoBurstCounter();
                    break;
                case HIDE_PHOTO_BURST_COUNTER:
                    hidePhotoBurstCounter();
                    break;
                default:
                    Log.i(TAG, "unknown message");
                    break;
            }
            super.handleMessage(msg);
        }
    };
	
    /**
     * Finishes setting up only if the launching intent carried started = true and a device is
     * present; otherwise it goes straight to the splash screen. It loads fonts and battery images,
     * wires every view listener, sets up rotation tracking and the detach receiver, and starts the
     * worker threads through startVP.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static flag is overwritten from the intent extra, so an intent without it counts as
        // not started.
        started = getIntent().getBooleanExtra("started", false);
        if (started && DataReceiver.getCalneLix(this) != null) {
            robotoRegularTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            mWindowManager = getWindowManager();
            display = mWindowManager.getDefaultDisplay();
	        dp = getResources().getDisplayMetrics().density;
	        // Lets the activity follow the device into all four rotations, which is why
	        // layoutRotation handles each Surface rotation.
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	        setRotationAnimation();
	        // Raises the calling main thread to the most urgent Linux priority level, -20.
	        android.os.Process.setThreadPriority(-20);
	        
	        // battery indicator images, from empty to full
	        batteryImageList.add(R.drawable.battery_level_0);
	        batteryImageList.add(R.drawable.battery_level_1);
	        batteryImageList.add(R.drawable.battery_level_2);
	        batteryImageList.add(R.drawable.battery_level_3);
	        batteryImageList.add(R.drawable.battery_level_4);
	        batteryImageList.add(R.drawable.battery_level_5);
	        batteryImageList.add(R.drawable.battery_level_6);
	        batteryImageList.add(R.drawable.battery_level_7);
	        batteryImageList.add(R.drawable.battery_level_8);
	        
        	// Layout
        	setContentView(R.layout.main);
            
            // configure layout
            sv = findViewById(R.id.vPreview);
            // The holder is used directly by saveSingleImage to draw the black shutter flash.
            surfaceHolder = sv.getHolder();
            mControlPanel = findViewById(R.id.controlPanel);
            
            mRecordButton = findViewById(R.id.recordButton);
            // The touch listener handles photo and burst shots and returns true there, so Android
            // skips the view's own click handling in those modes; in video mode it returns false
            // and the click listener below gets the tap.
            mRecordButton.setOnTouchListener(new RecordButtonOnTouchListener());
            mRecordButton.setOnClickListener(recordButtonOnClickListener);
            
            mPhotoTextView = findViewById(R.id.photoTextView);
            // Both labels share one listener that toggles the mode, so tapping the label of the
            // mode already active also switches away from it.
            mPhotoTextView.setOnClickListener(new SwapPhotoVideoMode());
            mPhotoTextView.setTypeface(robotoRegularTypeFace);
            mVideoTextView = findViewById(R.id.videoTextView);
            mVideoTextView.setOnClickListener(new SwapPhotoVideoMode());
            mVideoTextView.setTypeface(robotoRegularTypeFace);
            
            mRecordTimer = findViewById(R.id.recordTimer);
            mRecordTimer.setTypeface(robotoRegularTypeFace);
            // Timer and burst counter stay hidden until video mode or a burst shows them.
            mRecordTimer.setVisibility(View.INVISIBLE);
            
            mPhotoBurstCounter = findViewById(R.id.photoBurstCounter);
            mPhotoBurstCounter.setTypeface(robotoRegularTypeFace);
            mPhotoBurstCounter.setVisibility(View.INVISIBLE);
            
            mRecordingIndicator = findViewById(R.id.recordingIndicator);
            mRecordingIndicator.setVisibility(View.INVISIBLE);
            
            mMuteMicContainer = findViewById(R.id.muteMicContainer);
            mMuteMicContainer.setOnClickListener(new MuteMic());
            mMuteMic = findViewById(R.id.muteMic);
            // The mute icon appears only in video mode, but its container stays clickable; MuteMic
            // ignores taps outside video mode.
            mMuteMic.setVisibility(View.INVISIBLE);
            
            mFisheyeContainer = findViewById(R.id.fisheyeContainer);
            mFisheyeContainer.setOnClickListener(new ChangeFisheyeMode());
            mFisheye = findViewById(R.id.fisheye);
            
            mIrIndicator = findViewById(R.id.irIndicator);
            mBatteryLevel = findViewById(R.id.batteryIndicator);
            
            mThumbnailImage = findViewById(R.id.thumbnailImage);
            mThumbnailImage.setOnClickListener(new ThumbnailOnClickListener());            
            // Shows the newest saved media before any frame arrives.
            updateThumbnailImage();
            
            // Hardware acceleration, and keep the screen on while previewing.
        	getWindow().setFlags(
        			WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
        			WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	
        	// Initial rotation, used by startVP to choose the bitmap shapes and by the touch
        	// handler to choose the swipe axis.
        	orientation = display.getRotation();
        	
            // Re-layout whenever the display rotation changes
            orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_FASTEST) {
                @Override
                public void onOrientationChanged(int degrees) {
                    // The reported degrees are ignored; only a change in the display's rotation
                    // value triggers a relayout, and softReset stores the new value so later
                    // sensor events stop triggering until the next turn.
                    int newOrientation = display.getRotation();
                    
                    if (newOrientation != orientation) {
                        resetRotation();
                    }
                }
            };
            // Without an orientation sensor the listener is never enabled and the layout stays as
            // first built.
            if(orientationEventListener.canDetectOrientation()) orientationEventListener.enable();
            
            // Created here but registered in onResume and unregistered in onPause, so detach
            // events are only handled while the screen is in front.
            mUsbReceiver = new BroadcastReceiver() {

    			@Override
    			public void onReceive(Context context, Intent intent) {
    				synchronized(this) {
	    				String action = intent.getAction();
	    				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
	    					connected = false;
	    					// Pausing before cleanUp stops the gated threads from touching buffers
	    					// while they are being shut down.
	    					pauseLock = true;
                            cleanUp();
                            // The waiting screen is entered after cleanUp; changeToNextScreen
                            // calls cleanUp again, which finds every reference already null and
                            // skips it.
                            changeToWaitingForConnection();
	    				}
    				}
    			}
    			
    		};
        	// Allocates the shared buffers and starts the three worker threads, leaving pauseLock
        	// cleared.
        	startVP();
        }else{
        	// Missing start flag or missing device: nothing was allocated, and mUsbReceiver stays
        	// null so onPause skips unregistering it.
        	changeToSplashScreen();
        }
	}
	
	@Override
	public void onDestroy() {
		// Threads and the recorder are stopped before the sound player is released and the
		// activity is destroyed.
		cleanUp();
		// The rotation sensor and the shutter sound go with the screen.
		if (orientationEventListener != null) orientationEventListener.disable();
		mediaActionSound.release();
	    super.onDestroy();
	    
	} 
	
	// method to clean up resources, can be safely called multiple times
	private void cleanUp() {
	    // Raised first so any gated thread still running stops using the shared buffers before its
	    // owner is closed.
	    pauseLock = true;
	    if(vr!=null) {
	        Log.i(TAG,"Closing video record");
	        if (startRecord) {
	            // The recording ends here, with its flag and timers, as recordStop ends it.
	            startRecord = false;
	            videoRecordTimer.cancel();
	            recordingIndicatorTimer.cancel();
	            vr.stopRecord();
            }
            // Reached after a recording has already been stopped by recordStop too, since
            // recordStop leaves vr in place; clean() then runs without a second stopRecord.
            vr.clean();
            vr = null;
        }
        // The receiver, which was handed g2c at construction, is closed and joined before g2c is
        // stopped, so it is no longer running while its converter is shut down.
        if(vp!=null) {
            Log.i(TAG,"Closing video provider");
            vp.close();
            // Each thread is interrupted and then joined, so this call returns only after the
            // thread has ended; a second cleanUp finds the reference null and skips the block.
            if(thVP!=null && thVP.isAlive()) {
                thVP.interrupt();
                try {
                    thVP.join();
                } catch (InterruptedException e) {
                }
                thVP=null;
            }
            vp = null;
        }
        connected = false;
        if(g2c!=null) {
            Log.i(TAG,"Closing grayscale to bitmap");
            g2c.stop();
            if(thGC!=null && thGC.isAlive()) {
                thGC.interrupt();
                try {
                    thGC.join();
                } catch (InterruptedException e) {
                }
                thGC=null;
            }
            g2c = null;
        }
        if(pr!=null) {
            Log.i(TAG,"Closing preview renderer");
            pr.stop();
            if(thPR!=null && thPR.isAlive()) {
                thPR.interrupt();
                try {
                    thPR.join();
                } catch (InterruptedException e) {
                }
                thPR=null;
            }
            pr = null;
        }
        // Clearing the static flag means a later onCreate without a fresh started extra goes to
        // the splash screen.
        started = false;
	}
	
	@Override 
	protected void onResume() {
        super.onResume();
        UsbDevice calnelix = DataReceiver.getCalneLix(this);
        
        if (calnelix == null){
        	cleanUp();
        	// Nulling the receiver keeps onPause, which runs as this activity finishes, from
        	// unregistering a receiver that was never registered.
        	mUsbReceiver = null;
        	changeToSplashScreen();
        }else{
        	// Re-reads the rotation, which may have changed while paused, rebuilds the preview
        	// bitmaps and lays the views out again before unpausing.
        	resetRotation();
        	pauseLock = false;
            registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        }
	}
	
	@Override 
	public void onPause() {
        super.onPause();
        // Frame work pauses whenever the activity leaves the front; onResume clears the flag
        // again.
        pauseLock = true;
        if(mUsbReceiver!=null)
            unregisterReceiver(mUsbReceiver);
	}
	
	@Override
	public void onBackPressed() {
	    // While recording, Back only stops the recording and a second press leaves the screen.
	    if ( startRecord ) {
	        recordButtonOnClickListener.recordStop();
	    } else {
	        finish();
	    }
	}
	/*for handling swipes and taps*/
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		// Only touches no child view consumed reach the activity, so this sees swipes and taps on
		// the preview area, not on the buttons.
		switch (touchevent.getAction()) {
		case MotionEvent.ACTION_DOWN:
		    // In rotations 0 and 180 the swipe is measured along x, otherwise along y; only the
		    // coordinate for the current axis is saved.
		    if (orientation % 2 == 0) {
    			x1 = touchevent.getX();
		    } else {
		        y1 = touchevent.getY();
		    }
			break;
		case MotionEvent.ACTION_UP:
		    if (orientation % 2 == 0) {
    			x2 = touchevent.getX();
    			float deltaX = x2 - x1;
    	        // For example, a press at x = 600 and a release at x = 350 gives deltaX = -250;
    	        // its size exceeds 200 and it is leftward, so photo mode switches to video.
    	        if (Math.abs(deltaX) > MIN_SWIPE_DISTANCE) {
                    if (currentMode == PHOTO_MODE && deltaX < 0) {
                        changeMode();
                        return true;
                    } else if (currentMode == VIDEO_MODE && deltaX > 0) {
                        changeMode();
                        return true;
                    }
                }
		    } else {
                y2 = touchevent.getY();
                float deltaY = y2 - y1;
                if (Math.abs(deltaY) > MIN_SWIPE_DISTANCE) {
                    if (currentMode == PHOTO_MODE && deltaY > 0) {
                        changeMode();
                        return true;
                    } else if (currentMode == VIDEO_MODE && deltaY < 0) {
                        changeMode();
                        return true;
                    }
                }
		    }
		    // A short drag, or a long one in the wrong direction for the current mode, counts as a
		    // tap and toggles the status icons (photo mode only).
		    changeIconVisibility();
		    break;
        }
	    return super.onTouchEvent(touchevent);
	 }
	
	/** Create the preview renderer and data providers and start them. */
	private void startVP() {
		//if screen hasn't been initialized yet
		if(vp==null && g2c==null){
			g2c = new GrayScaleToBitmap(this, uiHandler);
			vp = new DataReceiver(getApplicationContext(), uiHandler, g2c);
			
            screenWidth = vp.getFrameWidth();
            screenHeight = vp.getFrameHeight();
            screenSize = screenHeight * screenWidth;

			for (int i = 0; i < numBuffers; i++) {
				guiBuffer[i] = ByteBuffer.allocateDirect(screenSize);
				if(guiBuffer[i]==null) {
					Log.i(TAG, "memory allocation failure");
				}
				// Even rotations swap the axes: with normal offsets a hypothetical 1280 x 720
				// frame would give a 576 x 1024 bitmap, and 1024 x 576 in odd rotations.
				if (orientation % 2 == 0) {
				    showPreview[i] = Bitmap.createBitmap(vp.getFrameHeight()-yOffset*2, vp.getFrameWidth()-xOffset*2, Bitmap.Config.ARGB_8888);
				} else {
				    showPreview[i] = Bitmap.createBitmap(vp.getFrameWidth()-xOffset*2, vp.getFrameHeight()-yOffset*2, Bitmap.Config.ARGB_8888);
				}
				if(showPreview[i]==null) {
				    Log.i(TAG, "memory allocation failure");
				}
			}
			pr = new PreviewRenderer(this);
			// Both init calls follow the bitmap allocation, since they are made once the preview
			// slots exist.
			pr.init();
			g2c.init();
		}
		// Unpaused before the threads start, so they begin processing as soon as they run.
		pauseLock = false;
		thVP = new Thread(vp);
		// The receiver thread runs at Java's top priority 10, the converter and renderer one step
		// below at 9.
		thVP.setPriority(Thread.MAX_PRIORITY);
		thVP.start();
		thGC = new Thread(g2c);
		thGC.setPriority(9);
		thGC.start();
		thPR = new Thread(pr);
		thPR.setPriority(9);
		thPR.start();
	}
	
	/**
	 * Remember the latest frame index and, while recording, draw its frame onto the recorder surface.
	 */
	private void updateImage(int index) {
        // Runs on the main thread from UPDATE_IMAGE; the index is kept even when not recording so
        // a photo uses the newest frame.
        currentIndex = index;
        if (startRecord) {
            // lockHardwareCanvas exists from API 23; older systems use the software canvas.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mRecordCanvas = vr.mInputSurface.mSurface.lockHardwareCanvas();
            } else {
                mRecordCanvas = vr.mInputSurface.mSurface.lockCanvas(null);
            }
            
            // recordImage slots are created in recordStart before startRecord is set, so this draw
            // never sees an empty slot during a recording started there.
            mRecordCanvas.drawBitmap(recordImage[index], 0, 0, null);
            vr.mInputSurface.mSurface.unlockCanvasAndPost(mRecordCanvas);
        }
    }
	
	/**
	 * Change to splash screen activity.
	 */
	private void changeToSplashScreen(){
	    Intent intent = new Intent(this, SplashScreen.class);
	    changeToNextScreen(intent, false);
	}
	
	/**
	 * Change to "Waiting for Connection" screen activity.
	 */
	private void changeToWaitingForConnection(){
	    Intent intent = new Intent(this, WaitingForConnection.class);
	    // The static flag is set before launching so the waiting screen sees it as a regular
	    // start.
	    WaitingForConnection.started = true;
	    changeToNextScreen(intent, true);
    }
	
	/**
	 * Change to gallery screen activity.
	 */
	private void changeToGallery(){
		Intent intent = new Intent(this, Gallery.class);
		changeToNextScreen(intent, true);
	}
	
	/**
	 * This method includes necessary clean up before starting the new activity.
	 */
	private void changeToNextScreen(Intent intent, boolean withAnimation) {
	    // Resources are released before the next activity starts; finish then removes this screen
	    // from the back stack.
	    cleanUp();
	    startActivity(intent);
	    // Only the gallery and waiting screens fade; the splash screen opens without the
	    // transition.
	    if (withAnimation) overridePendingTransition( R.anim.fade_out, R.anim.fade_in);
        finish();
	}
	
	/**
	 * Set rotation animation
	 */
	private void setRotationAnimation(){
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// Crossfade replaces the default rotate animation when the display turns.
		winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
		win.setAttributes(winParams);
	}

	private void softReset() {
	    // Pausing keeps the renderer and receiver off the preview bitmaps while they are replaced;
	    // their threads keep running and only the converter thread is stopped and restarted.
	    pauseLock = true;
        if (g2c != null) {
            g2c.stop();
            
            // Reading the rotation here, after the converter is asked to stop, makes the new
            // bitmaps and the following layoutRotation use the same value; when g2c is null the
            // stored rotation is not updated.
            orientation = display.getRotation();

            try {
                // The join waits for the converter to leave its loop before its bitmaps are
                // replaced and it is re-initialised.
                thGC.join();
            } catch (InterruptedException e) {
            }

            // Bitmaps are rebuilt from the current xOffset and yOffset, so this also serves
            // fisheye switches, not only rotations.
            for (int i = 0; i < numBuffers; i++) {
                if (orientation % 2 == 0) {
                    showPreview[i] = Bitmap.createBitmap(vp.getFrameHeight() - yOffset * 2, vp.getFrameWidth() - xOffset * 2, Bitmap.Config.ARGB_8888);
                } else {
                    showPreview[i] = Bitmap.createBitmap(vp.getFrameWidth() - xOffset * 2, vp.getFrameHeight() - yOffset * 2, Bitmap.Config.ARGB_8888);
                }
            }
            
            // Renderer and converter are re-initialised after the new bitmaps exist, then only the
            // converter gets a new thread.
            pr.init();
            g2c.init();

            thGC = new Thread(g2c);
            thGC.setPriority(9);
            thGC.start();
        }
        pauseLock = false;
	}
	
	private void resetRotation() {
	    /**
	     * Reset all values, layout and preview buffer
	     */
	    softReset();
	    // Bitmaps are rebuilt first so that, once unpaused, frames are drawn at the new shape
	    // while the views move.
	    layoutRotation();
	}
	
	private void layoutRotation() {
	    // Control panel bar layout
	    final int controlPanelBarHeight = (int) (120 * dp);
	    final int recordButtonMargin = (int) (16 * dp);
	    final int thumbnailImageSize = (int) (50 * dp);
        final int thumbnailImageBottomMargin = (int) (25 * dp);
        final int thumbnailImageLeftMargin = (int) (40 * dp);
	    final int recordTimerMargin = (int) (12 * dp);
	    final int recordingIndicatorTopMargin = (int) (15 * dp);
	    final int recordingIndicatorRightMargin = (int) (6 * dp);
	    final int muteMicContainerTopMargin = (int) (6 * dp);
	    final int muteMicContainerLeftMargin = (int) (6 * dp);
	    final int muteMicContainerRightMargin = (int) (38 * dp);
	    final int irIndicatorWidth = (int) (23 * dp);
	    final int irIndicatorHeight = (int) (17 * dp);
	    final int irInidcatorTopMargin = (int) (16 * dp);
	    final int irInidcatorLeftMargin = (int) (16 * dp);
	    final int irInidcatorRightMargin = (int) (6 * dp);
	    final int batteryLevelWidth = (int) (25 * dp);
	    final int batteryLevelHeight = (int) (14 * dp);
	    final int batteryLevelTopMargin = (int) (17 * dp);
	    final int batteryLevelRightMargin = (int) (16 * dp);
	    final int batteryLevelLeftMargin = (int) (6 * dp);
	    final int fisheyeContainerWidth = (int) (43 * dp);
	    final int fisheyeContainerHeight = (int) (37 * dp);
	    final int fisheyeContainerTopMargin = (int) (6 * dp);
	    final int fisheyeContainerRightMargin = (int) (6 * dp);
	    final int fisheyeContainerLeftMarginToTimer = (int) (38 * dp);
	    
	    // Fresh LayoutParams are built on every call, so rules from the previous rotation are not
	    // carried over into the new layout.
	    RelativeLayout.LayoutParams controlPanelParams = null;
	    RelativeLayout.LayoutParams recordButtonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    RelativeLayout.LayoutParams thumbnailImageLayoutParams = new RelativeLayout.LayoutParams(
                thumbnailImageSize, thumbnailImageSize);
	    RelativeLayout.LayoutParams recordTimerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    RelativeLayout.LayoutParams recordingIndicatorLayoutParams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    RelativeLayout.LayoutParams muteMicContainerLayoutParams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    RelativeLayout.LayoutParams irIndicatorLayoutParams = new RelativeLayout.LayoutParams(
	            irIndicatorWidth, irIndicatorHeight);
	    RelativeLayout.LayoutParams batteryLevelLayoutParams = new RelativeLayout.LayoutParams(
	            batteryLevelWidth, batteryLevelHeight);
	    RelativeLayout.LayoutParams fisheyeContainerLayoutParams = new RelativeLayout.LayoutParams(
	            fisheyeContainerWidth, fisheyeContainerHeight);

	    recordTimerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    recordingIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The recording dot always sits just left of the timer, whatever the rotation.
        recordingIndicatorLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.recordTimer);
        recordingIndicatorLayoutParams.setMargins(0, recordingIndicatorTopMargin,
                recordingIndicatorRightMargin, 0);
        muteMicContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        fisheyeContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
	    switch (orientation) {
	    // Rotation 0: bar along the bottom, IR and mute icons from the start edge, battery and
	    // fisheye from the end edge.
	    case Surface.ROTATION_0:
	        controlPanelParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.MATCH_PARENT, controlPanelBarHeight);
	        controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        recordButtonLayoutParams.setMargins(0, 0, 0, recordButtonMargin);
            recordButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            thumbnailImageLayoutParams.setMargins(thumbnailImageLeftMargin, 0, 0, thumbnailImageBottomMargin);
	        recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        recordTimerLayoutParams.setMargins(0, recordTimerMargin, 0, 0);
            muteMicContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.irIndicator);
            muteMicContainerLayoutParams.setMargins(muteMicContainerLeftMargin, muteMicContainerTopMargin, 0, 0);
            irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            irIndicatorLayoutParams.setMargins(irInidcatorLeftMargin, irInidcatorTopMargin, 0, 0);
            batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            batteryLevelLayoutParams.setMargins(0, batteryLevelTopMargin, batteryLevelRightMargin, 0);
            fisheyeContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.batteryIndicator);
            fisheyeContainerLayoutParams.setMargins(0, fisheyeContainerTopMargin, fisheyeContainerRightMargin, 0);
	        break;
	    // Rotation 90: bar on the end side with the button centred vertically; the thumbnail
	    // margins are swapped, 25 dp from the end and 40 dp from the bottom, and the icons cluster
	    // around the centred timer.
	    case Surface.ROTATION_90:
	        controlPanelParams = new RelativeLayout.LayoutParams(
                controlPanelBarHeight, RelativeLayout.LayoutParams.MATCH_PARENT);
	        controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_END);
	        recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            recordButtonLayoutParams.setMarginEnd(recordButtonMargin);
            recordButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            thumbnailImageLayoutParams.setMargins(0, 0, 
                    thumbnailImageBottomMargin, thumbnailImageLeftMargin);
            recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            recordTimerLayoutParams.setMargins(0, recordTimerMargin, 0, 0);
            muteMicContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.recordTimer);
            muteMicContainerLayoutParams.setMargins(0, muteMicContainerTopMargin, muteMicContainerRightMargin, 0);
            irIndicatorLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.muteMicContainer);
            irIndicatorLayoutParams.setMargins(0, irInidcatorTopMargin, irInidcatorRightMargin, 0);
            batteryLevelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.fisheyeContainer);
            batteryLevelLayoutParams.setMargins(batteryLevelLeftMargin, batteryLevelTopMargin, 0, 0);
            fisheyeContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.recordTimer);
            fisheyeContainerLayoutParams.setMargins(fisheyeContainerLeftMarginToTimer, fisheyeContainerTopMargin, 0, 0);
	        break;
	    // Rotation 180: the bar sits at the top, so every top-aligned indicator adds the bar
	    // height to its top margin to stay below it.
	    case Surface.ROTATION_180:
	        controlPanelParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, controlPanelBarHeight);
	        controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        recordButtonLayoutParams.setMargins(0, recordButtonMargin, 0, 0);
            recordButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            thumbnailImageLayoutParams.setMargins( 0, 
                    thumbnailImageBottomMargin, thumbnailImageLeftMargin, 0);
            recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            recordTimerLayoutParams.setMargins(0, controlPanelBarHeight + recordTimerMargin, 0, 0);
            recordingIndicatorLayoutParams.setMargins(0, controlPanelBarHeight + recordingIndicatorTopMargin,
                    recordingIndicatorRightMargin, 0);
            muteMicContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.irIndicator);
            muteMicContainerLayoutParams.setMargins(muteMicContainerLeftMargin, 
                    controlPanelBarHeight + muteMicContainerTopMargin, 0, 0);
            irIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            irIndicatorLayoutParams.setMargins(irInidcatorLeftMargin, 
                    controlPanelBarHeight + irInidcatorTopMargin, 0, 0);
            batteryLevelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            batteryLevelLayoutParams.setMargins(0, controlPanelBarHeight + batteryLevelTopMargin, 
                    batteryLevelRightMargin, 0);
            fisheyeContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.batteryIndicator);
            fisheyeContainerLayoutParams.setMargins(0, controlPanelBarHeight + fisheyeContainerTopMargin, fisheyeContainerRightMargin, 0);
            break;
	    // Rotation 270: mirror of rotation 90, with the bar on the start side and the thumbnail
	    // near the top.
	    case Surface.ROTATION_270:
	        controlPanelParams = new RelativeLayout.LayoutParams(
                    controlPanelBarHeight,RelativeLayout.LayoutParams.MATCH_PARENT);
            controlPanelParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            recordButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            recordButtonLayoutParams.setMarginStart(recordButtonMargin);
            recordButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            thumbnailImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            thumbnailImageLayoutParams.setMargins(thumbnailImageBottomMargin, 
                    thumbnailImageLeftMargin, 0, 0);
            recordTimerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            recordTimerLayoutParams.setMargins(0, recordTimerMargin, 0, 0);
            muteMicContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.recordTimer);
            muteMicContainerLayoutParams.setMargins(0, muteMicContainerTopMargin, muteMicContainerRightMargin, 0);
            irIndicatorLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.muteMicContainer);
            irIndicatorLayoutParams.setMargins(0, irInidcatorTopMargin, irInidcatorRightMargin, 0);
            batteryLevelLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.fisheyeContainer);
            batteryLevelLayoutParams.setMargins(batteryLevelLeftMargin, batteryLevelTopMargin, 0, 0);
            fisheyeContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.recordTimer);
            fisheyeContainerLayoutParams.setMargins(fisheyeContainerLeftMarginToTimer, fisheyeContainerTopMargin, 0, 0);
            break;
	    }
	    
	    mControlPanel.setLayoutParams(controlPanelParams);
	    mRecordButton.setLayoutParams(recordButtonLayoutParams);
	    mThumbnailImage.setLayoutParams(thumbnailImageLayoutParams);
	    mRecordTimer.setLayoutParams(recordTimerLayoutParams);
	    mRecordingIndicator.setLayoutParams(recordingIndicatorLayoutParams);
	    mMuteMicContainer.setLayoutParams(muteMicContainerLayoutParams);
	    mIrIndicator.setLayoutParams(irIndicatorLayoutParams);
	    mBatteryLevel.setLayoutParams(batteryLevelLayoutParams);
	    mFisheyeContainer.setLayoutParams(fisheyeContainerLayoutParams);
	    
	    // The mode labels hang off the record button's position, so they are placed after it.
	    updatePhotoVideoTextViewLayout();
	}
	private void updatePhotoVideoTextViewLayout() {
        final int aboveRecordButtonMargin = (int) (12 * dp);
        final int videoPhotoTextViewMargin = (int) (18 * dp);
        final int photoMarginToTheSide = (int) (25 * dp);
        final int videoMarginToTheSide = (int) (27 * dp);
        int modeActiveColor;
        int modeInactiveColor;
        
        // Resources.getColor with a theme exists from API 23; older systems use the one-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            modeActiveColor = getResources().getColor(R.color.mode_active, getTheme());
            modeInactiveColor = getResources().getColor(R.color.mode_inactive, getTheme());
        } else {
            modeActiveColor = getResources().getColor(R.color.mode_active);
            modeInactiveColor = getResources().getColor(R.color.mode_inactive);
        }
        RelativeLayout.LayoutParams photoTextViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams videoTextViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        // In rotations 0 and 180 the active label is centred at the button and the other sits
        // beside it; in 90 and 270 both modes stack the labels along the bar the same way and
        // differ only in colour.
        if (currentMode == PHOTO_MODE) {
            mPhotoTextView.setTextColor(modeActiveColor);
            mVideoTextView.setTextColor(modeInactiveColor);
            switch (orientation) {
            case Surface.ROTATION_0:
                photoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                photoTextViewParams.setMargins(0, 0, 0, aboveRecordButtonMargin);
                videoTextViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.photoTextView);
                videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                videoTextViewParams.setMargins(videoPhotoTextViewMargin, 0, 0, aboveRecordButtonMargin);
                break;
            case Surface.ROTATION_90:
                photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                photoTextViewParams.setMargins(0, 0, photoMarginToTheSide, aboveRecordButtonMargin);
                videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.photoTextView);
                videoTextViewParams.setMargins(0, 0, videoMarginToTheSide, aboveRecordButtonMargin);
                break;
            case Surface.ROTATION_180:
                photoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                photoTextViewParams.setMargins(0, aboveRecordButtonMargin, 0, 0);
                videoTextViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.photoTextView);
                videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                videoTextViewParams.setMargins(videoPhotoTextViewMargin, aboveRecordButtonMargin, 0, 0);
                break;
            case Surface.ROTATION_270:
                photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                photoTextViewParams.setMargins(photoMarginToTheSide, aboveRecordButtonMargin, 0, 0);
                videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.photoTextView);
                videoTextViewParams.setMargins(videoMarginToTheSide, aboveRecordButtonMargin, 0, 0);
                break;
            default:
                break;
            }
        } else if (currentMode == VIDEO_MODE) {
            mPhotoTextView.setTextColor(modeInactiveColor);
            mVideoTextView.setTextColor(modeActiveColor);
            switch (orientation) {
            case Surface.ROTATION_0:
                photoTextViewParams.addRule(RelativeLayout.LEFT_OF, R.id.videoTextView);
                photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                photoTextViewParams.setMargins(0, 0, videoPhotoTextViewMargin, aboveRecordButtonMargin);
                videoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                videoTextViewParams.setMargins(0, 0, 0, aboveRecordButtonMargin);
                break;
            case Surface.ROTATION_90:
                photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                photoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.recordButton);
                photoTextViewParams.setMargins(0, 0, photoMarginToTheSide, aboveRecordButtonMargin);
                videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                videoTextViewParams.addRule(RelativeLayout.ABOVE, R.id.photoTextView);
                videoTextViewParams.setMargins(0, 0, videoMarginToTheSide, aboveRecordButtonMargin);
                break;
            case Surface.ROTATION_180:
                photoTextViewParams.addRule(RelativeLayout.LEFT_OF, R.id.videoTextView);
                photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                photoTextViewParams.setMargins(0, aboveRecordButtonMargin, 0, 0);
                videoTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                videoTextViewParams.setMargins(videoPhotoTextViewMargin, aboveRecordButtonMargin, 0, 0);
                break;
            case Surface.ROTATION_270:
                photoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                photoTextViewParams.addRule(RelativeLayout.BELOW, R.id.recordButton);
                photoTextViewParams.setMargins(photoMarginToTheSide, aboveRecordButtonMargin, 0, 0);
                videoTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                videoTextViewParams.addRule(RelativeLayout.BELOW, R.id.photoTextView);
                videoTextViewParams.setMargins(videoMarginToTheSide, aboveRecordButtonMargin, 0, 0);
                break;
            default:
                break;
            }
        }
        
        mPhotoTextView.setLayoutParams(photoTextViewParams);
        mVideoTextView.setLayoutParams(videoTextViewParams);
	}
	/**
	 * Ignored during a recording. Entering video shows the zeroed timer, the mute icon and all
	 * status icons whatever iconHidden says; returning to photo hides the timer and mute icon and
	 * puts the status icons back as they were.
	 */
	private void changeMode() {
	    if (startRecord) {
            return;
        }
	    if (currentMode == PHOTO_MODE) {
	    	currentMode = VIDEO_MODE;
	    	mRecordButton.setImageResource(R.drawable.record_video_button_selector);
    		videoRecordCounter = 0;
    		mRecordTimer.setText(parseTimerCounter());
    		mRecordTimer.setVisibility(View.VISIBLE);
    		mMuteMic.setVisibility(View.VISIBLE);
    		mIrIndicator.setVisibility(View.VISIBLE);
    		mFisheye.setVisibility(View.VISIBLE);
    		mBatteryLevel.setVisibility(View.VISIBLE);
	    } else if (currentMode == VIDEO_MODE) {
	    	currentMode = PHOTO_MODE;
    		mRecordButton.setImageResource(R.drawable.take_photo_button_selector);
    		mRecordTimer.setVisibility(View.INVISIBLE);
    		mMuteMic.setVisibility(View.INVISIBLE);
    		// Video mode never changes iconHidden, so flipping it and then calling
    		// changeIconVisibility, which flips it back, restores it: if icons were hidden (true),
    		// it becomes false, then true again and the icons go GONE; if shown, they stay
    		// visible.
    		iconHidden = !iconHidden;
    		changeIconVisibility();
	    }
	    updatePhotoVideoTextViewLayout();
	}
	
	private void changeFisheyeMode() {
	    // In photo mode with the icons hidden, or while recording (the recorder keeps its size), a
	    // tap on the still-clickable container is ignored.
	    if ((currentMode == PHOTO_MODE && iconHidden) || startRecord) {
            return;
        }
	    // Toggles the crop between the normal offsets and the full frame, then swaps the icon
	    // image.
	    if (fisheyeMode) {
            xOffset = NORMAL_MODE_X_OFFSET;
            yOffset = NORMAL_MODE_Y_OFFSET;
            mFisheye.setImageResource(R.drawable.fisheye_off);
    	    fisheyeMode = false;
	    } else {
            xOffset = FISHEYE_MODE_X_OFFSET;
            yOffset = FISHEYE_MODE_Y_OFFSET;
            mFisheye.setImageResource(R.drawable.fisheye_on);
            fisheyeMode = true;
    	}
	    mFisheye.invalidate();
	    // New offsets change every frame-sized bitmap, so softReset rebuilds them before frames
	    // resume.
	    softReset();
	}
	
	private void changeIconVisibility() {
	    // Video mode always keeps the status icons visible, so taps there change nothing; GONE
	    // also drops the icons from layout measuring, unlike INVISIBLE.
	    if (currentMode == PHOTO_MODE) {
            if (iconHidden) {
                iconHidden = false;
                mIrIndicator.setVisibility(View.VISIBLE);
                mFisheye.setVisibility(View.VISIBLE);
                mBatteryLevel.setVisibility(View.VISIBLE);
    		} else {
    			iconHidden = true;
    			mIrIndicator.setVisibility(View.GONE);
    			mFisheye.setVisibility(View.GONE);
    			mBatteryLevel.setVisibility(View.GONE);
    		}
	    }
	}
	/**
	 * Public so it can also be triggered through UPDATE_IMAGE_THUMBNAIL after bursts.
	 */
	public void updateThumbnailImage() {
		// Load the first loadable item in the media directory
        File[] imageFiles = LoadMedia.getMediaDirectoryFiles();
        // With no files the previous thumbnail stays; if files exist but none loads, the loop ends
        // with null and the image is cleared.
        if (imageFiles != null && imageFiles.length > 0) {
            int i = 0;
            Bitmap thumbnail = null;
            // Files are tried in the order LoadMedia returns them until one yields a bitmap.
            while(thumbnail == null && i < imageFiles.length) {
                thumbnail = LoadMedia.loadThumbnail(this, imageFiles[i]);
                i++;
            }
            mThumbnailImage.setImageBitmap(thumbnail);
        }
	}
	private void updateTimer() {
        mRecordTimer.setText(parseTimerCounter());
    }
	private void updateRecordingIndicator() {
        if (recordingIndicatorVisible) {
            mRecordingIndicator.setVisibility(View.VISIBLE);
        } else {
            mRecordingIndicator.setVisibility(View.INVISIBLE);
        }
	}
	/**
	 * Splits the second count into hours, minutes and seconds; 3725 gives 1 hour, 125 left gives 2
	 * minutes, 5 seconds, so "01:02:05". Hours past 99 print with more digits.
	 */
	private String parseTimerCounter() {
	    int counter = videoRecordCounter;
	    int hour = counter / 3600;
	    counter = counter % 3600;
	    int minute = counter / 60;
	    counter = counter % 60;
	    int second = counter;
	    
	    return String.format("%02d:%02d:%02d", hour, minute, second);
	}
    private void updatePhotoBurstCounter() {
	    mPhotoBurstCounter.setText(Integer.toString(photoBurstCounter));
	}
	private void showPhotoBurstCounter() {
	    mPhotoBurstCounter.setVisibility(View.VISIBLE);
	}
	private void hidePhotoBurstCounter() {
	    mPhotoBurstCounter.setVisibility(View.INVISIBLE);
	}
	private void saveSingleImage() {
	    Canvas canvas = null;
        // Feedback comes first: the click sound and a black frame drawn straight onto the preview
        // surface.
        mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
        // Raised around the flash so rendering, which the flag pauses, is held while this thread
        // draws on the same surface.
        pauseLock = true;
        // black flash on the preview as shutter feedback; a surface that is not ready gives no
        // canvas, and the photo is saved without the flash
        canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
        pauseLock = false;
        // Each single shot gets a new SaveImage; the burst path creates its own on the first burst
        // tick.
        saveImageThread = new SaveImage(uiHandler);
        saveCurrentImage();
	}
	
	private void saveCurrentImage() {
	    // Saves the slot of the most recent frame, with the burst count (0 for single shots)
	    // passed alongside.
	    saveImageThread.save(showPreview[currentIndex], photoBurstCounter);
        // Calling run directly executes the save on the calling thread: the main thread for a
        // single shot, the Timer thread during a burst.
        saveImageThread.run();
	}
    private class ThumbnailOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            File[] imageFiles = LoadMedia.getMediaDirectoryFiles();
            // The gallery opens only when the media folder has at least one file; otherwise the
            // tap does nothing.
            if (imageFiles != null && imageFiles.length > 0) {
            	changeToGallery();
            }
        }
    }
	private class ChangeFisheyeMode implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            changeFisheyeMode();
        }
    }
    private class MuteMic implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Mute can change only in video mode before recording starts.
			if (currentMode != VIDEO_MODE || startRecord) {
                return;
            }
			if (micMute) {
				micMute = false;
				mMuteMic.setImageResource(R.drawable.unmute_icon);
			} else {
				micMute = true;
				mMuteMic.setImageResource(R.drawable.mute_icon);
			}
			mMuteMic.invalidate();
		}
	}
    private class SwapPhotoVideoMode implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            changeMode();
        }
    }
	private class RecordButtonOnTouchListener implements View.OnTouchListener {
		/**
		 * The button's bounds in parent coordinates, captured on each press for the slide-off
		 * test.
		 */
		private Rect rect;
		/**
		 * Synchronized with the burst timer's task, so a release and a burst shot never interleave.
		 */
		@Override
		public synchronized boolean onTouch(View v, MotionEvent event) {
            // Returning false outside photo modes leaves video-mode taps to the view's click
            // handling.
            if (currentMode != PHOTO_MODE && currentMode != PHOTO_BURST_MODE) {
                return false;
            }
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each press resets the slide-off flag and the burst count and arms a new timer:
				// first tick at 500 ms, then every 125 ms, so a one-second hold saves at most 5
				// images (500, 625, 750, 875, 1000 ms).
				rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				outsideRecordButton = false;
				v.setPressed(true);
				photoBurstCounter = 0;

				// holding the button switches to photo burst mode
				photoBurstTimer = new Timer();
	            photoBurstTimer.scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {
                        synchronized (RecordButtonOnTouchListener.this) {
                            // A release or slide-off that came first has ended the hold.
                            if (!mRecordButton.isPressed()) {
                                return;
                            }
                            // The first tick of a hold switches to burst mode, shows the zero
                            // counter and prepares a lower-priority SaveImage that later ticks
                            // reuse.
                            if (currentMode != PHOTO_BURST_MODE) {
                                currentMode = PHOTO_BURST_MODE;
                                uiHandler.sendEmptyMessage(UPDATE_PHOTO_BURST_COUNTER);
                                uiHandler.sendEmptyMessage(SHOW_PHOTO_BURST_COUNTER);
                                saveImageThread = new SaveImage(uiHandler);
                                saveImageThread.setPriority(3);
                            }
                            // Counted before saving, so burst images are numbered from 1.
                            photoBurstCounter++;
                            saveCurrentImage();
                            uiHandler.sendEmptyMessage(UPDATE_PHOTO_BURST_COUNTER);
                        }
                    }
	                
	            }, MIN_BLAST_PHOTO_ACTIVATE, PHOTO_BURST_INTERVAL);

                return true;
			case MotionEvent.ACTION_UP:
                // After a slide-off the burst was already cancelled and the mode reset, so the
                // release takes no photo.
                if (!outsideRecordButton) {
                    v.setPressed(false);
                    // The timer is cancelled before the mode is read, so no new burst shot is
                    // scheduled. A shot already running on the Timer thread completes first, and
                    // one that starts later finds the button released.
                    photoBurstTimer.cancel();
                    // Still in photo mode means the hold ended before the first burst tick, so
                    // exactly one photo is taken.
                    if (currentMode == PHOTO_MODE) {
                        saveSingleImage();
                    } else if (currentMode == PHOTO_BURST_MODE) {
                        uiHandler.sendEmptyMessage(HIDE_PHOTO_BURST_COUNTER);
                        // After a burst only the counter hides and the thumbnail refreshes; the
                        // images were saved by the ticks.
                        uiHandler.sendEmptyMessage(UPDATE_IMAGE_THUMBNAIL);
                    }
                    photoBurstCounter = 0;
                    currentMode = PHOTO_MODE;
                }
                // Consuming the release also keeps the view from firing a click for this tap.
                return true;
			// Leaving the button's bounds, or the system cancelling the gesture, cancels a pending
			// or running burst exactly as a release would, but no single photo is taken.
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
			    // Event coordinates are relative to the button, so adding its left and top
			    // converts them to parent coordinates to match rect; for a button at left 100 and
			    // 150 wide, a finger at x = -10 maps to 90 and counts as outside.
			    if (event.getAction() == MotionEvent.ACTION_CANCEL
			            || !rect.contains(v.getLeft() + (int) event.getX(), 
			            v.getTop() + (int) event.getY())) {
			        outsideRecordButton = true;
			        v.setPressed(false);
			        photoBurstTimer.cancel();
			        if (currentMode == PHOTO_BURST_MODE) {
                        uiHandler.sendEmptyMessage(HIDE_PHOTO_BURST_COUNTER);
                        uiHandler.sendEmptyMessage(UPDATE_IMAGE_THUMBNAIL);
			        }
			        photoBurstCounter = 0;
			        currentMode = PHOTO_MODE;
			    }
			    break;
			}
			return false;
		}
		
	}
	private class RecordButtonOnClickListener implements View.OnClickListener {
		@Override
        public void onClick(View v) {
            // Ignored outside video mode and during the one-second lock after the last start or
            // stop, so a double tap cannot start and stop at once.
            if (currentMode != VIDEO_MODE || recordButtonLock) {
                return;
            }
            recordButtonLock = true;
            if (startRecord) {
                recordStop();
            } else {
                recordStart();
            }
		}
		
		public void recordStart() {
		    recordOrientation = orientation;
		    
		    // The recorder gets the same transposed or plain size rule as the preview bitmaps,
		    // taken from the rotation frozen above and the current crop offsets.
		    if (recordOrientation % 2 == 0) {
        		vr = new VideoRecorder(vp.getFrameHeight()-yOffset*2, vp.getFrameWidth()-xOffset*2, 
        				2000000);
		    } else {
		        vr = new VideoRecorder(vp.getFrameWidth()-xOffset*2, vp.getFrameHeight()-yOffset*2, 
		                2000000);
		    }
    		// Timers, UI and buffers are set up only if the device is still connected.
    		if (vr != null && connected) {
    			videoRecordCounter = 0;
    			uiHandler.sendEmptyMessage(UPDATE_TIMER);
                videoRecordTimer = new Timer();
                recordingIndicatorTimer = new Timer();
    			videoRecordTimer.scheduleAtFixedRate(new TimerTask() {
    				
    				@Override
    				public void run() {
    					videoRecordCounter++;
    					uiHandler.sendEmptyMessage(UPDATE_TIMER);
    				}
    			}, 1000, 1000);
    			
    			// Zero delay shows the dot at once; toggling every 500 ms makes it blink once a
    			// second.
    			recordingIndicatorTimer.scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {
                        if (recordingIndicatorVisible) {
                            recordingIndicatorVisible = false;
                        } else {
                            recordingIndicatorVisible = true;
                        }
                        uiHandler.sendEmptyMessage(UPDATE_RECORDING_INDICATOR);
                    }
                }, 0, 500);
    			
    			mRecordButton.setImageResource(R.drawable.stop_record_video_button_selector);
    			mPhotoTextView.setVisibility(View.INVISIBLE);
    			mVideoTextView.setVisibility(View.INVISIBLE);
    			mThumbnailImage.setVisibility(View.INVISIBLE);
    			mMuteMic.setVisibility(View.INVISIBLE);
    			mFisheye.setVisibility(View.INVISIBLE);
    			mControlPanel.setBackgroundColor(Color.TRANSPARENT);
    			// recordImage slots and g2c.initRecord are ready before startRecord is set,
    			// because updateImage draws from these slots as soon as the flag is true.
    			for (int i = 0; i < numBuffers; i++) {
    			    if (recordOrientation % 2 == 0) {
    	                recordImage[i] = Bitmap.createBitmap(vp.getFrameHeight()-yOffset*2, vp.getFrameWidth()-xOffset*2, Bitmap.Config.ARGB_8888);
    			    } else {
                        recordImage[i] = Bitmap.createBitmap(vp.getFrameWidth()-xOffset*2, vp.getFrameHeight()-yOffset*2, Bitmap.Config.ARGB_8888);
    			    }
    			}
    			g2c.initRecord();
    			startRecord = true;
    			vr.startRecord();
    			// A recorder that could not start has no input surface: the recording stops again.
    			if (vr.mInputSurface == null) recordStop();
    			
    			Timer recordLockTimer = new Timer();
    			// A one-shot timer thread lifts the click lock one second later.
    			recordLockTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						recordButtonLock = false;
					}
				}, 1000);
    		}
		}
		
		public void recordStop() {
		    // With no recorder ever created nothing happens, which also covers Back before any
		    // recording.
		    if (vr != null) {
    			mRecordButton.setImageResource(R.drawable.record_video_button_selector);
    			mPhotoTextView.setVisibility(View.VISIBLE);
    			mVideoTextView.setVisibility(View.VISIBLE);
    			mThumbnailImage.setVisibility(View.VISIBLE);
    			mMuteMic.setVisibility(View.VISIBLE);
    			mFisheye.setVisibility(View.VISIBLE);
    			// Cancelled timers stop the counter and blink; the messages below then reset the
    			// timer text to 00:00:00 and hide the dot on the main thread.
    			videoRecordTimer.cancel();
    			recordingIndicatorTimer.cancel();

    			videoRecordCounter = 0;
    			uiHandler.sendEmptyMessage(UPDATE_TIMER);
    			recordingIndicatorVisible = false;
    			uiHandler.sendEmptyMessage(UPDATE_RECORDING_INDICATOR);
    			
    			int black30PercentageTransparentColor;
    			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
    			    black30PercentageTransparentColor = getResources().getColor(R.color.black_30_percentage_transparent, getTheme());
    			} else {
    			    black30PercentageTransparentColor = getResources().getColor(R.color.black_30_percentage_transparent);
    			}
    			// Restores the translucent bar background that recordStart made transparent.
    			mControlPanel.setBackgroundColor(black30PercentageTransparentColor);
    			
    			// The flag is cleared before stopRecord, so UPDATE_IMAGE messages handled
    			// afterwards no longer draw onto the recorder surface.
    			startRecord = false;
    			vr.stopRecord();
    			// Refreshes the thumbnail so the new recording appears; vr stays assigned until
    			// cleanUp calls clean on it.
    			updateThumbnailImage();
    			
    			Timer recordLockTimer = new Timer();
    			recordLockTimer.schedule(new TimerTask() {
                    
                    @Override
                    public void run() {
                        recordButtonLock = false;
                    }
                }, 1000);
		    }
		}
		
	}
}
