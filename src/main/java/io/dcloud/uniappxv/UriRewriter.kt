package io.dcloud.uniappxv

import android.net.Uri
import io.dcloud.uts.UTSAndroid
import java.io.File

/** Turns a resource path without a scheme into a file URI; relative paths are under the app's files folder. */
internal class UriRewriter(val runtime: AppRuntime) {
    /**
     * A URI without a scheme must have a path; a null path throws here.
     */
    fun rewrite(uri: Uri): Uri = if (uri.scheme != null) uri else Uri.fromFile(File(UTSAndroid.convert2AbsFullPath(uri.path!!)))
}
