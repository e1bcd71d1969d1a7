package nl.jalnevia.app.data

/** Kind of user secret: a PIN or a password. */
enum class SecretType {
    /**
     * Declaration order fixes the ordinals: PIN is 0 and PASSWORD is 1.
     */
    PIN,
    PASSWORD;

}
