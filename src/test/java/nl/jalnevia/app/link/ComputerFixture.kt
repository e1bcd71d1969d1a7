package nl.jalnevia.app.link

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.AppController
import nl.jalnevia.app.AppControllerHolder
import nl.jalnevia.app.awaitWithMainLooper
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.PairingIdentity
import org.junit.After
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import stubs.computer.Computer
import stubs.push.DistributorStandIn
import stubs.push.PushServer

/** The phone (the app's controller) and the computer stand-in beside it, for the linked-computer tests. */
abstract class ComputerFixture {
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = PushServer().start()
    private val lines = LinkedBlockingQueue<String>()
    protected val computer = Computer(app, IdentityManager.createNew(), server.url, out = { lines.add(it) })
    protected val ann = IdentityManager.createNew()

    @After fun stop() {
        computer.stop()
        server.stop()
    }

    protected fun <T> onMain(timeoutMs: Long = 60_000, block: suspend () -> T): T =
        awaitWithMainLooper(CoroutineScope(Dispatchers.Default), timeoutMs, block)

    /** The next line the computer prints that contains [text]. */
    protected fun printed(text: String): String {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle() // the phone keeps running meanwhile
            lines.poll(20, TimeUnit.MILLISECONDS)?.let { if (text in it) return it }
        }
        error("the computer didn't print \"$text\"")
    }

    /** The phone, with its push registration on the push server, and a contact Ann. */
    protected fun phone(): AppController {
        DistributorStandIn(app, server.url).install()
        computer.start()
        return onMain {
            val c = AppControllerHolder.getOrCreate(app)
            while (c.identityRepository.observePushRegistration().first() == null) delay(50)
            c.contactRepository.upsertFromPairing(PairingIdentity(ann.addressName, ann.store.identityKeyPair.publicKey, "Ann", null))
            c
        }
    }

    /** Links the phone to the computer from the computer's link code, as the phone's scan does. */
    protected fun link(c: AppController) {
        assertNull(onMain { c.link.linkFromQrScan(computer.linkCode()) })
        onMain { while (c.link.linkedAddress() != computer.identity.addressName) delay(50) }
    }
}
