package nl.jalnevia.app.crypto

/**
 * A pairing code from a different app version, kept apart from a malformed
 * code so the two can be told apart.
 */
class UnsupportedPairingCodeException :
    IllegalArgumentException("This pairing code is from a different JalneVia version.")
