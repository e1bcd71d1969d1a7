/*
 * Room type converters that store each enum column as its constant name and turn it back with
 * valueOf on read. Three pairs take nullable values and keep null as null.
 */
package nl.jalnevia.app.data.db

import androidx.room.TypeConverter

/** Stores enums as their stable names so they survive reordering. */
class Converters {
    @TypeConverter fun fromPendingOutgoingKind(kind: PendingOutgoingKind): String = kind.name
    /**
     * valueOf throws IllegalArgumentException when the stored text matches no current constant, so
     * renaming a constant leaves older rows unreadable.
     */
    @TypeConverter fun toPendingOutgoingKind(value: String): PendingOutgoingKind = PendingOutgoingKind.valueOf(value)
    @TypeConverter fun fromMessageKind(kind: MessageKind): String = kind.name
    @TypeConverter fun toMessageKind(value: String): MessageKind = MessageKind.valueOf(value)
    @TypeConverter fun fromFileMessageStatus(status: FileMessageStatus?): String? = status?.name
    /**
     * A null column skips valueOf and comes back as null.
     */
    @TypeConverter fun toFileMessageStatus(value: String?): FileMessageStatus? = value?.let(FileMessageStatus::valueOf)
    @TypeConverter fun fromCallOutcome(outcome: CallOutcome?): String? = outcome?.name
    @TypeConverter fun toCallOutcome(value: String?): CallOutcome? = value?.let(CallOutcome::valueOf)
    @TypeConverter fun fromGroupStatus(status: GroupStatus): String = status.name
    /**
     * Like every other pair, reading a GroupStatus name needs an exact, case-sensitive match.
     */
    @TypeConverter fun toGroupStatus(value: String): GroupStatus =
        GroupStatus.valueOf(value)
    @TypeConverter fun fromGroupJoinMode(mode: GroupJoinMode): String = mode.name
    @TypeConverter fun toGroupJoinMode(value: String): GroupJoinMode = GroupJoinMode.valueOf(value)
    @TypeConverter fun fromGroupRequestKind(kind: GroupRequestKind): String = kind.name
    @TypeConverter fun toGroupRequestKind(value: String): GroupRequestKind = GroupRequestKind.valueOf(value)
}
