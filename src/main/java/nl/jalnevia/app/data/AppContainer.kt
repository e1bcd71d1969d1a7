/*
 * Builds the app's shared objects in one place: load first gets the identity through
 * IdentityRepository, then opens the database via DatabaseHolder and hands its DAOs to the
 * repositories, all exposed as read-only properties.
 */
package nl.jalnevia.app.data

import android.content.Context
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.data.db.JalneViaDatabase
import nl.jalnevia.app.data.db.GroupDao

/**
 * Hand-rolled dependency container.
 */
class AppContainer(
    val identityManager: IdentityManager,
    val identityRepository: IdentityRepository,
    val contactRepository: ContactRepository,
    val messageRepository: MessageRepository,
    val pendingOutgoingRepository: PendingOutgoingRepository,
    val groupDao: GroupDao,
) {
    companion object {
        /** Loads or creates the identity, then opens the DB. */
        suspend fun load(context: Context): AppContainer {
            val identityRepo = IdentityRepository(context)
            // The identity is loaded or created before the database is opened, so that order holds
            // on every call.
            val identity = identityRepo.loadOrCreate()
            val db: JalneViaDatabase = DatabaseHolder.get(context)
            // ContactRepository receives the whole database, while each other repository gets a
            // single DAO.
            return AppContainer(
                identityManager = identity,
                identityRepository = identityRepo,
                contactRepository = ContactRepository(db),
                messageRepository = MessageRepository(db.messageDao()),
                pendingOutgoingRepository = PendingOutgoingRepository(db.pendingOutgoingDao()),
                groupDao = db.groupDao(),
            )
        }
    }
}
