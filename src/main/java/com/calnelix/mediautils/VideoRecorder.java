/*
 * Records H.264 MP4 video at 25 fps from a Surface that callers draw into, with optional AAC
 * microphone audio. The constructor creates OUTPUT_DIR and stores the frame size and bit rate.
 * startRecord builds and starts a MediaRecorder writing to a new timestamp-named file and exposes
 * the recorder's input surface as mInputSurface. stopRecord stops and releases both. When the
 * output directory is invalid, startRecord and stopRecord do nothing.
 */
package com.calnelix.mediautils;

import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import com.calnelix.ghosthunters.CalneLix;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VideoRecorder
{
	private static final String TAG = "Video Recorder";
	private static final int FRAME_RATE = 25; 
	private boolean valid = true; //boolean to indicate whether the directory is valid
	private MediaRecorder mMediaRecorder;
	/**
	 * Null until startRecord succeeds and again after stopRecord; callers render frames into its
	 * mSurface.
	 */
	public CodecInputSurface mInputSurface;
	
	private int mWidth = -1;
	private int mHeight = -1;
	private int mBitRate = -1;
	private File OUTPUT_DIR = CalneLix.OUTPUT_DIR;
		
	public VideoRecorder(int width, int height, int bitRate)
	{
		if(!OUTPUT_DIR.exists())
		{
			OUTPUT_DIR.mkdir();
		}

		if(!OUTPUT_DIR.isDirectory())
		{
			valid = false;
			Log.e(TAG, "Output directory is not valid. No recording will be made.");
		}
		
		mWidth = width;
		mHeight = height;
		mBitRate = bitRate;
	}

	public void startRecord()
	{
		if(valid)
		{
			try
			{
				prepareEncoder();
			}
			catch (IOException e)
			{
				Log.e(TAG, e.getMessage());
				// The recorder that failed to prepare is released, so stopRecord finds none to stop.
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
		}
	}

	public void stopRecord()
	{
		if(valid)
		{	
			releaseEncoder();
		}
	}
	
	/**
	 * Drops the recorder and directory references only; it stops and releases nothing.
	 */
	public void clean()
	{
		mMediaRecorder = null;
		OUTPUT_DIR = null;
	}
	
	public class CodecInputSurface 
	{
		public Surface mSurface;

		public CodecInputSurface(Surface surface)
		{
        	if (surface == null) 
        	{
            	// The constructor refuses a null surface, so a wrapper always holds a surface
            	// until release.
            	throw new NullPointerException();
        	}

        	mSurface = surface;
		}

		public void release()
		{
			mSurface.release();
			mSurface = null;
		}
	}

	private void prepareEncoder() throws IOException
	{
		//Generate a new file name
		Calendar c = Calendar.getInstance(); 
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String formattedDate = df.format(c.getTime());
		String outputPath = new File(OUTPUT_DIR, formattedDate + ".mp4").toString();	

		mMediaRecorder = new MediaRecorder();
		
		// CalneLix.micMute is read at start time; a change during recording does not affect the
		// current file. This check must agree with the second one below, since an audio encoder
		// needs an audio source.
		if(!CalneLix.micMute)
		{
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		}
		
		// MediaRecorder needs its sources set before setOutputFormat, and encoders, bit rates,
		// size and frame rate after it, so these calls must stay in this order.
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		
		if(!CalneLix.micMute)
		{
			mMediaRecorder.setAudioEncodingBitRate(128000);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		}

        mMediaRecorder.setVideoEncodingBitRate(mBitRate);
        mMediaRecorder.setVideoFrameRate(FRAME_RATE);
        mMediaRecorder.setVideoSize(mWidth, mHeight);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

		mMediaRecorder.setOutputFile(outputPath);
		// With VideoSource.SURFACE, getSurface is valid only after prepare, so the wrapper is
		// built between prepare and start.
		mMediaRecorder.prepare();

		mInputSurface = new CodecInputSurface(mMediaRecorder.getSurface());

		mMediaRecorder.start();
	}

	private void releaseEncoder()
	{
		if(mMediaRecorder != null)
		{
			// stop must come before release; both run only if startRecord left a recorder.
			mMediaRecorder.stop();
			mMediaRecorder.release();
			mMediaRecorder = null;
		}

		if(mInputSurface != null)
		{
			mInputSurface.release();
			mInputSurface = null;
		}
	}
}
