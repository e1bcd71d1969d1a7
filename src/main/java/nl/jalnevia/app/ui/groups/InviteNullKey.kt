package nl.jalnevia.app.ui.groups

/** Default item key: none. */
object InviteNullKey : (Any?) -> Any? {
    /**
     * Returning null lets Compose fall back to position-based item keys.
     */
    override fun invoke(item: Any?): Any? = null
}
