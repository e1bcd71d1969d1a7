package nl.jalnevia.app.data.db

/** Instroommodus van een groep. */
enum class GroupJoinMode { OPEN, APPROVAL, PRIVATE }
