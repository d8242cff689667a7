/*
 * Holds the remote IP, remote port and local listen port; the ports are converted with toInt when
 * telemetry starts.
 */
package uts.sdk.modules.aeropathControllerTelemetry

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NativeTelemetryConfig(
    @JsonNotNull
    open var remoteIp: String,
    @JsonNotNull
    open var remotePort: Number,
    @JsonNotNull
    open var localPort: Number,
) : UTSObject()
