/*
 * Rewrites request data into what fetchers read: byte arrays become buffers, and strings become
 * URIs, with a leading slash giving a file URI. Resource ids and named resource URIs become
 * numeric android.resource URIs, and non-asset file URIs become Files.
 */
package mapping

import android.content.Context
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer

// null: the data stays as it is.
class BuiltInMapper(private val kind: Int) {
    fun map(data: Any, context: Context): Any? = when (kind) {
        0 -> ByteBuffer.wrap(data as ByteArray)
        1 -> (data as Uri).takeIf { it.scheme == "file" && it.pathSegments.firstOrNull() != "android_asset" }?.let { File(it.path!!) }
        2 -> Uri.parse(data.toString())
        3 -> Uri.parse("android.resource://${context.packageName}/$data")
        4 -> (data as Uri).takeIf { it.scheme == "android.resource" && it.pathSegments.size == 2 }?.let {
            // Resolves the named resource, such as drawable/ic_delete in package android, to its
            // numeric id.
            val id = context.resources.getIdentifier(it.pathSegments[1], it.pathSegments[0], it.authority)
            Uri.parse("android.resource://${it.authority}/$id")
        }
        else -> (data as String).let { if (it.startsWith("/")) Uri.fromFile(File(it)) else Uri.parse(it) }
    }
}
