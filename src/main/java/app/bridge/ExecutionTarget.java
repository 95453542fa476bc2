/*
 * Where resolveTarget routes a plugin method: native Java handling or JavaScript.
 */
package app.bridge;

public enum ExecutionTarget {
    NATIVE,
    JS
}
