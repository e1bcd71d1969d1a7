package nl.jalnevia.app.ui.common

/** What the NFC tap panel shows: NFC switched off, looking for the other phone, or stopped. */
enum class NfcTapPhase { NFC_OFF, SEARCHING, STOPPED }
