/*
 * Names the four status values a file message can carry.
 */
package nl.jalnevia.app.data.db

enum class FileMessageStatus { SENDING, SENT, FAILED, NOT_TRANSFERRED }
