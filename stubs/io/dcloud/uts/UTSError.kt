// Replacement for the script runtime's Error (io.dcloud.uts.UTSError).
package io.dcloud.uts

open class UTSError(message: String) : Exception(message)
