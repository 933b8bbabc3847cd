/*
 * The error and placeholder views default to the success view, so one ImageView shows every state
 * unless others are given.
 */
package targets

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.facebook.react.bridge.ReadableMap

class ReactTarget(
    val source: String,
    val successView: ImageView,
    val options: ReadableMap,
    val saturation: Double = 0.0,
    val errorDrawable: Drawable? = null,
    val errorView: ImageView = successView,
    val placeholderView: ImageView = successView,
)
