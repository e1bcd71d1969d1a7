/*
 * A third zero-argument callback object whose invoke does nothing but return Unit.
 */
package nl.jalnevia.app

private object NoOpAction3 : () -> Unit { override operator fun invoke() = Unit }
