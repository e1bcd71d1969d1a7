/*
 * A zero-argument callback object that does nothing and returns Unit.
 */
package nl.jalnevia.app

private object NoOpAction : () -> Unit { override operator fun invoke() = Unit }
