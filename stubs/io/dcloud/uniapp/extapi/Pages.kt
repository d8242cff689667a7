// Replacement for the app API's getCurrentPages(): the running app's pages, top page last.
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.UTSArray

fun getCurrentPages(): UTSArray<UniPage> {
    val app = UniApp.current ?: return UTSArray()
    val pages = UTSArray(app.allPages.filter { !it.isDialog })
    app.topPage?.takeIf { pages.remove(it) }?.let { pages.add(it) }
    return pages
}
