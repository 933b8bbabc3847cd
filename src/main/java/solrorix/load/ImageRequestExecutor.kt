/*
 * Runs image requests for React Native image views. Construction builds a component registry of
 * mappers, keyers, fetchers and a bitmap decoder, and an interceptor list that ends with
 * LoadInterceptor. Each enqueued request runs in a coroutine on the main dispatcher: it merges the
 * loader defaults, waits for the request's lifecycle to start, shows the placeholder, then runs
 * the interceptor chain on the request's interceptor dispatcher. The result is reported by sending
 * an onSuccess or onError event to JavaScript and setting a drawable on the target's views; thrown
 * errors, except cancellation, become error results through the shared RequestTracker.
 */
package solrorix.load

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import cache.MemoryCache
import coil.request.BaseRequestDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import components.ComponentRegistry
import decoding.BitmapDecoderFactory
import fetching.BuiltInFetcherFactory
import fetching.NetworkFetcherFactory
import intercepting.Interceptor
import intercepting.InterceptorChain
import intercepting.LoadInterceptor
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import keying.FileKeyer
import keying.UriKeyer
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lifecycles.awaitStarted
import mapping.BuiltInMapper
import okhttp3.HttpUrl
import request.ErrorResult
import request.ImageLoader
import request.ImageRequest
import request.ImageRequestBuilder
import request.ImageResult
import request.NullRequestDataException
import request.RequestHandle
import request.SuccessResult
import service.RequestTracker
import targets.ReactTarget
import util.ImageOptions
import util.MemoryCallbacks
import util.getDrawableCompat

/**
 * The lazy memory cache is only read inside execute, and the lazy disk cache and request service
 * are handed unopened to NetworkFetcherFactory, so constructing the executor does not create them.
 */
public class ImageRequestExecutor(
    context: Context,
    public val imageLoader: ImageLoader,
    public val lazyMemoryCache: Lazy<MemoryCache?>,
    public val lazyDiskCache: Lazy<*>,
    lazyRequestService: Lazy<*>,
    registry: RegistryBuilder,
    options: ImageOptions,
) {

    private val isShutdown = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed request from cancelling the others, and the empty exception
     * handler absorbs any exception that escapes a launched request.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, _ -> }
    )
    /**
     * Shared by LoadInterceptor and by execute's catch block, which turns thrown errors into
     * ErrorResult values.
     */
    private val requestTracker: RequestTracker
    /**
     * Holds copies of the builder's lists, so later changes to the builder do not reach it.
     */
    internal val componentRegistry: RegistryBuilder
    /**
     * Every chain built in execute starts at index 0 of this list.
     */
    private val interceptors: List<Interceptor>

    init {
        val componentCallbacks = MemoryCallbacks(this, context, options.networkObserverEnabled)
        requestTracker = RequestTracker(this, componentCallbacks)

        // Build the component registry.
        val componentRegBuilder = ComponentRegistry(registry)
        // Mappers are registered against the input class they accept, and Uri gets two entries.
        componentRegBuilder.addMapper(BuiltInMapper(2), HttpUrl::class.java)
        componentRegBuilder.addMapper(BuiltInMapper(5), String::class.java)
        componentRegBuilder.addMapper(BuiltInMapper(1), Uri::class.java)
        componentRegBuilder.addMapper(BuiltInMapper(4), Uri::class.java)
        componentRegBuilder.addMapper(BuiltInMapper(3), Int::class.javaObjectType)
        componentRegBuilder.addMapper(BuiltInMapper(0), ByteArray::class.java)
        componentRegBuilder.keyers.add(Pair(UriKeyer(), Uri::class.java))
        // Whether file cache keys include the last-modified time depends on the option passed to
        // FileKeyer.
        componentRegBuilder.keyers.add(Pair(FileKeyer(options.addLastModifiedToFileCacheKey), File::class.java))
        // The network fetcher receives the lazy disk cache and request service still unopened, and
        // whether it respects cache headers is set by the option passed here.
        componentRegBuilder.addFetcherFactory(
            NetworkFetcherFactory(lazyRequestService, lazyDiskCache, options.respectCacheHeaders),
            Uri::class.java
        )
        componentRegBuilder.addFetcherFactory(BuiltInFetcherFactory(5), File::class.java)
        componentRegBuilder.addFetcherFactory(BuiltInFetcherFactory(0), Uri::class.java)
        componentRegBuilder.addFetcherFactory(BuiltInFetcherFactory(3), Uri::class.java)
        componentRegBuilder.addFetcherFactory(BuiltInFetcherFactory(6), Uri::class.java)
        componentRegBuilder.addFetcherFactory(BuiltInFetcherFactory(4), Drawable::class.java)
        componentRegBuilder.addFetcherFactory(BuiltInFetcherFactory(1), Bitmap::class.java)
        componentRegBuilder.addFetcherFactory(BuiltInFetcherFactory(2), ByteBuffer::class.java)
        // Decoding parallelism and EXIF orientation handling come from the options.
        componentRegBuilder.decoderFactories.add(
            BitmapDecoderFactory(options.bitmapFactoryMaxParallelism, options.bitmapFactoryExifOrientationPolicy)
        )

        val registeredInterceptors = componentRegBuilder.interceptors.toList()
        componentRegistry = RegistryBuilder(
            registeredInterceptors,
            componentRegBuilder.mappers.toList(),
            componentRegBuilder.keyers.toList(),
            componentRegBuilder.fetcherFactories.toList(),
            componentRegBuilder.decoderFactories.toList(),
        )
        // The load interceptor always runs last.
        interceptors = registeredInterceptors + LoadInterceptor(this, requestTracker)

        // This happens only after every field is assigned, so the platform cannot deliver
        // callbacks before the executor held by MemoryCallbacks is fully built.
        context.registerComponentCallbacks(componentCallbacks)
    }

    /**
     * Returns at once, and the request runs in the executor's scope. Because that scope uses
     * Dispatchers.Main.immediate, a call made on the main thread starts the request without
     * waiting for a dispatch.
     */
    public fun enqueue(request: ImageRequest): RequestHandle {
        scope.launch {
            execute(this@ImageRequestExecutor, request)
        }
        // The handle is built from a fixed argument and does not refer to the launched coroutine.
        return RequestHandle(1)
    }

    companion object {

        /**
         * The onSuccess event is sent before the drawable is set, with the intrinsic height and
         * width as strings.
         */
        private fun sendSuccess(result: SuccessResult, target: ReactTarget?, eventListener: EventListener) {
            if (target != null) {
                val params = Arguments.createMap()
                params.putString("source", target.source)
                params.putString("height", result.drawable.intrinsicHeight.toString())
                params.putString("width", result.drawable.intrinsicWidth.toString())

                val view = target.successView
                // The view's context must be a ReactContext for this cast to succeed.
                val reactContext = view.context as ReactContext
                reactContext
                    .getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent(
                    view.id, "onSuccess", params)

                val options = target.options
                // A colorMatrix option takes precedence over saturation.
                if(options.hasKey("colorMatrix")) {
                    result.drawable.mutate().let {
                        val colorArray = options.getArray("colorMatrix")

                        // Only a 4x5 matrix is applied.
                        if (colorArray == null || colorArray.size() != 4)
                            // A return inside this inline let exits sendSuccess entirely, so a
                            // badly shaped matrix leaves the view's drawable unchanged.
                            return
                        for (i in 0 until colorArray.size()) {
                            val row = colorArray.getArray(i) ?: return
                            if (row.size() != 5)
                                return
                        }

                        // ColorMatrix expects 20 floats in row-major order. For example, row 2,
                        // column 3 is stored at index 2 * 5 + 3 = 13.
                        val floatMatrix = FloatArray(5 * 4)
                        for (i in 0..3) {
                            val row = colorArray.getArray(i)
                            row?.let {
                                for(j in 0..4) {
                                    floatMatrix[i * 5 + j] = row.getDouble(j).toFloat()
                                }
                            }
                        }

                        // The drawable was mutated first, so this filter does not spread to other
                        // drawables that share its constant state.
                        it.colorFilter = ColorMatrixColorFilter(
                            ColorMatrix(floatMatrix)
                        )
                        view.setImageDrawable(it)
                    }
                }
                else {
                    val saturation = target.saturation
                    // Zero or negative saturation shows the drawable unfiltered.
                    if (saturation > 0) {
                        result.drawable.mutate().let {
                            val colorMatrix = ColorMatrix()
                            // The target's saturation acts as a desaturation amount. For example,
                            // 0.25 becomes setSaturation(0.75), and 1 becomes 0, which gives
                            // grayscale.
                            colorMatrix.setSaturation((1 - saturation).toFloat())
                            it.colorFilter = ColorMatrixColorFilter(colorMatrix)
                            view.setImageDrawable(it)
                        }
                    }
                    else {
                        view.setImageDrawable(result.drawable)
                    }
                }
            }
        }

        /**
         * The event always carries the same error text, whatever the cause.
         */
        private fun sendError(result: ErrorResult, target: ReactTarget?, eventListener: EventListener) {
            if (target != null) {
                val params = Arguments.createMap()
                params.putString("error", "failed to load image")

                val view = target.errorView
                val reactContext = view.context as ReactContext
                reactContext
                    .getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent(
                    view.id, "onError", params)

                // A drawable carried by the result takes precedence over the target's own
                // errorDrawable.
                view.setImageDrawable(result.drawable ?: target.errorDrawable)
            }
        }

        /**
         * Runs inside a coroutine launched by enqueue. After withContext returns, the result
         * callbacks therefore run back on the main dispatcher.
         */
        private suspend fun execute(executor: ImageRequestExecutor, initialRequest: ImageRequest): ImageResult {
            // Tie the request to the job of the calling coroutine.
            val job = coroutineContext.job
            val lifecycle = initialRequest.lifecycle
            val delegate = BaseRequestDelegate(lifecycle, job)

            // Apply the executor's defaults to the request.
            val builder = ImageRequestBuilder(initialRequest, initialRequest.context)
            // The builder takes the loader as its defaults, and resolvedScale is cleared so that
            // build resolves it again.
            builder.defaults = executor.imageLoader
            builder.resolvedScale = null
            val request = builder.build()
            val eventListener = EventListener.NONE

            try {
                // This is an identity check against the sentinel, so only that exact object counts
                // as null data.
                if (request.data === RequestHandle.NULL_DATA) {
                    throw NullRequestDataException("The request's data is null.")
                }

                delegate.start()
                // Suspends until the request's lifecycle reaches the started state, so no
                // placeholder or fetch work happens while it is stopped.
                awaitStarted(request.lifecycle)

                // Reading the memory cache initialises it; no cached placeholder bitmap is reused.
                executor.lazyMemoryCache.value
                val placeholder = getDrawableCompat(
                    request,
                    request.placeholderDrawable,
                    request.placeholderResId,
                    request.defaults.placeholder
                )
                // With no target or no placeholder view, the placeholder is skipped.
                request.target?.placeholderView?.setImageDrawable(placeholder)

                // The size is resolved on the calling dispatcher, before the switch to the
                // interceptor dispatcher.
                val size = request.sizeResolver.size()
                val result = withContext(request.interceptorDispatcher) {
                    InterceptorChain(
                        request,
                        executor.interceptors,
                        0,
                        request,
                        size,
                        eventListener,
                        false
                    ).proceed(request)
                }
                // The result types are checked separately, so only SuccessResult and ErrorResult
                // update the views.
                when (result) {
                    is SuccessResult -> sendSuccess(result, request.target, eventListener)
                    is ErrorResult -> sendError(result, request.target, eventListener)
                }
                return result
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so that the coroutine actually cancels, instead of
                // being reported to JavaScript as a load error.
                if (throwable is CancellationException) {
                    throw throwable
                }
                // Errors thrown anywhere in the try block, including inside the result callbacks,
                // are reported through sendError.
                val result = executor.requestTracker.errorResult(request, throwable)
                sendError(result, request.target, eventListener)
                return result
            }
            finally {
                // Runs on success, error and cancellation alike, so the delegate started above is
                // always finished.
                delegate.finish()
            }
        }
    }
}
