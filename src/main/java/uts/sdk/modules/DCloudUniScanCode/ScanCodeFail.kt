/*
 * Empty type declared as the argument of a scan's fail callback.
 */
package uts.sdk.modules.DCloudUniScanCode

import io.dcloud.uts.UTSObject

open class ScanCodeFail : UTSObject()
