/*
 * A single-argument string callback that discards its input and returns Unit.
 */
package nl.jalnevia.app

private object IgnoreStringAction : (String) -> Unit { override operator fun invoke(it: String) = Unit }
