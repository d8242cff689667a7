/*
 * Empty result type that success receives when location updates stop.
 */
package uts.sdk.modules.DCloudUniLocation

import io.dcloud.uts.UTSObject

open class StopLocationUpdateSuccess: UTSObject()
