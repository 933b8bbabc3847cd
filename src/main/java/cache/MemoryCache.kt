/*
 * LRU cache of bitmaps whose capacity counts each bitmap's allocated bytes.
 */
package cache

import android.graphics.Bitmap
import android.util.LruCache

class MemoryCache(maxBytes: Int) : LruCache<String, Bitmap>(maxBytes) {
    override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
}
