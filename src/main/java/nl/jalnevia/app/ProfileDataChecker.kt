package nl.jalnevia.app

/** Whether the backup manager reports existing local profile data. */
suspend fun hasProfileData(controller: AppController): Boolean = controller.backups.hasProfileData()
