/*
 * Holds what one image load needs: the data, target, lifecycle, placeholder and error drawables,
 * scale and a size resolver, plus loader defaults that supply the interceptor dispatcher.
 */
package request

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Size
import android.widget.ImageView.ScaleType
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import targets.ReactTarget

class ImageLoader(val placeholder: Drawable? = null) {
    val interceptorDispatcher = Dispatchers.IO
}

// null: the image's own size.
fun interface SizeResolver {
    fun size(): Size?
}

data class ImageRequest(
    val context: Context,
    val data: Any?,
    val target: ReactTarget? = null,
    val lifecycle: Lifecycle? = null,
    val placeholderDrawable: Drawable? = null,
    val placeholderResId: Int = 0,
    val errorDrawable: Drawable? = null,
    val scale: ScaleType? = null,
    val sizeResolver: SizeResolver = SizeResolver {
        /**
         * Gives the view's laid-out size, or null before layout, so the image then decodes at its
         * own size.
         */
        target?.successView?.run { if (width > 0 && height > 0) Size(width, height) else null }
    },
    val defaults: ImageLoader = ImageLoader(),
) {
    // Reads through to the defaults, so requests that share a loader share its dispatcher.
    val interceptorDispatcher get() = defaults.interceptorDispatcher
}

class ImageRequestBuilder(private val request: ImageRequest, private val context: Context) {
    var defaults = request.defaults
    var resolvedScale: ScaleType? = null

    /**
     * Null data becomes the NULL_DATA marker. The scale falls back from the request's own to
     * resolvedScale, then to the target view's.
     */
    fun build() = request.copy(
        context = context,
        data = request.data ?: RequestHandle.NULL_DATA,
        defaults = defaults,
        scale = request.scale ?: resolvedScale ?: request.target?.successView?.scaleType,
    )
}

class RequestHandle(id: Int) {
    companion object {
        val NULL_DATA = Any()
    }
}

class NullRequestDataException(message: String) : RuntimeException(message)

sealed interface ImageResult

class SuccessResult(val drawable: Drawable) : ImageResult

class ErrorResult(val drawable: Drawable?, val throwable: Throwable) : ImageResult
