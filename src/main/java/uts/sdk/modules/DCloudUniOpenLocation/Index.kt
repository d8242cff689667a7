/*
 * Opens a location in another app by building a geo URI from the coordinates, an optional scale
 * and an optional label, then firing an ACTION_VIEW intent. If no activity handles it, fail and
 * complete receive error 1505601, whose message is kept in uniErrors. Otherwise success and
 * complete receive a success result.
 */
package uts.sdk.modules.DCloudUniOpenLocation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import java.math.BigDecimal

val uniErrorSubject = "uni-openLocation"

val uniErrors: Map<Number, String> = Map(
    _uA(
        _uA(1505601, "openLocation:fail no app can open the location")
    )
)

val openLocation = fun(options: OpenLocationOptions) {
    // Map apps read plain decimals, so E notation (-5.0E-4) is written out.
    val plain = { n: Number -> n.toString().let { if ('E' in it) BigDecimal(it).stripTrailingZeros().toPlainString() else it } }
    val point = "${plain(options.latitude)},${plain(options.longitude)}"
    // Name and address are joined with a space when present; with both null the label is empty and
    // no label part is added.
    val label = listOfNotNull(options.name, options.address).joinToString(" ")
    // The scale is truncated toward zero, so 15.7 becomes z=15.
    val zoom = if (options.scale != null) "z=${options.scale!!.toInt()}&" else ""
    // Example: latitude 39.9, longitude 116.4, scale 15, name "A" and address "B" give
    // geo:39.9,116.4?z=15&q=39.9,116.4(A%20B).
    val uri = "geo:$point?${zoom}q=$point" + if (label.isEmpty()) "" else "(${Uri.encode(label)})"
    try {
        UTSAndroid.getUniActivity()!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (e: ActivityNotFoundException) {
        val err = OpenLocationFailImpl(1505601)
        options.fail?.invoke(err)
        options.complete?.invoke(err)
        return
    }
    val res = OpenLocationSuccessImpl()
    options.success?.invoke(res)
    options.complete?.invoke(res)
}
