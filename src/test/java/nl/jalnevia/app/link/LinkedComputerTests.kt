package nl.jalnevia.app.link

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.nfc.TransferCode
import nl.jalnevia.app.transfer.TransferState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The phone's linked-computer jobs through the app's controller, with the computer stand-in as the other side.

@RunWith(RobolectricTestRunner::class)
class ComputerLinkTest : ComputerFixture() {
    @Test fun linkNeedsTheComputersSecret() {
        val c = phone()
        assertNull(onMain { c.link.linkFromQrScan(computer.wrongLinkCode()) })
        assertEquals(LinkManager.State.Failed("The computer said no to the link."),
            onMain { c.link.state.first { it is LinkManager.State.Failed } })
        c.link.reset()
        link(c)
        printed("LinkWelcome sent")
    }
}

@RunWith(RobolectricTestRunner::class)
class ComputerSyncTest : ComputerFixture() {
    @Test fun snapshotThenUpdatesReachTheComputer() {
        val c = phone()
        link(c)
        computer.catchUp()
        printed("contact Ann (${ann.addressName})")
        printed("snapshot acked")
        c.renameContact(ann.addressName, "Anna")
        printed("kind=contact op=upsert {\"addressName\":\"${ann.addressName}\"")
    }
}

@RunWith(RobolectricTestRunner::class)
class ComputerActionTest : ComputerFixture() {
    @Test fun actionIsCarriedOutAndAcked() {
        val c = phone()
        link(c)
        val id = computer.action(7, JSONObject().put("contactAddressName", ann.addressName).put("displayName", "Anna"))
        printed("LinkActionAck $id")
        // The rename is stored by the controller's scope after the ack went out.
        onMain { while (c.contactRepository.getByAddressName(ann.addressName)?.displayName != "Anna") delay(50) }
    }
}

@RunWith(RobolectricTestRunner::class)
class ComputerUnlinkTest : ComputerFixture() {
    @Test fun unlinkFromEitherSide() {
        val c = phone()
        link(c)
        c.link.unlink()
        printed("LinkUnlinked")
        // The phone drops the computer as a contact and closes its connection once the notice is out; then it can be
        // linked again (the row goes before the connection, so both are waited for).
        val address = computer.identity.addressName
        onMain { while (c.contactRepository.getByAddressName(address) != null || c.isLinkAlive(address)) delay(50) }
        link(c)
        computer.unlink()
        onMain { while (c.link.linkedAddress() != null) delay(50) }
    }
}

@RunWith(RobolectricTestRunner::class)
class ComputerTransferTest : ComputerFixture() {
    @Test fun profileGoesToTheComputerThenThePhoneClears() {
        val c = phone()
        val code = computer.transferCode(TransferCode.Role.RECEIVE)
        assertEquals("Both devices chose Receive. On the other device, choose Send.",
            onMain { c.startTransferFromQrScan(TransferCode.Role.RECEIVE, code) })
        assertNull(onMain { c.startTransferFromQrScan(TransferCode.Role.SEND, code) })
        printed("Profile received")
        printed("contact Ann (${ann.addressName})")
        onMain(90_000) { c.transferState.first { it == TransferState.Clearing } }
        printed("TransferFinished")
    }
}
