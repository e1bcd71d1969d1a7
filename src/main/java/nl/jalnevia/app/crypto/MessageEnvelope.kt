package nl.jalnevia.app.crypto

/** True for the link-session payloads. */
fun MessageEnvelope.isLink(): Boolean =
    this is MessageEnvelope.LinkHello || this is MessageEnvelope.LinkOwner ||
        this is MessageEnvelope.LinkWelcome || this is MessageEnvelope.LinkUpdate ||
        this is MessageEnvelope.LinkUpdateAck || this is MessageEnvelope.LinkAction ||
        this is MessageEnvelope.LinkActionAck || this == MessageEnvelope.LinkCatchUp ||
        this is MessageEnvelope.LinkFileRequest || this is MessageEnvelope.LinkFileGone ||
        this == MessageEnvelope.LinkUnlinked
