package nl.jalnevia.app.data.db

/**
 * The outcome of a call.
 */
enum class CallOutcome {
    /** A call that was connected and then ended by either side. */
    ANSWERED,

    /** A call offer that arrived but was never answered. */
    MISSED,

    /** The peer declined a call this device offered. */
    DECLINED,

    /** This device offered, but nobody picked up. */
    NO_ANSWER,

    /** The peer was already on another call. */
    BUSY,

    /** The call never reached the peer. */
    UNREACHABLE,

    /** This device gave up calling before the call was answered. */
    CANCELLED,

    /** The peer doesn't support calls. */
    UNSUPPORTED,

    /** Something else went wrong. */
    FAILED,
}
