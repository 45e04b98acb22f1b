/*
 * Fetches bitmaps by name and caches them as PNG files in a hidden folder on external storage.
 * getImage decodes a cached file and hands it to the callback on the calling thread; otherwise it
 * starts a DownloadImageTask, which tries the screen's density folder, falls back to mdpi, writes
 * the result to the cache through gotImage, and delivers it in onPostExecute. preloadImages runs a
 * PrefetchImageTask over a list, skipping cached names, and reports progress through the static
 * counters, loadedPercent and loadingHook. imageFile keeps every cache path inside the folder.
 */
package com.teltedex.cestos2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.teltedex.cestos2.utils.SafeBitmapLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageManager {

    /**
     * Lazily created by getShared; the inner task classes are non-static, so each task is created
     * from this instance.
     */
    public static ImageManager shared;

    /**
     * The leading dot makes the folder hidden under the external storage root.
     */
    private final static String dirName = ".cestos2";

    /**
     * Optional; when null, progress is only kept in loadedPercent.
     */
    public static LoadingHook loadingHook = null;

    /**
     * Reset by preloadImages and raised by each successful prefetch step.
     */
    private static int totalImages = 1;
    private static int imagesLoaded = 0;

    /**
     * A fraction rather than a percent: 3 of 12 loaded gives 0.25. Failed images are not counted,
     * so it can stay below 1.
     */
    public static float loadedPercent = 0;

    public abstract static class LoadingHook {
        public abstract void loadUpdated(float percent);
    }

    public abstract static class GotImageCB {
        public abstract void gotImage(Bitmap bm);
    }

    /**
     * Returns the first image that loads, so later names in the arguments are only tried after
     * earlier ones fail.
     */
    private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {

        public String imageName;
        public GotImageCB callback;

        @Override
        protected Bitmap doInBackground(String... urls) {

            // Density above 1.0 picks the hdpi file, made for 240 dpi. At density 2.0 the loader
            // gets source 240 and target 320; at 1.0 it gets 160 and 160.
            int loadedDensity = (CestosManager.SCREEN_DENSITY > 1.0f) ? 240 : 160;
            String folder = (CestosManager.SCREEN_DENSITY > 1.0f) ? "hdpi" : "mdpi";

            for (String addr : urls) {
                Bitmap image;
                imageName = addr;

                image = loadImage("http://studio.example//c2/images/" + folder + "/" + imageName, loadedDensity);

                if (image != null) {
                    // Cached on the background thread before the result reaches onPostExecute.
                    gotImage(imageName, image);
                    return image;
                }

                // fall back to the mdpi version
                image = loadImage("http://studio.example//c2/images/mdpi/" + imageName, 160);

                if (image != null) {
                    gotImage(imageName, image);
                    return image;
                }

            }

            // When both attempts fail, onPostExecute ignores the null and the callback is never
            // called.
            return null;
        }

        /**
         * Returns null on a malformed URL or any I/O error; the path goes through Conf.webUrl
         * first.
         */
        public Bitmap loadImage(String imageURL, int density) {
            Bitmap b = null;
            try {
                URL url = new URL(Conf.webUrl(imageURL));

                try {

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    // The stream is closed and the connection is disconnected even if decoding
                    // throws.
                    try (InputStream is = conn.getInputStream()) {

                    // Screen density in dpi, e.g. 1.5 gives 240.
                    int targetDensity = (int)(CestosManager.SCREEN_DENSITY * 160);

                    b = SafeBitmapLoader.getLoader().loadBitmap(is, density, targetDensity);
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            return b;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // With no callback the bitmap is already on disk, so it is recycled to free its
            // memory.
            if (result != null) {
                if (callback != null) {
                    callback.gotImage(result);
                } else {
                    result.recycle();
                }
            }
        }
    }

    /**
     * Subclasses supply imageLoaded, which is called once for each image that is cached or
     * fetched.
     */
    private abstract class PrefetchImageTask extends AsyncTask<String, Integer, Void> {

        public abstract void imageLoaded();

        @Override
        protected Void doInBackground(String... urls) {

            int loadedDensity = (CestosManager.SCREEN_DENSITY > 1.0f) ? 240 : 160;
            String folder = (CestosManager.SCREEN_DENSITY > 1.0f) ? "hdpi" : "mdpi";

            for (String addr : urls) {
                Bitmap image;

                // Already-cached names skip the network but still count toward progress.
                if (haveImage(addr)) {
                    imageLoaded();
                    continue;
                }

                image = loadImage("http://studio.example//c2/images/" + folder + "/" + addr, loadedDensity);

                if (image != null) {
                    ImageManager.gotImage(addr, image);
                    // Nothing receives the bitmap after it is written, so it is recycled at once.
                    image.recycle();

                    imageLoaded();
                    System.gc();

                    continue;
                }

                // fall back to the mdpi version
                image = loadImage("http://studio.example//c2/images/mdpi/" + addr, 160);

                // If this attempt also fails, imageLoaded is not called for this name.
                if (image != null) {
                    ImageManager.gotImage(addr, image);
                    image.recycle();

                    imageLoaded();
                    System.gc();
                }

            }

            return null;
        }

        public Bitmap loadImage(String imageURL, int density) {
            Bitmap b = null;
            try {
                URL url = new URL(Conf.webUrl(imageURL));

                try {

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    try (InputStream is = conn.getInputStream()) {

                    int targetDensity = (int)(CestosManager.SCREEN_DENSITY * 160);

                    b = SafeBitmapLoader.getLoader().loadBitmap(is, density, targetDensity);
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            return b;
        }

        /**
         * Progress is reported per image through imageLoaded, so nothing is left to do here.
         */
        @Override
        protected void onPostExecute(Void result) {

        }
    }

    private ImageManager() {}

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static ImageManager getShared() {
        if (shared == null) {
            shared = new ImageManager();
        }

        return shared;
    }

    /**
     * Returns null when the canonical path leaves the cache folder, e.g. "../x.png", or when
     * resolving it fails. The trailing separator stops a sibling such as ".cestos2x" from matching
     * the prefix.
     */
    private static File imageFile(File sdCard, String imageName) {
        File dir = new File(sdCard, dirName);
        File file = new File(dir, imageName);
        try {
            String base = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * True only for a readable, non-empty file; an empty file is deleted so that the next fetch
     * writes it again.
     */
    public static boolean haveImage(String imageName) {
        File sdCard = Environment.getExternalStorageDirectory();
        if (sdCard.canRead()) {
            File file = imageFile(sdCard, imageName);
            if (file != null && file.canRead()) {
                if (file.length() > 0) {
                    return true;
                } else {
                    file.delete();
                }
            }
        }

        return false;
    }

    public static void preloadImages(String[] images) {

        totalImages = images.length;
        imagesLoaded = 0;

        // Anonymous subclass created on the shared instance; imageLoaded runs on the task's
        // background thread, so loadUpdated is called off the UI thread.
        PrefetchImageTask task = ImageManager.getShared().new PrefetchImageTask() {

            @Override
            public void imageLoaded() {
                imagesLoaded += 1;
                loadedPercent = (float) imagesLoaded / (float) totalImages;
                if (loadingHook != null) {
                    loadingHook.loadUpdated(loadedPercent);
                }
            }
        };

        // Returns immediately; the downloads run asynchronously.
        task.execute(images);

        System.gc();
    }

    /**
     * With no callback, the cache is skipped and the image is downloaded and cached, then
     * recycled.
     */
    public static void getImage(String imageName) {
        getImage(imageName, null);

    }

    public static void getImage(String imageName, GotImageCB cb) {

        File sdCard = Environment.getExternalStorageDirectory();
        if (sdCard.canRead()) {
            File file = imageFile(sdCard, imageName);
            // The cache is read only when a callback exists.
            if (file != null && file.canRead() && cb != null) {
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bm != null) {
                    cb.gotImage(bm);
                    return;
                } else {
                    // An undecodable file is deleted and the code falls through to a fresh
                    // download.
                    file.delete();
                }
            }
        }

        // If creating or starting the task throws, the callback is never called.
        try {
            DownloadImageTask dit = ImageManager.getShared().new DownloadImageTask();
            dit.callback = cb;
            dit.execute(imageName);
        } catch (Exception ex) {
            // don't do anything
        }
    }

    /**
     * Creates the folder if needed and skips writing when storage or the folder is not writable or
     * the name leaves the folder. PNG is lossless, so the quality value 100 has no effect.
     */
    public static void gotImage(String imageName, Bitmap bm) {
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            if (sdCard.canWrite()) {
                File dir = new File (sdCard, dirName);
                dir.mkdirs();
                File file = imageFile(sdCard, imageName);
                if (dir.canWrite() && file != null) {
                    // Opening the stream truncates any existing file, so a second fetch overwrites
                    // it.
                    FileOutputStream fOut = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.close();
                }
            }
        } catch (IOException ex) {
            Log.e("Cestos2", "Could not write file " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
