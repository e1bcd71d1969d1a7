package nl.jalnevia.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/** The app's encrypted Room database; the schema itself lives in [JalneViaDatabase_Impl]. */
@Database(
    entities = [
        ContactEntity::class, MessageEntity::class, PendingOutgoingEntity::class, GroupEntity::class,
        GroupEventEntity::class, GroupMessageEntity::class, GroupReceiptEntity::class, GroupMemberEntity::class,
        GroupRequestEntity::class, LinkOutboxEntity::class, LinkBaselineEntity::class,
    ],
    version = 23,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class JalneViaDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao
    abstract fun pendingOutgoingDao(): PendingOutgoingDao
    abstract fun groupDao(): GroupDao
    abstract fun linkDao(): LinkDao

    companion object {
        private const val NAME = "jalnevia.db"

        /** Opens the database file with SQLCipher, keyed by [passphrase]. Blocking. */
        fun build(context: Context, passphrase: ByteArray): JalneViaDatabase =
            Room.databaseBuilder(context, JalneViaDatabase::class.java, NAME)
                .openHelperFactory(SupportOpenHelperFactory(passphrase))
                .build()
    }
}
