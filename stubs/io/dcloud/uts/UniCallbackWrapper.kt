// Replacement for the script runtime's listener handle (io.dcloud.uts.UniCallbackWrapper): what an
// add-listener call returns and a remove call takes back.
package io.dcloud.uts

open class UniCallbackWrapper(val callback: (data: UTSJSONObject) -> Unit)
