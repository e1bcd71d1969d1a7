/*
 * Passes a group's picture bytes, which may be null, to the controller's groups.
 */
package nl.jalnevia.app

suspend fun AppController.setGroupPicture(groupId: String, picture: ByteArray?) {
    groups.setPicture(groupId, picture)
}
