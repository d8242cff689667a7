// Stand-in for the runtime's page (io.dcloud.uniappxv.runtime.UniPage): the engine renders it; here it
// keeps its id, route, parameters and an element tree to query.
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.Map

open class UniPage(
    val pageId: Int,
    val route: String,
    val params: Map<String, Any?>,
    val isDialog: Boolean = false,
    val parentPage: UniPage? = null
) {
    val body: UniElement = UniViewElementImpl()

    fun querySelector(selector: String): UniElement? = body.querySelector(selector)
}
