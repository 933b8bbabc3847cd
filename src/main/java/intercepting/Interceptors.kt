/*
 * Runs a request through a chain of interceptors. LoadInterceptor maps the data, looks up the
 * memory cache, fetches and decodes, then caches the bitmap. Every mapper whose type matches
 * rewrites the data in turn, while keyers and fetchers use only the first match.
 */
package intercepting

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Size
import request.ImageRequest
import request.ImageResult
import request.SuccessResult
import service.RequestTracker
import solrorix.load.EventListener
import solrorix.load.ImageRequestExecutor

interface Interceptor {
    suspend fun intercept(chain: InterceptorChain): ImageResult
}

data class InterceptorChain(
    val initialRequest: ImageRequest,
    val interceptors: List<Interceptor>,
    val index: Int,
    val request: ImageRequest,
    val size: Size?,
    val eventListener: EventListener,
    val isPlaceholderCached: Boolean,
) {
    /**
     * Calls the interceptor at index with a copy that points one further, so each proceed moves
     * down the list; the list must end with an interceptor that does not proceed.
     */
    suspend fun proceed(request: ImageRequest) = interceptors[index].intercept(copy(index = index + 1, request = request))
}

class LoadInterceptor(private val executor: ImageRequestExecutor, private val requestTracker: RequestTracker) : Interceptor {
    override suspend fun intercept(chain: InterceptorChain): ImageResult {
        val request = chain.request
        val registry = executor.componentRegistry
        val resources = request.context.resources
        var data = request.data!!
        for ((mapper, type) in registry.mappers) if (type.isInstance(data)) data = mapper.map(data, request.context) ?: data
        // The size is appended to the key, so one source at 50x50 and at its own size (null) keeps
        // two separate entries.
        val key = registry.keyers.firstOrNull { it.second.isInstance(data) }?.first?.key(data)?.let { "$it ${chain.size}" }
        val memoryCache = executor.lazyMemoryCache.value
        key?.let { memoryCache?.get(it) }?.let { return SuccessResult(BitmapDrawable(resources, it)) }
        val online = requestTracker.isOnline
        // A factory that returns null passes to the next one. If none returns a value, the load
        // fails; a returned Drawable skips decoding and the memory cache.
        val fetched = registry.fetcherFactories.firstNotNullOfOrNull { (factory, type) ->
            if (type.isInstance(data)) factory.fetch(data, request, online) else null
        } ?: error("No fetcher for $data")
        if (fetched is Drawable) return SuccessResult(fetched)
        val bitmap = registry.decoderFactories.first().decode(fetched as ByteArray, chain.size, request.scale)
        key?.let { memoryCache?.put(it, bitmap) }
        return SuccessResult(BitmapDrawable(resources, bitmap))
    }
}
