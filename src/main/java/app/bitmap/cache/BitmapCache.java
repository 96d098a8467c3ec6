/*
 * Caches bitmaps under keys of type T in an LRU cache that weighs each bitmap by its memory size
 * in kilobytes. A resize request at or below a quarter of the initial limit empties the cache and
 * sets the limit to that quarter, instead of shrinking to the requested size.
 */
package app.bitmap.cache;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

public final class BitmapCache<T> extends LruCache<T, Bitmap> {

    private final int maxBytes;

    public BitmapCache(final int initialMaxBytes) {
        super(initialMaxBytes);
        this.maxBytes = initialMaxBytes;
    }

    /**
     * Uses the allocation size when the API level allows it and the bitmap is not recycled;
     * otherwise it uses row bytes times height.
     */
    private int bitmapSizeKb(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !bitmap.isRecycled()) {
            return bitmap.getAllocationByteCount() / 1024;
        }
        return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
    }

    @Override
    protected int sizeOf(final T key, final Bitmap bitmap) {
        if (bitmap != null) {
            return bitmapSizeKb(bitmap);
        }
        return 0;
    }

    @Override
    public void resize(final int maxSize) {
        // With an initial limit of 4096, resize(2000) is applied as asked, while resize(1000) sets
        // the limit to 1024 and then evicts every entry.
        if (maxSize > maxBytes / 4) {
            super.resize(maxSize);
        } else {
            if (maxSize != maxSize()) {
                super.resize(maxBytes / 4);
            }
            evictAll();
        }
    }
}
