/*
 * Names the six phases a call can be in.
 */
package nl.jalnevia.app.call

enum class CallPhase { CALLING, RINGING, INCOMING, CONNECTING, ACTIVE, ENDED }
