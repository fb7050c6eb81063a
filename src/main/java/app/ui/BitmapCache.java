/*
 * An LruCache of bitmaps keyed by string whose budget is counted in bytes, so maxSize is a byte
 * limit rather than an entry count.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    public final int variant;

    public BitmapCache(int maxSize, int variant) {
        super(maxSize);
        this.variant = variant;
    }

    @Override
    public int sizeOf(String key, Bitmap bitmap) {
        // Both variant branches measure each entry by its allocated byte count.
        switch (variant) {
            case 0: {
                String url = (String) key;
                return ((Bitmap) bitmap).getAllocationByteCount();
            }
            default: {
                String cacheKey = (String) key;
                return ((Bitmap) bitmap).getAllocationByteCount();
            }
        }
    }
}
