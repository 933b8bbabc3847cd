/*
 * Reports connectivity from MemoryCallbacks and builds error results whose drawable is only the
 * request's own errorDrawable, or null.
 */
package service

import request.ErrorResult
import request.ImageRequest
import solrorix.load.ImageRequestExecutor
import util.MemoryCallbacks
import util.getDrawableCompat

class RequestTracker(executor: ImageRequestExecutor, private val callbacks: MemoryCallbacks) {
    val isOnline get() = callbacks.isOnline

    fun errorResult(request: ImageRequest, throwable: Throwable) =
        ErrorResult(getDrawableCompat(request, request.errorDrawable, 0, null), throwable)
}
