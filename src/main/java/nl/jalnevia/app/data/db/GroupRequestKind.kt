package nl.jalnevia.app.data.db

/** The kind of pending group request (see [GroupRequestEntity]). */
enum class GroupRequestKind { JOIN_REQUEST, INVITE, INVITED }
