package nl.jalnevia.app

/** Top-level navigation destinations, each with its route and label. */
internal sealed class TopLevelRoute(val route: String, val label: String, val visibleInNav: Boolean = true) {
    /**
     * All four keep visibleInNav at its default of true, so none is hidden.
     */
    data object Contacts : TopLevelRoute("contacts", "Contacts")
    data object Messages : TopLevelRoute("messages", "Messages")
    data object Groups : TopLevelRoute("groups", "Groups")
    data object Config : TopLevelRoute("config", "Settings")
}
