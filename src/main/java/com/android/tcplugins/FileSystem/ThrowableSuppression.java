/*
 * Attaches one exception as suppressed to another through reflection, and silently does nothing if
 * that call cannot be found or invoked.
 */
package com.android.tcplugins.FileSystem;

import java.lang.reflect.Method;

public final class ThrowableSuppression {
    public static void addSuppressed(Throwable primary, Throwable t) {
        try {
            Method m = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
            m.invoke(primary, t);
        } catch (Exception e) {
            // Cannot add...
        }
    }
}
