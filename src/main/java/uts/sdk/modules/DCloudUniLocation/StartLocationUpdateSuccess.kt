/*
 * Empty result type that success receives when location updates start.
 */
package uts.sdk.modules.DCloudUniLocation

import io.dcloud.uts.UTSObject

open class StartLocationUpdateSuccess: UTSObject()
