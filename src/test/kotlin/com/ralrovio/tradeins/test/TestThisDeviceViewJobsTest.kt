/*
 * Runs the device test screen's model end to end. Each test writes a device description as
 * ios.json into a per-test folder and builds a TestThisDeviceScreenModel on in-memory repositories
 * over the base class's server. It waits for the model to read the device, then drives the model
 * through the view's action adapters or its own handlers. It checks both model.state and what the
 * server recorded. The devices.dir property must name the folder before any model is built, and
 * every model ends with onDispose; background effects are awaited with awaitFirst on the state
 * flow or by polling server data every 20 ms under a 20-second withTimeout.
 */
package com.ralrovio.tradeins.test

import androidx.compose.runtime.mutableStateOf
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.localization.MR
import com.adcentral.server.InMemoryAndroidDataRepository
import com.adcentral.server.InMemoryCheckInRepository
import com.adcentral.server.InMemoryDeviceDataRepository
import com.adcentral.server.InMemoryUtilRepository
import com.ralrovio.checkin.model.WifiSettings
import com.ralrovio.iosdevicetester.ActivationState
import com.ralrovio.iosdevicetester.DeviceStatusInfo
import com.ralrovio.tradeins.ServerTest
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.Dialog
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.Events
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** The jobs of the device test view, through the controls' adapters, the real model, the stand-in server and device. */
class TestThisDeviceViewJobsTest : ServerTest() {
    /**
     * JUnit makes this folder fresh for each test and deletes it afterwards; two tests also use it
     * as user.home, so the folders they create stay inside it.
     */
    @TempDir
    lateinit var devices: File

    /**
     * Kept as a field rather than made inside model(), so activated() and the setup check query
     * the same repository the model was given.
     */
    private val deviceData = InMemoryDeviceDataRepository(server)

    @BeforeEach
    fun useDevicesFolder() {
        // Runs before each test, so the folder is set before model() builds a model; iPhone()
        // writes ios.json into this same folder.
        System.setProperty("devices.dir", devices.path)
    }

    @AfterEach
    fun forgetDevicesFolder() {
        // Cleared after each test because the property is JVM-wide and the folder it names is
        // deleted with the test.
        System.clearProperty("devices.dir")
    }

    /** An iPhone 13 in its setup assistant ([setupDone] false) or set up, with the given status and locks. */
    private fun iPhone(
        setupDone: Boolean = true,
        state: String = "ACTIVATED",
        locks: String = "{}",
        skippable: Boolean = true,
    ) = File(devices, "ios.tmp").apply {
        // setupDone fills finishedAllSteps, state fills activationState and skippable fills
        // setupSkippable. locks is pasted in as raw JSON and must be an object: locks = {"FMIP":
        // true} yields "accountLocksInfo": {"FMIP": true}, and the default {} gives no locks.
        writeText(
        """{"basicInfo": {"udid": "ios-1", "imei": "356000000000001", "serialNumber": "F2LX", "modelName": "iPhone 13",
            "memory": 128}, "capabilitiesInfo": {"hasScreen": true}, "setupStatusInfo": {"finishedAllSteps": $setupDone},
          "deviceStatusInfo": {"activationState": "$state"}, "accountLocksInfo": $locks,
          "linkedAccount": "owner@example.com", "setupSkippable": $skippable}"""
        )
        // Moved in whole, so the tester never reads a half-written file.
        Files.move(toPath(), File(devices, "ios.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun model(): TestThisDeviceScreenModel {
        // Reset on every call, so each model starts from a balance of 2 and the credits test can
        // wait for exactly 1.
        server.credits[organization.id] = 2
        return TestThisDeviceScreenModel(
            DeviceTestTypes.IOS, User("1", "Store", "Clerk", "clerk@example.com"), store, DeviceTypes.SMARTPHONE,
            organization, "bb-1", null, tradeIns, organizations, customers, deviceData,
            InMemoryAndroidDataRepository(server), InMemoryCheckInRepository(server), InMemoryUtilRepository(server),
        ).apply { onOpenScreen() } // as the screen does when it is shown
    }

    /** A model that has read the connected iPhone. */
    private fun readIPhone(): Pair<TestThisDeviceScreenModel, DeviceTest.IOS> = runBlocking {
        // Added before the model exists, with the same bb-1 id that model() passes, so the server
        // holds exactly one buyback and server.buyBacks.single() in later checks finds it.
        addBuyBack(BuyBack(uuid = "bb-1", storeId = store.id, customerId = 1))
        val model = model()
        // Blocks until the state first holds a test; the cast throws ClassCastException if the
        // read produced another kind of test.
        model to awaitFirst(model.state) { it.test != null }.test as DeviceTest.IOS
    }

    /**
     * Gives the action a state holder that starts from the model's current state; it is a one-time
     * copy and does not follow later changes to model.state.
     */
    private fun TestThisDeviceScreenModel.stateDelegate() = mutableStateOf(state.value)

    /**
     * Asks the repository for the device's status again instead of trusting the model's flags. The
     * default udid matches the one iPhone() writes, and the cast throws if non-iOS status info
     * comes back.
     */
    private suspend fun activated(udid: String = "ios-1") =
        (deviceData.updateDeviceStatusInfo(udid) as DeviceStatusInfo.IOS).activationState == ActivationState.ACTIVATED

    @Test
    fun `without Wi-Fi settings activation asks for them, and saving them activates the device and skips its setup`() = runBlocking {
        // No Wi-Fi settings are stored on the server here, unlike the unskippable-setup test,
        // which is why activation opens the Wi-Fi prompt.
        iPhone(setupDone = false, state = "UNACTIVATED")
        val (model, test) = readIPhone()
        activateDevice(model, test)
        assertTrue(model.state.value.showInputWifiAlert)
        assertFalse(model.state.value.showDeviceActivationAlert)

        // The first two states are the network name and password as typed; saving stores them as
        // the server's WifiSettings, and activation then runs with them.
        WifiSaveAction(model, test, mutableStateOf("Shop"), mutableStateOf("secret"), mutableStateOf(true), model.stateDelegate())
            .invoke(this)
        val state = model.state.value
        assertEquals(WifiSettings("Shop", "secret"), server.wifiSettings)
        assertTrue(state.wifiSettingsExist)
        assertFalse(state.showInputWifiAlert)
        // Activation gets a window of exactly 5 minutes from timeActivationStarted.
        assertEquals(5.minutes, state.timeActivationEnd - state.timeActivationStarted)
        assertFalse(state.showDeviceActivationAlert)
        assertFalse(state.showManualActivationAlert)
        // These checks read the device again, so they show that the device itself changed, not
        // just the model's flags.
        assertTrue(activated())
        assertEquals(true, deviceData.updateDeviceSetupStatusInfo("ios-1").finishedAllSteps)
        // The setup watch sees the device set up and activated.
        awaitFirst(model.state) { it.setupIsCompleted && it.showDeviceActivationResultAlert }
        model.onDispose()
    }

    @Test
    fun `an activation-locked device continued without Wi-Fi is activated with its account`() = runBlocking {
        // The device is unactivated with the activation lock on, so activation needs the account
        // it is linked to, which the JSON gives as linkedAccount.
        iPhone(state = "UNACTIVATED", locks = """{"activationLock": true}""")
        val (model, test) = readIPhone()
        activateDevice(model, test)
        // Going on without Wi-Fi opens the credentials prompt, filled with linkedAccount as
        // linkedId.
        ContinueWithoutWifiAction(model, test).invoke(this)
        assertTrue(model.state.value.showInputCredentialsAlert)
        assertEquals("owner@example.com", model.state.value.linkedId)

        // Both attempts use the same password and differ only in the account. This one is not the
        // linked account, so the prompt stays open and the device stays unactivated.
        ActivateCredentialsAction(model, test, mutableStateOf("someone@example.com"), mutableStateOf("pw")).invoke(this)
        assertTrue(model.state.value.showInputCredentialsAlert)
        assertFalse(activated())

        ActivateCredentialsAction(model, test, mutableStateOf("owner@example.com"), mutableStateOf("pw")).invoke(this)
        assertFalse(model.state.value.showInputCredentialsAlert)
        assertFalse(model.state.value.showDeviceActivationAlert)
        assertTrue(activated())
        model.onDispose()
    }

    /**
     * Not wrapped in runBlocking: activateDevice runs under runTest, whose virtual time skips
     * delays made on its test dispatcher. The rejection then runs in its own runBlocking.
     */
    @Test
    fun `a setup that cannot be skipped ends in the manual-activation alert, and the device can be rejected`() {
        // Settings are stored first, so a missing Wi-Fi configuration is not what stops
        // activation; the unskippable setup is.
        server.wifiSettings = WifiSettings("Shop", "secret")
        iPhone(setupDone = false, state = "UNACTIVATED", skippable = false)
        val (model, test) = readIPhone()
        runTest { activateDevice(model, test) }
        assertTrue(model.state.value.showManualActivationAlert)
        assertFalse(model.state.value.showDeviceActivationAlert)
        // Rejecting shows the rejected alert, which stays until onHideDeviceRejectedAlert clears
        // it.
        runBlocking { DeviceRejectedAlertAction(model).invoke(this) }
        assertTrue(model.state.value.showDeviceRejectedAlert)
        model.onHideDeviceRejectedAlert()
        assertFalse(model.state.value.showDeviceRejectedAlert)
        model.onDispose()
    }

    @Test
    fun `a managed (MDM) device is not activated and shows the activation result`() = runBlocking {
        // An MDM lock ends activation at the result alert before Wi-Fi settings are ever asked
        // for.
        iPhone(state = "UNACTIVATED", locks = """{"MDM": true}""")
        val (model, test) = readIPhone()
        activateDevice(model, test)
        assertTrue(model.state.value.showDeviceActivationResultAlert)
        assertFalse(model.state.value.showInputWifiAlert)
        assertFalse(activated())
        model.onDispose()
    }

    @Test
    fun `the locks updater checks the device status, then the account locks, step by step`() = runBlocking {
        // Each update re-reads the device, and iPhone() replaces ios.json between calls. While
        // unactivated, step 1 stays open. Activated with FMIP still on completes step 1 and moves
        // to 2. With no locks, step 2 completes and 3 is current.
        iPhone(state = "UNACTIVATED", locks = """{"FMIP": true}""")
        val (model, _) = readIPhone()
        val update = UpdateDeviceLocksAction(model)
        update(this)
        assertEquals(1, model.state.value.currentDeviceLockStep)
        assertEquals(emptyList(), model.state.value.deviceLockStepsCompleted)

        iPhone(locks = """{"FMIP": true}""")
        update(this)
        assertEquals(listOf(1), model.state.value.deviceLockStepsCompleted)
        assertEquals(2, model.state.value.currentDeviceLockStep)
        assertEquals(true, model.state.value.fmipSuccess)

        iPhone()
        update(this)
        assertEquals(listOf(1, 2), model.state.value.deviceLockStepsCompleted)
        assertEquals(3, model.state.value.currentDeviceLockStep)
        model.onDispose()
    }

    @Test
    fun `diagnostic credits are requested in multiples of 50 and never granted by the request`() = runBlocking {
        iPhone()
        val (model, _) = readIPhone()
        // Opens the credits dialog; amounts are then typed through CreditsChangeRef, as the view's
        // field does.
        model.onCreditsClick(true)
        assertEquals(Dialog.Credits, model.state.value.modal)
        val change = CreditsChangeRef(model)
        // 75 is not a multiple of 50, so the request is refused: the dialog stays and the total
        // stays hidden.
        change.invoke("75")
        model.onRequestCredits()
        assertFalse(model.state.value.isTotalCreditsVisible)
        assertEquals(Dialog.Credits, model.state.value.modal)

        // 100 passes, and the model shows its equivalent as " 50 Trade-Ins", leading space
        // included.
        change.invoke("100")
        assertEquals(" 50 Trade-Ins", model.state.value.adCoinsToTradeIns)
        model.onRequestCredits()
        assertEquals(Dialog.AdCoinsSucceedSubmit, model.state.value.modal)
        // The request is sent in the background, so the server's recorded requests are polled.
        withTimeout(20_000) { while (server.creditRequests.isEmpty()) delay(20) }
        // Only one request was stored, though onRequestCredits ran twice, and it carries the
        // amount as the text 100.
        assertEquals("100", server.creditRequests.single().diagnosticCredits)
        withTimeout(20_000) { while (server.credits[organization.id] != 1) delay(20) } // the read's IMEI check took one

        // Closing clears both the modal and the typed amount, so the dialog opens empty next time.
        CloseCreditsModalRef(model).invoke()
        assertEquals(null, model.state.value.modal)
        assertEquals("", model.state.value.diagnosticCredits)
        model.onDispose()
    }

    @Test
    fun `the read test is saved on the trade-in and cancelling saves it with the raw logs, then leaves`() = runBlocking {
        iPhone()
        // user.home is pointed at the test folder so the folders below land there;
        // .local/share/<app> is what AppDirs.getUserDataDir builds on a non-Windows, non-mac
        // system when XDG_DATA_HOME is unset.
        val home = System.getProperty("user.home")
        System.setProperty("user.home", devices.path)
        try {
            val (model, _) = readIPhone()
            // The model stores the read test's id, and the trade-in on the server must carry the
            // same id.
            val testId = awaitFirst(model.state) { it.deviceTestId != null }.deviceTestId
            assertEquals(testId, server.buyBacks.single().testId)
            val logs = File(devices, ".local/share/AdCentral/logs").apply { mkdirs() }
            File(logs, "device.log").writeText("log")

            // Collection starts at once, undispatched, so the listener is subscribed before
            // onCancel emits and cannot miss an event the flow does not replay.
            val cancel = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { model.eventsFlow.first { it == Events.OnCancel } } }
            model.onOpenCancelDialog()
            model.onCancel()
            cancel.await()
            // Cancelling finishes in the background, so both the log upload and the trade-in's
            // device model are awaited.
            withTimeout(20_000) { while (server.deviceLogs.isEmpty() || server.buyBacks.single().deviceModel.isEmpty()) delay(20) }
            assertEquals(testId, server.deviceLogs.single().orderId)
            assertEquals("iPhone 13", server.buyBacks.single().deviceModel)
            assertEquals(null, model.state.value.modal)
            model.onDispose()
        } finally {
            // Restored even if the test fails, since user.home is JVM-wide.
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun `with no test read, as after a new test with the device unplugged, no raw logs are sent and the program's data stays`() = runBlocking {
        iPhone()
        val home = System.getProperty("user.home")
        System.setProperty("user.home", devices.path)
        try {
            val (model, _) = readIPhone()
            // Kept non-null because saveRawData is called with it after the test itself is
            // cleared.
            val testId = awaitFirst(model.state) { it.deviceTestId != null }.deviceTestId!!
            // A file in the program's data folder but outside logs, which saving raw data must
            // leave in place.
            val data = File(devices, ".local/share/AdCentral").apply { mkdirs() }
            File(data, "settings.txt").writeText("settings")
            // Deleting ios.json unplugs the device, so the new test reads nothing and state.test
            // becomes null.
            File(devices, "ios.json").delete()
            model.onRunNewTest()
            awaitFirst(model.state) { it.test == null }
            model.saveRawData(testId) // as cancelling does
            assertTrue(File(data, "settings.txt").exists())
            assertTrue(server.deviceLogs.isEmpty())
            model.onDispose()
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun `a new test reads the device again, and an unplugged device asks to plug it in again`() = runBlocking {
        iPhone()
        val (model, _) = readIPhone()
        // Kept so the wait below can tell the new read from the first one.
        val firstTestId = awaitFirst(model.state) { it.deviceTestId != null }.deviceTestId
        model.onRunNewTest()
        awaitFirst(model.state) { it.test != null && it.deviceTestId != firstTestId && it.wasReadingDevice }

        delay(1_000) // the read ends by starting the watch of the device's keys
        // Removing the file after the read stands for unplugging, which the model reports with the
        // disconnected-while-reading dialog.
        File(devices, "ios.json").delete()
        awaitFirst(model.state) { it.modal == Dialog.DeviceDisconnectedWhenReading }
        // Trying again while the file is still gone must keep the dialog, checked 1.3 seconds
        // later.
        model.onDeviceUnpluggedTryAgain()
        delay(1_300)
        assertEquals(Dialog.DeviceDisconnectedWhenReading, model.state.value.modal)
        // Writing ios.json again closes the dialog, clears deviceConnectionLost and yields a test
        // again.
        iPhone()
        awaitFirst(model.state) { it.modal == null && !it.deviceConnectionLost && it.test != null }
        model.onDispose()
    }

    @Test
    fun `the test timer runs 20 minutes from the read, and leaving an unfinished trade-in cancels it`() = runBlocking {
        iPhone()
        val (model, _) = readIPhone()
        // Waits until timeLeft lies between 19 and 20 minutes, so the timer has started and
        // ticked, then checks that its window is exactly 20 minutes.
        val state = awaitFirst(model.state) { it.timeLeft < 20.minutes && it.timeLeft > 19.minutes }
        assertEquals(20.minutes, state.timeEnd - state.timeStarted)
        // The start time is also written to the trade-in as testCheckedAt, in the background.
        withTimeout(20_000) { while (server.buyBacks.single().testCheckedAt == null) delay(20) }
        assertEquals(state.timeStarted, server.buyBacks.single().testCheckedAt)

        // Disposing a model whose trade-in was never submitted cancels the trade-in on the server,
        // asynchronously, hence the poll.
        model.onDispose()
        withTimeout(20_000) { while (server.buyBacks.single().status != TradeinStatusModes.CANCELLED) delay(20) }
    }

    @Test
    fun `leaving a submitted trade-in keeps it`() = runBlocking {
        iPhone()
        val (model, _) = readIPhone()
        model.onTradeInSubmitted()
        model.onDispose()
        // A fixed wait: it shows only that the status did not change within 300 ms of onDispose.
        delay(300)
        assertEquals(TradeinStatusModes.STARTED, server.buyBacks.single().status)
    }

    @Test
    fun `a customer picked in the dashboard's customer list is assigned to the trade-in, and a failed save is notified`() = runBlocking {
        addBuyBack(BuyBack(uuid = "bb-1", storeId = store.id, customerId = 1))
        // The dashboard model needs only the trade-ins repository; the assertion right after shows
        // updateCustomerId has saved to the server by the time it returns.
        val dashboard = TestThisDeviceDashboardScreenModel(tradeIns)
        dashboard.updateCustomerId("bb-1", 2)
        assertEquals(2, server.buyBacks.single().customerId)

        // Subscribed before the failing call, so the notification cannot be emitted before anyone
        // collects.
        val failed = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { dashboard.eventsFlow.first() } }
        dashboard.updateCustomerId("not-on-server", 2)
        // The first event of any kind is taken and cast to Notification; its message must be the
        // localized failed_save_customer string.
        assertEquals(MR.strings.failed_save_customer.localized(), (failed.await() as TestThisDeviceDashboardScreenModel.Events.Notification).message)
    }
}
