/*
 * Registers a bridge handler under the module name "uts-openSchema" that routes numbered calls to
 * openSchema or canOpenURL. Each handled call must carry exactly one argument, which is passed on
 * as a String. A wrong argument count or an unknown id raises a UTSError.
 */
package uts.sdk.modules.utsOpenSchema

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            // Method id 0 dispatches to openSchema, method id 1 to canOpenURL.
            UTSBridge.registerUTSMethod("uts-openSchema") { methodId: Number, parameters: Array<Any?> ->
                when {
                    methodId.numberEquals(0) -> {
                        if (parameters.size != 1) {
                            throw UTSError("openSchema parameters length error, got ${parameters.size} parameters")
                        }
                        // A null or non-String argument makes this cast throw, not a UTSError.
                        return@registerUTSMethod openSchema(parameters[0] as String);
                    }
                    methodId.numberEquals(1) -> {
                        if (parameters.size != 1) {
                            throw UTSError("canOpenURL parameters length error, got ${parameters.size} parameters")
                        }
                        return@registerUTSMethod canOpenURL(parameters[0] as String);
                    }
                }
                // Reached only for ids matching neither branch, since each branch returns or
                // throws; the id is printed in base 10.
                throw UTSError("methodId ${methodId.toString(10)} not found in module uts-openSchema");
            }
        }
    }
}
