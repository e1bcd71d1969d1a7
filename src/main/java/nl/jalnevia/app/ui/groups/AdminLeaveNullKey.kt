package nl.jalnevia.app.ui.groups

/** Default item key: none. */
object AdminLeaveNullKey : (Any?) -> Any? {
    /**
     * A null key leaves Compose to key items by their position.
     */
    override fun invoke(item: Any?): Any? = null
}
