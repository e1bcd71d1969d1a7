package nl.jalnevia.app.data.db

/** Soort [MessageEntity]. */
enum class MessageKind { TEXT, FILE, CALL }
