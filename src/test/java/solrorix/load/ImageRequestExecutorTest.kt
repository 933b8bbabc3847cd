/*
 * Drives ImageRequestExecutor end to end under Robolectric. The ReactContext's emitter records
 * each event name and its params, so tests check what JavaScript would receive. show clears the
 * events, enqueues the request and polls the main looper; load formats the events for one shared
 * view. A local HttpServer counts requests under /a, and each test gets a fresh instance with its
 * own counter.
 */
package solrorix.load

import android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
import android.graphics.*
import android.graphics.drawable.*
import android.media.ExifInterface
import android.net.*
import android.os.Looper
import android.widget.ImageView
import androidx.lifecycle.*
import androidx.lifecycle.Lifecycle.Event.*
import cache.MemoryCache
import com.facebook.react.bridge.*
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.sun.net.httpserver.HttpServer
import decoding.ExifOrientationPolicy.IGNORE
import intercepting.*
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import request.*
import targets.ReactTarget
import util.ImageOptions

/** The example: shows each of -Dsources=a,b in a view; prints what reached JS. */
@RunWith(RobolectricTestRunner::class)
open class Example {
    val app = RuntimeEnvironment.getApplication()
    val events = mutableListOf<Pair<String, WritableMap?>>()
    val context = ReactContext(app, RCTEventEmitter { _, name, params -> events += name to params })

    /**
     * The memory cache holds 1 shl 24 = 16,777,216 bytes of bitmaps, and the disk cache is the
     * app's cache directory.
     */
    fun executor(options: ImageOptions = ImageOptions(), registry: RegistryBuilder = RegistryBuilder(), loader: ImageLoader = ImageLoader()) =
        ImageRequestExecutor(context, loader, lazyOf(MemoryCache(1 shl 24)), lazyOf(app.cacheDir), lazyOf(OkHttpClient()), registry, options)

    /**
     * Each empty round idles the main looper and sleeps 9 ms, so there are at most about 2.7 s of
     * sleep; once an event arrives, the remaining rounds do nothing.
     */
    fun await() = repeat(300) { if (events.isEmpty()) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(9) } }

    fun show(request: ImageRequest, executor: ImageRequestExecutor = executor()) {
        events.clear()
        executor.enqueue(request)
        await()
    }

    @Test
    fun example() = System.getProperty("sources", "").split(",").filter(String::isNotEmpty).forEach {
        val view = ImageView(context)
        show(ImageRequest(context, it, ReactTarget(it, view, ReadableMap())))
        println("$events ${view.drawable?.run { "${intrinsicWidth}x$intrinsicHeight" }}")
    }
}

class ImageRequestExecutorTest : Example() {
    val error = "onError failed to load image"
    val drawable = ColorDrawable()
    val file = image(40, 20)
    val view = ImageView(context)
    val placeholderView = ImageView(context)
    var requests = 0

    fun image(width: Int, height: Int, format: String = "png") =
        File.createTempFile("image", format).apply { ImageIO.write(BufferedImage(width, height, 1), format, this) }

    fun load(data: Any?, executor: ImageRequestExecutor = executor(), options: ReadableMap = ReadableMap(), saturation: Double = 0.0, change: (ImageRequest) -> ImageRequest = { it }): String {
        show(change(ImageRequest(context, data, ReactTarget("", view, options, saturation, drawable, placeholderView = placeholderView))), executor)
        // Each event reads as, for example, onSuccess 40x20 from its width and height, or else as
        // its error text; several events join with commas.
        return events.joinToString { (name, params) -> "$name " + (params!!["width"]?.let { "${it}x${params["height"]}" } ?: params["error"]) }
    }

    val base by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            val bytes = image(30, 10).readBytes()
            // This context also serves /a/no-store, which adds a no-store header. Paths outside
            // /a, such as /missing, get HttpServer's 404.
            createContext("/a") {
                requests++
                if (it.requestURI.path == "/a/no-store") it.responseHeaders.add("Cache-Control", "no-store")
                it.sendResponseHeaders(200, bytes.size.toLong())
                it.responseBody.write(bytes)
                it.close()
            }
            start()
        }.let { "http://127.0.0.1:${it.address.port}" }
    }

    @Test
    fun showsLocalAndInMemorySources() {
        val bytes = file.readBytes()
        val content = Uri.parse("content://images/1")
        shadowOf(app.contentResolver).registerInputStream(content, bytes.inputStream())
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val sources = listOf(file.path, Uri.fromFile(file), file, content, bitmap, BitmapDrawable(app.resources, bitmap), bytes, ByteBuffer.wrap(bytes))
        // All eight forms of the same 40x20 PNG, from path string to ByteBuffer, must decode at
        // full size, since the view is not laid out.
        assertEquals(sources.map { "onSuccess 40x20" }, sources.map(::load))
        val resources = listOf(android.R.drawable.ic_delete, "android.resource://android/drawable/ic_delete", "file:///android_asset/images/android-logo-mask.png")
        resources.forEach { assertTrue(load(it).startsWith("onSuccess")) }
    }

    @Test
    fun showsNetworkImagesThroughTheDiskCache() {
        load("$base/a")
        // The HttpUrl maps to the same URL string, so the disk cache answers without a request.
        // The two no-store loads both reach the server, which makes 3 requests.
        assertEquals("onSuccess 30x10", load("$base/a".toHttpUrl()))
        load("$base/a/no-store")
        load("$base/a/no-store")
        assertEquals(3, requests)
        assertEquals(error, load("$base/missing"))
    }

    @Test
    fun sendsNoRequestWithoutNetwork() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        // With the observer on and no active network, the fetch stops at the offline check before
        // any call is made.
        assertEquals(error, load("$base/a", executor(ImageOptions(networkObserverEnabled = true))))
        assertEquals(0, requests)
    }

    @Test
    fun reportsFailuresWithTheErrorDrawable() {
        val requestError = ColorDrawable()
        // /none becomes a File that cannot be read; the request's errorDrawable is expected to win
        // over the target's.
        assertEquals(error, load("/none") { it.copy(errorDrawable = requestError) })
        assertSame(requestError, view.drawable)
        // Null data, an unhandled ftp URI and nine bytes that are not an image each fail and show
        // the target's errorDrawable.
        for (data in listOf(null, "ftp://host/a", ByteArray(9))) {
            assertEquals(error, load(data))
            assertSame(drawable, view.drawable)
        }
    }

    @Test
    fun showsThePlaceholder() {
        load(file) { it.copy(placeholderDrawable = drawable) }
        assertSame(drawable, placeholderView.drawable)
        load(file, executor(loader = ImageLoader(drawable)))
        assertSame(drawable, placeholderView.drawable)
    }

    @Test
    fun appliesTheColorMatrixOrSaturation() {
        // Four rows of five give the 20 entries of a ColorMatrix; index 19 is the last row's
        // offset, 0.5.
        val row = ReadableArray(1, 0, 0, 0, 0.5)
        fun filter() = ColorMatrix().also { (view.drawable.colorFilter as ColorMatrixColorFilter).getColorMatrix(it) }
        load(file, options = ReadableMap().apply { put("colorMatrix", ReadableArray(row, row, row, row)) })
        assertEquals(0.5f, filter().array[19])
        load(file, saturation = 0.75)
        // Saturation 0.75 is expected to equal setSaturation(0.25), that is, 1 minus the value.
        assertEquals(ColorMatrix().apply { setSaturation(0.25f) }, filter())
    }

    @Test
    fun servesRepeatedKeysFromMemoryAndTrims() {
        val executor = executor()
        val modified = file.lastModified()
        load(file, executor)
        // The file's content changes but its modified time is restored, so the key stays the same
        // and memory still gives 40x20.
        ImageIO.write(BufferedImage(10, 10, 1), "png", file)
        file.setLastModified(modified)
        assertEquals("onSuccess 40x20", load(file, executor))
        file.setLastModified(modified + 9000)
        assertEquals("onSuccess 10x10", load(file, executor))
        // This is expected to empty the memory cache, since MemoryCallbacks evicts everything on
        // any trim level.
        app.onTrimMemory(TRIM_MEMORY_COMPLETE)
        assertEquals(0, executor.lazyMemoryCache.value!!.size())
    }

    @Test
    fun followsTheLifecycle() {
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry.createUnsafe(this)
        }
        // The lifecycle starts INITIALIZED, so nothing is reported until ON_START.
        assertEquals("", load(file) { it.copy(lifecycle = owner.lifecycle) })
        owner.lifecycle.handleLifecycleEvent(ON_START)
        await()
        assertEquals("onSuccess", events.single().first)
        owner.lifecycle.handleLifecycleEvent(ON_STOP)
        // After ON_STOP this load waits; ON_DESTROY then cancels it, so no event arrives.
        load(file) { it.copy(lifecycle = owner.lifecycle) }
        owner.lifecycle.handleLifecycleEvent(ON_DESTROY)
        await()
        assertTrue(events.isEmpty())
    }

    @Test
    fun decodesToTheSizeAndByExif() {
        val jpeg = image(40, 20, "jpg")
        // EXIF orientation 6 means a 90-degree turn, so the 40x20 image shows as 20x40; IGNORE
        // keeps it at 40x20.
        ExifInterface(jpeg.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        assertEquals("onSuccess 20x40", load(jpeg))
        assertEquals("onSuccess 40x20", load(jpeg, executor(ImageOptions(bitmapFactoryExifOrientationPolicy = IGNORE))))
        view.layout(0, 0, 50, 50)
        // With a 50x50 view, 400x200 gives ratios 8 and 4. The larger, 8, yields 50x25, and
        // CENTER_CROP's smaller, 4, yields 100x50.
        assertEquals("onSuccess 50x25", load(image(400, 200)))
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        assertEquals("onSuccess 100x50", load(image(400, 200)))
    }

    @Test
    fun runsTheCallersInterceptorsFirst() {
        val passesOn = object : Interceptor {
            // Replaces the data with the test file, so /none, which on its own fails, still loads
            // at 40x20.
            override suspend fun intercept(chain: InterceptorChain) = chain.proceed(chain.request.copy(data = file))
        }
        assertEquals("onSuccess 40x20", load("/none", executor(registry = RegistryBuilder(listOf(passesOn)))))
    }
}
