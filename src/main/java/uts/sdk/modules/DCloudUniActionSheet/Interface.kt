/*
 * Declares the argument and result types of showActionSheet. Options carry the item labels,
 * optional text and colours, and success, fail and complete callbacks. Success is a tap index with
 * an ok message. Failure is a UniError whose subject, message and code describe a cancel by
 * default.
 */
package uts.sdk.modules.DCloudUniActionSheet

import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class Popover(open var top: Number, open var left: Number, open var width: Number, open var height: Number) : UTSObject()

/**
 * complete gets whichever result success or fail received, so it is typed Any.
 */
open class ShowActionSheetOptions(
    open var title: String? = null,
    open var alertText: String? = null,
    open var itemList: UTSArray<String>,
    open var itemColor: String? = null,
    open var popover: Popover? = null,
    open var titleColor: String? = null,
    open var cancelText: String? = null,
    open var cancelColor: String? = null,
    open var backgroundColor: String? = null,
    open var success: ((result: ShowActionSheetSuccess) -> Unit)? = null,
    open var fail: ((result: ShowActionSheetFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null
) : UTSObject()

interface ShowActionSheetSuccess {
    var tapIndex: Number
    var errMsg: String
}

/**
 * tapIndex is the position in itemList that the dialog reports, counted from 0.
 */
open class ShowActionSheetSuccessImpl(override var tapIndex: Number, override var errMsg: String = "showActionSheet:ok") : ShowActionSheetSuccess

interface ShowActionSheetFail : IUniError {
    override var errCode: Number
}

/**
 * Index builds this with no arguments, so every dismissal without a tap carries code 1 and the
 * cancel message.
 */
open class ShowActionSheetFailImpl(errMsg: String = "showActionSheet:fail cancel", errCode: Number = 1) : UniError(), ShowActionSheetFail {
    init {
        // The subject is fixed for every failure of this type, and only the message and code can
        // vary.
        this.errSubject = "uni-showActionSheet"
        this.errMsg = errMsg
        this.errCode = errCode
    }
}
