/*
 * A second zero-argument callback object that ignores the call and returns Unit.
 */
package nl.jalnevia.app

private object NoOpAction2 : () -> Unit { override operator fun invoke() = Unit }
