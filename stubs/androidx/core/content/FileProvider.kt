// Stands in for androidx.core's FileProvider (androidx.core is not served here): the content://
// address under which the provider of that authority serves a file of the app's cache folder.
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

object FileProvider {
    @JvmStatic
    fun getUriForFile(context: Context, authority: String, file: File): Uri {
        val path = file.canonicalFile.relativeTo(context.cacheDir.canonicalFile).invariantSeparatorsPath
        return Uri.Builder().scheme("content").authority(authority).appendPath("cache").appendEncodedPath(path).build()
    }
}
