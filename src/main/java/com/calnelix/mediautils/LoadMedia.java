package com.calnelix.mediautils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.calnelix.ghosthunters.CalneLix;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Finds the photos and videos that the app saved in CalneLix.OUTPUT_DIR and loads their
 * thumbnails.
 */
public class LoadMedia
{
	private static final int THUMBNAIL_SIZE_DP = 96;

	/**
	 * The saved .jpg photos and .mp4 videos, newest first; null where the folder can't be read.
	 */
	public static File[] getMediaDirectoryFiles()
	{
		File[] files = CalneLix.OUTPUT_DIR.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				return file.isFile() && (file.getName().endsWith(".jpg") || isVideo(file));
			}
		});
		if(files != null)
		{
			// Files saved in the same second (a burst) follow their names: _002 is newer than _001.
			Arrays.sort(files, new Comparator<File>()
			{
				@Override
				public int compare(File a, File b)
				{
					int byTime = Long.compare(b.lastModified(), a.lastModified());
					return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
				}
			});
		}
		return files;
	}

	public static boolean isVideo(File file)
	{
		return file.getName().endsWith(".mp4");
	}

	/**
	 * A small bitmap of a photo, or of a video's first frame; null where the file can't be loaded.
	 */
	public static Bitmap loadThumbnail(Context context, File file)
	{
		int size = (int) (THUMBNAIL_SIZE_DP * context.getResources().getDisplayMetrics().density);
		Bitmap image;
		if(isVideo(file))
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				retriever.setDataSource(file.getPath());
				image = retriever.getFrameAtTime();
			}
			catch (RuntimeException e)
			{
				image = null;
			}
			finally
			{
				try
				{
					retriever.release();
				}
				catch (Exception e) { }
			}
		}
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			if(options.outWidth <= 0 || options.outHeight <= 0)
			{
				return null;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while(Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size)
			{
				options.inSampleSize *= 2;
			}
			image = BitmapFactory.decodeFile(file.getPath(), options);
		}
		return image == null ? null : ThumbnailUtils.extractThumbnail(image, size, size);
	}
}
