/*
 * Turns mapped request data into a Drawable or into raw bytes for decoding, and a null result
 * makes the caller try the next factory. BuiltInFetcherFactory picks its source by kind.
 * NetworkFetcherFactory reads an http or https URL from a disk cache file or, when online,
 * downloads it and stores it there.
 */
package fetching

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import okhttp3.Call
import okhttp3.Request
import okio.ByteString.Companion.encodeUtf8
import request.ImageRequest

// A fetch gives a Drawable, bytes to decode, or null for data it doesn't handle.
interface FetcherFactory {
    suspend fun fetch(data: Any, request: ImageRequest, online: Boolean): Any?
}

class BuiltInFetcherFactory(private val kind: Int) : FetcherFactory {
    override suspend fun fetch(data: Any, request: ImageRequest, online: Boolean): Any? {
        val context = request.context
        val uri = data as? Uri
        return when (kind) {
            0 -> uri!!.pathSegments.takeIf { uri.scheme == "file" && it.firstOrNull() == "android_asset" }
                ?.let { context.assets.open(it.drop(1).joinToString("/")).use { stream -> stream.readBytes() } }
            1 -> BitmapDrawable(context.resources, data as Bitmap)
            // The duplicate reads the remaining bytes without moving the caller's buffer position.
            2 -> (data as ByteBuffer).let { ByteArray(it.remaining()).also(it.duplicate()::get) }
            3 -> uri!!.takeIf { it.scheme == "content" }?.let { context.contentResolver.openInputStream(it)!!.use { stream -> stream.readBytes() } }
            4 -> data
            5 -> (data as File).readBytes()
            else -> uri!!.takeIf { it.scheme == "android.resource" }?.let { context.getDrawable(it.lastPathSegment!!.toInt()) }
        }
    }
}

class NetworkFetcherFactory(
    private val lazyRequestService: Lazy<*>,
    private val lazyDiskCache: Lazy<*>,
    private val respectCacheHeaders: Boolean,
) : FetcherFactory {
    override suspend fun fetch(data: Any, request: ImageRequest, online: Boolean): Any? {
        val url = (data as Uri).takeIf { it.scheme == "http" || it.scheme == "https" }?.toString() ?: return null
        // Each URL gets its own file, named by the SHA-256 hex of the URL.
        val file = (lazyDiskCache.value as File?)?.resolve(url.encodeUtf8().sha256().hex())
        // A cached file is read before the online check, so cached images load offline.
        if (file != null && file.exists()) return file.readBytes()
        check(online) { "Offline" }
        (lazyRequestService.value as Call.Factory).newCall(Request.Builder().url(url).build()).execute().use {
            check(it.isSuccessful) { "HTTP ${it.code}" }
            val bytes = it.body!!.bytes()
            if (file != null && !(respectCacheHeaders && it.cacheControl.noStore)) file.apply { parentFile!!.mkdirs() }.writeBytes(bytes)
            return bytes
        }
    }
}
