/*
 * Checked exception for failed reflective lookups or access, so callers must catch or declare it.
 */
package com.valsafen.android.internal.util.reflection;

/**
 * A reflective lookup or access that failed; the cause is kept when there is one.
 */
public class ReflectionException extends Exception {

    public ReflectionException(String message) {
        super(message);
    }

    public ReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
