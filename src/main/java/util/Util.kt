/*
 * Supplies loader options, a drawable fallback helper, and callbacks that empty the memory cache
 * and report connectivity.
 */
package util

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import decoding.ExifOrientationPolicy
import request.ImageRequest
import solrorix.load.ImageRequestExecutor

class ImageOptions(
    val networkObserverEnabled: Boolean = false,
    val addLastModifiedToFileCacheKey: Boolean = true,
    val respectCacheHeaders: Boolean = true,
    val bitmapFactoryMaxParallelism: Int = 4,
    val bitmapFactoryExifOrientationPolicy: ExifOrientationPolicy = ExifOrientationPolicy.RESPECT,
)

/**
 * An explicit drawable wins, then a nonzero resource id, then default.
 */
fun getDrawableCompat(request: ImageRequest, drawable: Drawable?, resId: Int, default: Drawable?) =
    drawable ?: if (resId != 0) request.context.getDrawable(resId) else default

class MemoryCallbacks(private val executor: ImageRequestExecutor, context: Context, private val networkObserverEnabled: Boolean) :
    ComponentCallbacks2 {
    /**
     * A missing ConnectivityManager throws here, at construction.
     */
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!

    /**
     * With the observer off this is always true, whatever the network.
     */
    val isOnline get() = !networkObserverEnabled || connectivityManager.activeNetwork != null

    override fun onTrimMemory(level: Int) {
        // Every trim level empties the whole cache, not just part of it.
        executor.lazyMemoryCache.value?.evictAll()
    }

    override fun onLowMemory() {
        executor.lazyMemoryCache.value?.evictAll()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}
}
