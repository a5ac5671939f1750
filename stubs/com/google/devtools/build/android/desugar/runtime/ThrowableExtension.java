// Stands in for the desugar runtime's ThrowableExtension (com.google.devtools.build.android.desugar.runtime), which the
// Android build tools add to desugared code and no registry serves as a package: printing a stack trace with its
// suppressed exceptions, which Throwable.printStackTrace does on this Java.
package com.google.devtools.build.android.desugar.runtime;

import java.io.PrintWriter;

public final class ThrowableExtension {
    public static void printStackTrace(Throwable throwable, PrintWriter writer) {
        throwable.printStackTrace(writer);
    }
}
