// Replacement for the script runtime's callback (io.dcloud.uts.UTSCallback): wraps a script function and
// caches the Kotlin wrapper a module builds for it in fnJS.
package io.dcloud.uts;

import kotlin.jvm.functions.Function1;

public class UTSCallback {
    private final Function1<Object[], Object> function;
    private Object fnJS;

    public UTSCallback(Function1<Object[], Object> function) {
        this.function = function;
    }

    public Object getFnJS() {
        return fnJS;
    }

    public void setFnJS(Object fnJS) {
        this.fnJS = fnJS;
    }

    public Object invoke(Object... args) {
        return function.invoke(args);
    }
}
