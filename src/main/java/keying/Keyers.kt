/*
 * Builds memory cache keys. With addLastModified, a file key such as /x/a.png:9000 changes
 * whenever the file's modified time changes.
 */
package keying

import android.net.Uri
import java.io.File

interface Keyer {
    fun key(data: Any): String
}

class UriKeyer : Keyer {
    override fun key(data: Any) = (data as Uri).toString()
}

class FileKeyer(private val addLastModified: Boolean) : Keyer {
    override fun key(data: Any) = (data as File).let { if (addLastModified) "${it.path}:${it.lastModified()}" else it.path }
}
