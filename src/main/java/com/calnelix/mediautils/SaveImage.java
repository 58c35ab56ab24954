/*
 * Writes Bitmaps as JPEG files into CalneLix.OUTPUT_DIR. The constructor creates the directory,
 * marks the saver invalid if the path is not a directory, and fixes a base name from the current
 * time to the second. Each save builds a SaveImageThread and runs it on the caller's thread. After
 * a successful write of index 0, it posts UPDATE_IMAGE_THUMBNAIL to the handler.
 */
package com.calnelix.mediautils;

import android.graphics.Bitmap;
import android.os.Handler;

import com.calnelix.ghosthunters.CalneLix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SaveImage extends Thread
{
	private boolean valid = true;
	private String extension = "jpg";
	private File OUTPUT_DIR = CalneLix.OUTPUT_DIR;
	private String fileName;
	private Handler uiHandler;

	public SaveImage(Handler handler)
	{
		if(!OUTPUT_DIR.exists())
		{
			OUTPUT_DIR.mkdir();
		}
		
		if(!OUTPUT_DIR.isDirectory())
		{
			valid = false;
		}
		
		uiHandler = handler;
		
		//Generate a new file name
		Calendar c = Calendar.getInstance(); 
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String formattedDate = df.format(c.getTime());
		// Every save through this instance shares this base name, so names within the same second
		// differ only through the collision and index suffixes.
		fileName = new File(OUTPUT_DIR, formattedDate).toString();
	}
	
	public void save(Bitmap bitmap, int index)
	{
		SaveImageThread saveImageThread = new SaveImageThread(bitmap, index);
		// run() is called directly, not start(), so save returns only after the file is written.
		saveImageThread.run();
	}
	
	private class SaveImageThread extends Thread
	{
		private Bitmap saveImage;
		private int index;
		public SaveImageThread(Bitmap bitmap, int i)
		{
			saveImage = bitmap;
			index = i;
		}

		@Override
		public void run()
		{
			if(valid)
			{
				Bitmap imageCopy = Bitmap.createBitmap(saveImage);
				
				FileOutputStream out = null;
				boolean saved = false;
				int fileNo = 0;
				
				File file = new File(fileName + "." + extension);
				// If base.jpg exists, base(0).jpg is tried and fileNo becomes 1; if that exists
				// too, base(1).jpg is tried and fileNo becomes 2. After the loop, fileNo is one
				// more than the suffix of the name it chose.
				while(file.exists())
				{
					file = new File(fileName + "(" + fileNo + ")." + extension);
					fileNo++;
				}

				// A burst frame drops the name chosen above and adds its index as three digits.
				// With base.jpg taken and fileNo 1, index 3 gives base(1)_003.jpg; with no
				// collision, index 7 gives base_007.jpg. This name is not checked for existence.
				if(index > 0)
				{
					if(fileNo > 0)
					{
						file = new File(fileName + "(" + fileNo + ")_" + String.format("%03d", index) + "." + extension);
					}
					else
					{
						file = new File(fileName + "_" + String.format("%03d", index) + "." + extension);
					}
				}
				
				try
				{
					out = new FileOutputStream(file.toString());
					saved = imageCopy.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if (out != null)
						{
							out.close();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				// Only a written index 0 notifies uiHandler. Burst frames with index > 0 send nothing.
				if(index == 0 && saved)
				{
					uiHandler.sendEmptyMessage(CalneLix.UPDATE_IMAGE_THUMBNAIL);
				}
			}
		}
	}
}
