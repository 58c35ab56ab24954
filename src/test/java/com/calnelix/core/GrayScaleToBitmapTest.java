/*
 * Exercises GrayScaleToBitmap directly. Three tests call lockBitmap, convert or initBitmap and
 * unlockBitmap on small bitmaps and read back the pixels: cropping by the offsets on each edge,
 * turning by the rotation mode, scaling to the destination size, and filling with opaque black.
 * The other tests set up CalneLix's static buffers first, as the camera screen does. One checks
 * that initRecord blacks out record bitmaps larger than the preview. The last runs the converter
 * on its own thread to check that a frame signalled just as it starts waiting is still drawn.
 */
package com.calnelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.calnelix.ghosthunters.CalneLix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/** usb-jni's convert: crop, turn for the display rotation, scale, into opaque gray pixels. */
@RunWith(RobolectricTestRunner.class)
public class GrayScaleToBitmapTest {
    private static final int W = 6;
    private static final int H = 4;
    /**
     * Built without an activity or handler; the direct conversion tests use only the lock,
     * convert, init and unlock calls on it.
     */
    private final GrayScaleToBitmap converter = new GrayScaleToBitmap(null, null);

    /** A W x H frame whose pixel (x, y) is 10 y + x. */
    private static ByteBuffer frame() {
        ByteBuffer frame = ByteBuffer.allocateDirect(W * H);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Each value names its own position: pixel (3, 2) is 23, and the largest, (5, 3),
                // is 35, which fits in a byte.
                frame.put(y * W + x, (byte) (10 * y + x));
            }
        }
        return frame;
    }

    /**
     * lockBitmap yields the pixel address that convert writes to, and unlockBitmap releases it
     * before getPixel reads the result. Each pixel must be opaque with equal channels, e.g. level
     * 23 must be 0xFF000000 | 23 * 0x010101 = 0xFF171717; the returned grid holds just the levels.
     */
    private int[][] convert(int xOffset, int yOffset, int dstW, int dstH, int mode) {
        Bitmap bitmap = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
        long pixels = converter.lockBitmap(bitmap);
        converter.convert(pixels, frame(), xOffset, yOffset, W, H, dstW, dstH, mode);
        converter.unlockBitmap(bitmap);
        int[][] gray = new int[dstH][dstW];
        for (int y = 0; y < dstH; y++) {
            for (int x = 0; x < dstW; x++) {
                int pixel = bitmap.getPixel(x, y);
                assertEquals("opaque gray", 0xFF000000 | (pixel & 0xFF) * 0x010101, pixel);
                gray[y][x] = pixel & 0xFF;
            }
        }
        return gray;
    }

    @Test
    public void eachRotationTurnsTheCroppedFrame() {
        // Cropping one column and one row off each edge leaves x 1..4, y 1..2.
        assertEquals("as it is", "[[11, 12, 13, 14], [21, 22, 23, 24]]", str(convert(1, 1, 4, 2, 1)));
        // Mode 3 reverses both axes, so the first output row is the last cropped row read
        // backwards.
        assertEquals("180 degrees", "[[24, 23, 22, 21], [14, 13, 12, 11]]", str(convert(1, 1, 4, 2, 3)));
        // For 90-degree modes the destination is 2 wide and 4 high; clockwise puts cropped column
        // x = 1 read bottom to top (21, 11) in the first output row.
        assertEquals("90 clockwise", "[[21, 11], [22, 12], [23, 13], [24, 14]]", str(convert(1, 1, 2, 4, 0)));
        assertEquals("90 counter-clockwise", "[[14, 24], [13, 23], [12, 22], [11, 21]]", str(convert(1, 1, 2, 4, 2)));
    }

    @Test
    public void scalingFillsTheDestinationSize() {
        // With no crop, the 6 x 4 frame shrinks to 3 x 2 by taking every second pixel: x 0, 2, 4
        // and y 0, 2.
        assertEquals("halved", "[[0, 2, 4], [20, 22, 24]]", str(convert(0, 0, 3, 2, 1)));
        // Offsets 2 and 1 crop to x 2..3, y 1..2 (6 - 2*2 by 4 - 2*1), and each of those pixels
        // fills a 2 x 2 block.
        assertEquals("doubled", "[[12, 12, 13, 13], [12, 12, 13, 13], [22, 22, 23, 23], [22, 22, 23, 23]]",
                str(convert(2, 1, 4, 4, 1)));
    }

    @Test
    public void initBitmapMakesPixelsOpaqueBlack() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        long pixels = converter.lockBitmap(bitmap);
        // 6 is the pixel count, 3 x 2.
        converter.initBitmap(pixels, 6);
        converter.unlockBitmap(bitmap);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 3; x++) {
                assertEquals(0xFF000000, bitmap.getPixel(x, y));
            }
        }
    }

    /** A converter for frames of W x H, as CalneLix sets one up, with preview bitmaps of w x h. */
    private static GrayScaleToBitmap converterFor(int w, int h) {
        // The converter reads its frame size, crop and rotation from these CalneLix statics, so
        // they are set before init.
        CalneLix.screenWidth = W;
        CalneLix.screenHeight = H;
        CalneLix.xOffset = 0;
        CalneLix.yOffset = 0;
        CalneLix.orientation = 1;
        for (int i = 0; i < CalneLix.numBuffers; i++) {
            CalneLix.guiBuffer[i] = frame();
            CalneLix.showPreview[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // The activity is only instantiated, with no lifecycle calls, and the handler posts to the
        // main looper.
        GrayScaleToBitmap g2b = new GrayScaleToBitmap(Robolectric.buildActivity(CalneLix.class).get(),
                new Handler(Looper.getMainLooper()));
        g2b.init();
        return g2b;
    }

    @Test
    public void initRecordClearsRecordBitmapsLargerThanThePreview() {
        GrayScaleToBitmap g2b = converterFor(2, 2);
        for (int i = 0; i < CalneLix.numBuffers; i++) {
            CalneLix.recordImage[i] = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        }
        g2b.initRecord();
        // Pixel (2, 1) lies outside the 2 x 2 preview, so it must have been blacked out by
        // initRecord. Indexing buffer 3 relies on numBuffers being at least four.
        assertEquals(0xFF000000, CalneLix.recordImage[3].getPixel(2, 1));
    }

    @Test
    public void frameArrivingAsTheConverterGoesToWaitIsConverted() throws InterruptedException {
        GrayScaleToBitmap g2b = converterFor(W, H);
        // Restored to true in the finally block, the same value resetApp sets.
        CalneLix.pauseLock = false;
        Object token = ReflectionHelpers.getField(g2b, "token");
        Thread converterThread = new Thread(g2b);
        try {
            // Holding the converter's private token before starting it makes the thread block when
            // it reaches its own synchronized (token); the BLOCKED state shows it got that far.
            synchronized (token) {
                converterThread.start();
                // It has found no frame and now waits for the token.
                while (converterThread.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(1);
                }
                // The frame is signalled while the converter still cannot take the token, which is
                // the moment this test checks.
                g2b.Gray2Color();
            }
            long end = System.currentTimeMillis() + 2000;
            // (5, 3) is the last pixel, level 35, so it changes only once the whole frame has been
            // converted; polling gives up after two seconds.
            while (CalneLix.showPreview[0].getPixel(5, 3) != (0xFF000000 | 35 * 0x010101)) {
                assertTrue("the frame is converted", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        } finally {
            // In finally so a failed assertion still stops and joins the thread before the next
            // test.
            g2b.stop();
            converterThread.join();
            CalneLix.pauseLock = true;
        }
    }

    private static String str(int[][] rows) {
        // Renders rows as "[[11, 12], [21, 22]]", the form the expected strings use.
        return java.util.Arrays.deepToString(rows);
    }
}
