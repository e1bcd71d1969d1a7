package nl.jalnevia.app.ui.groups

/**
 * A contact's resolved label for the group sheets: the name to show and, if there is one, the path
 * of their picture.
 */
data class MemberLabel(val name: String, val picturePath: String?)
