package nl.jalnevia.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.data.AppContainer
import nl.jalnevia.app.data.AppLockSession
import nl.jalnevia.app.push.PushRegistrar
import nl.jalnevia.app.transport.NetworkMonitor

/**
 * Process-scoped holder for the single [AppController], so the runtime outlives individual
 * Activities.
 */
object AppControllerHolder {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole process-wide scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Guards both the get-or-create and the restart-halt below.
    private val mutex = Mutex()

    /**
     * Read and written only while holding mutex.
     */
    private var instance: AppController? = null

    /**
     * Stops the live controller, if any, via [AppController.haltForRestart].
     */
    suspend fun haltIfRunning() = mutex.withLock { instance?.haltForRestart() }

    /**
     * Idempotent. Serialized so concurrent callers can never each build their own [AppController]:
     * a second caller waits and then receives the SAME controller the first one built. Runs
     * non-cancellably so a construction, once started, completes.
     */
    suspend fun getOrCreate(context: Context): AppController = withContext(NonCancellable) {
        // Mutex is not reentrant, and haltIfRunning takes the same lock, so a halt requested
        // mid-construction waits until the controller exists and is stored.
        mutex.withLock {
            instance ?: run {
                // Only the application context is kept, so the process-wide controller never holds
                // on to an Activity.
                val app = context.applicationContext
                val container = AppContainer.load(app)
                // If loading or construction throws, instance stays null and the next call retries
                // from scratch.
                val controller = AppController(
                    scope = scope,
                    context = app,
                    identityManager = container.identityManager,
                    identityRepository = container.identityRepository,
                    contactRepository = container.contactRepository,
                    messageRepository = container.messageRepository,
                    pendingOutgoingRepository = container.pendingOutgoingRepository,
                    groupDao = container.groupDao,
                    myIdentityCode = PairingCodec.encodeIdentity(
                        identityManager = container.identityManager,
                        displayName = container.identityRepository.observeDisplayName().first(),
                        // The currently stored push registration, if any.
                        pushRegistration = container.identityRepository.observePushRegistration().first(),
                    ),
                ).also { controller ->
                    NetworkMonitor(app, onNetworkChanged = controller::onLocalNetworkChanged).start()
                    // The app lock is installed, and push registration started, on the main thread.
                    withContext(Dispatchers.Main) {
                        AppLockSession.install()
                        PushRegistrar.ensureRegistered(app)
                    }
                }
                instance = controller
                controller
            }
        }
    }
}
