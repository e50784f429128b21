// Stand-in for GreenDroid's AsyncImageView (outside library): an ImageView that downloads the
// image at a URL on a background thread and shows it when it arrives.
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsyncImageView extends ImageView {

    private static final ExecutorService sLoader = Executors.newFixedThreadPool(3, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AsyncImageView");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Recent images by URL, up to 8 MB, so recycled list rows do not download again.
     */
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * The URL whose image this view waits for or shows; a download for any other URL is dropped.
     */
    private String mUrl;

    public AsyncImageView(Context context) {
        this(context, null);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts loading url; the current drawable stays until the image arrives, and nothing
     * changes if the download fails. A null or empty url cancels any load and clears the image.
     */
    public void setUrl(String url) {
        if (url == null || url.length() == 0) {
            mUrl = null;
            setImageDrawable(null);
            return;
        }
        mUrl = url;
        Bitmap cached = sCache.get(url);
        if (cached != null) {
            setImageBitmap(cached);
            return;
        }
        final String requested = url;
        sLoader.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = download(requested);
                if (bitmap == null) {
                    return;
                }
                sCache.put(requested, bitmap);
                sMainHandler.post(new Runnable() {
                    public void run() {
                        if (requested.equals(mUrl)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
