// Replacement for the app API's error types (io.dcloud.uniapp.UniError / IUniError).
package io.dcloud.uniapp

interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
}

open class UniError : Exception(), IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""

    override val message: String
        get() = errMsg
}
