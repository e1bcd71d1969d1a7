package nl.jalnevia.app.crypto

/** Push-registratie van een peer. */
data class PushRegistration(val endpoint: String, val pubKey: String, val auth: String)
