package nl.jalnevia.app.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Names of the DataStore preference keys, kept together so each stored name is declared once.
 */
class IdentityRepository {
    private companion object {
        /**
         * Holds the plain string name, not the typed key, so anything matched against it compares
         * by name.
         */
        val ADDRESS_NAME_KEY = Keys.ADDRESS_NAME.name
        val IDENTITY_KEY_PAIR_KEY = Keys.IDENTITY_KEY_PAIR.name
        /**
         * Names rather than typed keys, so membership is tested on the stored string; it covers
         * only the two entries listed.
         */
        val SECURE_KEYS = setOf(
            Keys.IDENTITY_KEY_PAIR.name,
            Keys.APP_LOCK_CREDENTIAL_HASH.name,
        )
    }

    /**
     * These strings are the names already on disk: renaming one leaves the old value unread, and
     * giving a name a second key type makes reading it fail with a cast error.
     */
    private object Keys {
        val ADDRESS_NAME = stringPreferencesKey("address_name")
        val REGISTRATION_ID = intPreferencesKey("registration_id")
        // The long-term identity key pair, stored encrypted.
        val IDENTITY_KEY_PAIR = stringPreferencesKey("identity_key_pair_encrypted")
        val DISPLAY_NAME = stringPreferencesKey("display_name")
        val PUSH_ENDPOINT = stringPreferencesKey("push_endpoint")
        val PUSH_PUBKEY = stringPreferencesKey("push_pubkey")
        val PUSH_AUTH = stringPreferencesKey("push_auth")
        val LAST_ANNOUNCED_PUSH_REGISTRATION = stringPreferencesKey("last_announced_push_registration")
        val NOTIFICATION_APP_SWITCH_NOTICE = stringPreferencesKey("notification_app_switch_notice")
        /**
         * Value and unit are separate entries and are read as a pair, so write both together.
         */
        val RETRY_PERIOD_VALUE = intPreferencesKey("retry_period_value")
        val RETRY_PERIOD_UNIT = stringPreferencesKey("retry_period_unit")
        /**
         * Same value-and-unit split as the retry period above.
         */
        val RETRY_INTERVAL_VALUE = intPreferencesKey("retry_interval_value")
        val RETRY_INTERVAL_UNIT = stringPreferencesKey("retry_interval_unit")
        val ONBOARDING_COMPLETE = booleanPreferencesKey("onboarding_complete")
        val SHOW_THREAD_PREVIEW = booleanPreferencesKey("show_thread_preview")
        val SEND_READ_RECEIPTS = booleanPreferencesKey("send_read_receipts")
        val SHOW_THREAD_TIMESTAMP = booleanPreferencesKey("show_thread_timestamp")
        val SHOW_THREAD_PICTURES = booleanPreferencesKey("show_thread_pictures")
        val SHOW_NAME_UPDATE_NOTIFICATIONS = booleanPreferencesKey("show_name_update_notifications")
        val MAX_FILE_SIZE_MB = intPreferencesKey("max_file_size_mb")
        val PROFILE_PICTURE_PATH = stringPreferencesKey("profile_picture_path")
        val APP_LOCK_ENABLED = booleanPreferencesKey("app_lock_enabled")
        val APP_LOCK_CREDENTIAL_TYPE = stringPreferencesKey("app_lock_credential_type")
        /**
         * The salt pairs with the hash below; replacing one without the other leaves them
         * mismatched.
         */
        val APP_LOCK_CREDENTIAL_SALT = stringPreferencesKey("app_lock_credential_salt")
        // The app-lock credential hash, stored encrypted.
        val APP_LOCK_CREDENTIAL_HASH = stringPreferencesKey("app_lock_credential_hash_encrypted")
        val APP_LOCK_BIOMETRICS_ENABLED = booleanPreferencesKey("app_lock_biometrics_enabled")
        val APP_LOCK_TIMEOUT_MINUTES = intPreferencesKey("app_lock_timeout_minutes")
        val APP_LOCK_REQUIRED_TO_ANSWER_CALLS = booleanPreferencesKey("app_lock_required_to_answer_calls")
        val APP_LOCK_SHOW_CALLER = booleanPreferencesKey("app_lock_show_caller")
        // Update check state.
        val UPDATE_CHECK_ENABLED = booleanPreferencesKey("update_check_enabled")
        val UPDATE_CHECK_INTERVAL_DAYS = intPreferencesKey("update_check_interval_days")
        val UPDATE_LAST_CHECK_AT = longPreferencesKey("update_last_check_at")
        val UPDATE_AVAILABLE_JSON = stringPreferencesKey("update_available_json")
        val UPDATE_HIDDEN_UNTIL = longPreferencesKey("update_hidden_until")
        // Time until which ntfy publishing is blocked by its quota.
        val NTFY_QUOTA_BLOCKED_UNTIL = longPreferencesKey("ntfy_quota_blocked_until")
        // First-run prompts that have already been shown.
        val BATTERY_OPTIMIZATION_PROMPT_SHOWN = booleanPreferencesKey("battery_optimization_prompt_shown")
        val DISTRIBUTOR_ONBOARDING_SHOWN = booleanPreferencesKey("distributor_onboarding_shown")
        // Profile sharing toggles.
        val DO_NOT_RESHARE_PROFILE = booleanPreferencesKey("do_not_reshare_profile")
        val SHARE_PICTURE_IN_GROUPS = booleanPreferencesKey("share_picture_in_groups")
        val INSTALL_ID = stringPreferencesKey("install_id")
        val INSTALL_RESTORED_AT = longPreferencesKey("install_restored_at")
        val SUPERSEDED_AT = longPreferencesKey("superseded_at")
        // Auto-backup settings; the backup key is stored encrypted.
        val AUTO_BACKUP_ON = booleanPreferencesKey("auto_backup_on")
        val AUTO_BACKUP_INTERVAL_DAYS = intPreferencesKey("auto_backup_interval_days")
        val AUTO_BACKUP_KEEP = intPreferencesKey("auto_backup_keep")
        val AUTO_BACKUP_FOLDER = stringPreferencesKey("auto_backup_folder")
        val AUTO_BACKUP_KEY = stringPreferencesKey("auto_backup_key_encrypted")
        val AUTO_BACKUP_LAST_AT = longPreferencesKey("auto_backup_last_at")
        val AUTO_BACKUP_PROBLEM = stringPreferencesKey("auto_backup_problem")
        // Linked desktop computer state.
        val LINKED_COMPUTER = stringPreferencesKey("linked_computer")
        val LINKED_COMPUTER_AT = longPreferencesKey("linked_computer_at")
        val LINKED_COMPUTER_SYNCED = stringPreferencesKey("linked_computer_synced")
        /**
         * A string set, so adding a name that is already present leaves it unchanged.
         */
        val UNLINKED_COMPUTERS = androidx.datastore.preferences.core.stringSetPreferencesKey("unlinked_computers")
        // Destruct credential: type, salt and encrypted hash.
        val DESTRUCT_TYPE = stringPreferencesKey("destruct_type")
        val DESTRUCT_SALT = stringPreferencesKey("destruct_salt")
        val DESTRUCT_HASH = stringPreferencesKey("destruct_hash_encrypted")
        val LINK_SEQ = longPreferencesKey("link_seq")
    }
}
