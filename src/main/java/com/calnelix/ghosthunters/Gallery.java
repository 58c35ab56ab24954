/*
 * Shows the files returned by LoadMedia.getMediaDirectoryFiles as a grid of square thumbnails and
 * lets the user open, share or delete them. Positions in the grid index into mediaFiles. A long
 * press turns on selection mode, and from then on taps change selectedFiles instead of opening a
 * file. Every change to the list or the selection ends in notifyDataSetChanged, so MediaAdapter
 * rebuilds the cells from mediaFiles, selectedFiles and the thumbnails cache. Back, or deleting
 * the last file, returns to CalneLix with the "started" extra.
 */
package com.calnelix.ghosthunters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnelix.mediautils.LoadMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * The saved photos and videos as a grid. A tap opens an item; a long press starts selecting
 * items to delete or share.
 */
public class Gallery extends Activity
{
	/**
	 * Only used to size the cells: each cell is the screen width divided by this, e.g. 1080 px / 3
	 * = 360 px squares.
	 */
	private static final int COLUMNS = 3;

	private GridView galleryGridView;
	private TextView libraryTextView;
	private TextView selectedTextView;
	private RelativeLayout cancelButtonContainer;
	private RelativeLayout deleteButtonContainer;
	private RelativeLayout shareButtonContainer;

	/**
	 * Grid position n is mediaFiles.get(n), so this list is only replaced in loadMediaFiles, which
	 * notifies the adapter right after.
	 */
	private final ArrayList<File> mediaFiles = new ArrayList<File>();
	/**
	 * Insertion order is kept, so shared URIs follow the order in which items were tapped, and set
	 * semantics let toggleSelection flip membership with one remove.
	 */
	private final LinkedHashSet<File> selectedFiles = new LinkedHashSet<File>();
	/**
	 * Filled lazily in getView and pruned on delete. A null result from loadThumbnail is stored
	 * too, and because the check is containsKey, a failed file is not loaded again.
	 */
	private final HashMap<File, Bitmap> thumbnails = new HashMap<File, Bitmap>();
	/**
	 * Decides whether a grid tap toggles selection or opens the file.
	 */
	private boolean selecting = false;
	private MediaAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		galleryGridView = findViewById(R.id.galleryGridView);
		libraryTextView = findViewById(R.id.libraryTextView);
		selectedTextView = findViewById(R.id.selectedTextView);
		cancelButtonContainer = findViewById(R.id.cancelButtonContainer);
		deleteButtonContainer = findViewById(R.id.deleteButtonContainer);
		shareButtonContainer = findViewById(R.id.shareButtonContainer);

		// The adapter must exist before loadMediaFiles runs, since that calls notifyDataSetChanged
		// on it.
		adapter = new MediaAdapter();
		galleryGridView.setAdapter(adapter);
		galleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(selecting)
				{
					toggleSelection(mediaFiles.get(position));
				}
				else
				{
					openMedia(mediaFiles.get(position));
				}
			}
		});
		galleryGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A long press during selection mode does nothing, but returning true still
				// consumes it, so no item click follows the long press.
				if(!selecting)
				{
					// setSelecting clears the set first, so the pressed item becomes the only
					// selected one.
					setSelecting(true);
					toggleSelection(mediaFiles.get(position));
				}
				return true;
			}
		});
		cancelButtonContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setSelecting(false);
			}
		});
		deleteButtonContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmDelete();
			}
		});
		shareButtonContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareSelected();
			}
		});
		loadMediaFiles();
	}

	@Override
	public void onBackPressed()
	{
		// Back does not simply finish; it returns to the camera screen the same way an emptied
		// gallery does.
		changeToCalneLix();
	}

	private void loadMediaFiles()
	{
		File[] files = LoadMedia.getMediaDirectoryFiles();
		mediaFiles.clear();
		// A null result from the media folder leaves the grid empty rather than failing.
		if(files != null)
		{
			mediaFiles.addAll(Arrays.asList(files));
		}
		adapter.notifyDataSetChanged();
	}

	private void openMedia(File file)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The MIME type comes only from the file extension (see mimeType).
		intent.setDataAndType(Uri.fromFile(file), mimeType(file));
		startActivity(Intent.createChooser(intent, getString(R.string.open_via)));
	}

	/**
	 * Entering and leaving selection mode both clear the selection, so each round starts at zero.
	 * The three action buttons and the selected label show only in selection mode, and the library
	 * label shows only outside it.
	 */
	private void setSelecting(boolean select)
	{
		selecting = select;
		selectedFiles.clear();
		int buttons = select ? View.VISIBLE : View.GONE;
		cancelButtonContainer.setVisibility(buttons);
		deleteButtonContainer.setVisibility(buttons);
		shareButtonContainer.setVisibility(buttons);
		libraryTextView.setVisibility(select ? View.GONE : View.VISIBLE);
		selectedTextView.setVisibility(select ? View.VISIBLE : View.GONE);
		updateSelection();
	}

	private void toggleSelection(File file)
	{
		// remove returns false when the file was not selected, in which case it is added; one call
		// therefore flips the file's membership.
		if(!selectedFiles.remove(file))
		{
			selectedFiles.add(file);
		}
		updateSelection();
	}

	private void updateSelection()
	{
		selectedTextView.setText(getString(R.string.selected, selectedFiles.size()));
		// Redraws every cell so the check overlays match the set.
		adapter.notifyDataSetChanged();
	}

	private void confirmDelete()
	{
		// With nothing selected the button does nothing; deletion itself waits for the dialog's
		// positive button.
		if(selectedFiles.isEmpty())
		{
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage(R.string.images_will_be_deleted)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						deleteSelected();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void deleteSelected()
	{
		// The folder is re-read below, so the grid shows whatever is still on disk afterwards.
		for(File file : selectedFiles)
		{
			file.delete();
			thumbnails.remove(file);
		}
		// Clearing the selection inside the loop would change the set during iteration; it is done
		// only afterwards.
		setSelecting(false);
		loadMediaFiles();
		// Once nothing is left, the gallery closes back to the camera screen.
		if(mediaFiles.isEmpty())
		{
			changeToCalneLix();
		}
	}

	private void shareSelected()
	{
		if(selectedFiles.isEmpty())
		{
			return;
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		String type = null;
		for(File file : selectedFiles)
		{
			uris.add(Uri.fromFile(file));
			type = (type == null || type.equals(mimeType(file))) ? mimeType(file) : "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType(type);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		startActivity(Intent.createChooser(intent, getString(R.string.select_application)));
	}

	private static String mimeType(File file)
	{
		// Only .mp4 counts as video; every other name, .jpg included, is treated as image/jpeg.
		return LoadMedia.isVideo(file) ? "video/mp4" : "image/jpeg";
	}

	private void changeToCalneLix()
	{
		Intent intent = new Intent(this, CalneLix.class);
		// Tells CalneLix it is being returned to, then finish removes the gallery from the back
		// stack.
		intent.putExtra("started", true);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		finish();
	}

	/**
	 * A square thumbnail for each file, with play_button on videos and check_selected on the
	 * chosen ones.
	 */
	private class MediaAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mediaFiles.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mediaFiles.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Positions serve as ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			File file = mediaFiles.get(position);
			// The cell side is recomputed on each call from the current screen width.
			int size = getResources().getDisplayMetrics().widthPixels / COLUMNS;
			// convertView is not used; each call builds a new cell, so the overlays present are
			// exactly the ones added below.
			FrameLayout item = new FrameLayout(Gallery.this);
			item.setLayoutParams(new AbsListView.LayoutParams(size, size));

			if(!thumbnails.containsKey(file))
			{
				thumbnails.put(file, LoadMedia.loadThumbnail(Gallery.this, file));
			}
			ImageView thumbnail = new ImageView(Gallery.this);
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumbnail.setImageBitmap(thumbnails.get(file));
			item.addView(thumbnail, new FrameLayout.LayoutParams(size, size));

			// A centred play overlay marks videos in both modes.
			if(LoadMedia.isVideo(file))
			{
				ImageView play = new ImageView(Gallery.this);
				play.setImageResource(R.drawable.play_button);
				item.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			}
			// The check mark appears in the top-end corner only for files in selectedFiles.
			if(selectedFiles.contains(file))
			{
				ImageView check = new ImageView(Gallery.this);
				check.setImageResource(R.drawable.check_selected);
				item.addView(check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
			}
			return item;
		}
	}
}
