/*
 * Declares one public function that takes no arguments and does nothing.
 */
package app.placeholder

/**
 * Callers compiled with an API version below 1.6 cannot see noOp.
 */
@SinceKotlin("1.6")
public fun noOp() {
}
