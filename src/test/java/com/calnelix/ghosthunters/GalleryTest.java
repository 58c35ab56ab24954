/*
 * Drives the Gallery activity under Robolectric against a media folder seeded in setUp with two
 * JPEG photos, one video and a text file the gallery must leave out. Each test builds the screen
 * through open(), then acts through tap, longPress and marks, which all address grid children by
 * position. The newest-first order asserted in the first test is therefore what the other tests
 * rely on. Together they cover opening a file through a chooser, multi-selection with share and
 * confirmed delete, and leaving for the camera screen when the gallery empties or back is pressed.
 */
package com.calnelix.ghosthunters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private File oldPhoto;
    private File video;
    private File newPhoto;
    private Gallery gallery;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        AppTestHelper.resetApp();
        CalneLix.OUTPUT_DIR.mkdirs();
        // Modification times of 1,000,000, 2,000,000 and 3,000,000 ms make oldPhoto the oldest and
        // newPhoto the newest, so the expected grid order is newPhoto, video, oldPhoto.
        oldPhoto = photo("20261201_100000.jpg", 1000_000L);
        video = new File(CalneLix.OUTPUT_DIR, "20261201_110000.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // The time is set after the stream is closed, because a later write would overwrite it;
        // the video then sorts to position 1, where the play-button mark is checked.
        video.setLastModified(2000_000L);
        newPhoto = photo("20261201_120000.jpg", 3000_000L);
        // The first test expects a count of 3, so this file must stay out of the grid; the third
        // test filters out .txt when counting leftover files.
        new File(CalneLix.OUTPUT_DIR, "notes.txt").createNewFile();
    }

    /**
     * Writes a real 64x48 JPEG so a thumbnail can be decoded, and sets lastModified only after the
     * try block has closed the stream, so the chosen time sticks.
     */
    private static File photo(String name, long time) throws Exception {
        File file = new File(CalneLix.OUTPUT_DIR, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(time);
        return file;
    }

    private void open() {
        // setup() takes the activity through create, start and resume, and the short idle
        // afterwards comes before any helper reads grid children by index.
        gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        grid = gallery.findViewById(R.id.galleryGridView);
        AppTestHelper.idleFor(50);
    }

    /**
     * The cast expects the adapter to hold File items; any other item type throws
     * ClassCastException here.
     */
    private File item(int position) {
        return (File) grid.getAdapter().getItem(position);
    }

    /**
     * getChildAt counts from the first visible child, so the child index equals the adapter
     * position only while the first item is visible, as it is with three files.
     */
    private void tap(int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private void longPress(int position) {
        // Calls the long-click listener directly rather than simulating a touch; this throws
        // NullPointerException if the gallery set no listener.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
    }

    /**
     * Counts the mark images in one grid cell whose drawable was created from the given resource;
     * for example, the video cell with one play button gives 1.
     */
    private static int marks(View item, int drawable) {
        int count = 0;
        ViewGroup group = (ViewGroup) item;
        // Child 0 is the thumbnail; the marks follow it.
        for (int i = 1; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Every child after the thumbnail is cast to ImageView, so any other kind of view in a
            // cell would throw ClassCastException.
            if (shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == drawable) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void gridListsMediaNewestFirstAndOpensTappedFile() {
        open();
        TextView library = gallery.findViewById(R.id.libraryTextView);
        assertEquals(gallery.getString(R.string.library), library.getText().toString());
        // The grid starts exactly where the header ends.
        assertEquals(library.getBottom(), grid.getTop());
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(Arrays.asList(newPhoto, video, oldPhoto), Arrays.asList(item(0), item(1), item(2)));
        assertEquals(0, marks(grid.getChildAt(0), R.drawable.play_button));
        assertEquals(1, marks(grid.getChildAt(1), R.drawable.play_button));

        // Position 1 is the video under newest-first order, so the chooser must wrap an
        // ACTION_VIEW on its file URI with type video/mp4.
        tap(1);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(gallery.getString(R.string.open_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(video), view.getData());
        assertEquals("video/mp4", view.getType());
    }

    @Test
    public void selectedFilesAreSharedAndDeletedAfterConfirmation() {
        open();
        View delete = gallery.findViewById(R.id.deleteButtonContainer);
        View share = gallery.findViewById(R.id.shareButtonContainer);
        TextView selected = gallery.findViewById(R.id.selectedTextView);
        assertEquals(View.GONE, delete.getVisibility());

        // The long press starts selecting with newPhoto, so the tap on position 2 adds oldPhoto
        // instead of opening it, which gives the count of 2 in the header.
        longPress(0);
        tap(2);
        assertEquals(View.VISIBLE, selected.getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.libraryTextView).getVisibility());
        assertEquals(gallery.getString(R.string.selected, 2), selected.getText().toString());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.cancelButtonContainer).getVisibility());
        assertEquals(View.VISIBLE, share.getVisibility());
        // The header has changed from the library text to the selected text, so the test idles
        // again for the new layout before comparing the grid top with the selected text's bottom.
        AppTestHelper.idleFor(50);
        assertEquals(selected.getBottom(), grid.getTop());
        assertEquals(1, marks(grid.getChildAt(0), R.drawable.check_selected));
        assertEquals(0, marks(grid.getChildAt(1), R.drawable.check_selected));

        share.performClick();
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(gallery.getString(R.string.select_application), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Both selected files are JPEGs, so the send type is image/jpeg; the streams follow grid
        // order, newPhoto first and oldPhoto second.
        assertEquals("image/jpeg", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.fromFile(newPhoto), Uri.fromFile(oldPhoto)), streams);

        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.images_will_be_deleted), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestHelper.idleFor(50);
        assertTrue("cancelled: nothing deleted", newPhoto.exists() && oldPhoto.exists());

        // The second delete is confirmed, which leaves only the video; selection ends, so the
        // delete button hides, and the gallery stays open because it is not empty.
        delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestHelper.idleFor(50);
        assertFalse(newPhoto.exists());
        assertFalse(oldPhoto.exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.GONE, delete.getVisibility());
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void cancelLeavesSelectingAndEmptiedGalleryOrBackReturnsToCamera() throws Exception {
        open();
        longPress(1);
        gallery.findViewById(R.id.cancelButtonContainer).performClick();
        assertEquals(View.GONE, gallery.findViewById(R.id.selectedTextView).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.libraryTextView).getVisibility());

        // Selects all three items (long press on 0, then taps on 1 and 2), so after the confirmed
        // delete only notes.txt remains, and the filter counts 0.
        longPress(0);
        tap(1);
        tap(2);
        gallery.findViewById(R.id.deleteButtonContainer).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestHelper.idleFor(50);
        assertEquals(0, CalneLix.OUTPUT_DIR.listFiles((dir, name) -> !name.endsWith(".txt")).length);
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CalneLix.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("started", false));
        assertTrue(gallery.isFinishing());

        // Adds a photo so the reopened gallery is not empty and stays open; back is then pressed
        // and must also lead to the camera screen.
        photo("20261201_130000.jpg", 4000_000L);
        open();
        gallery.onBackPressed();
        next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CalneLix.class.getName(), next.getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }
}
