package com.ralrovio.tradeins.test

import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.server.InMemoryAndroidDataRepository
import com.adcentral.server.InMemoryCheckInRepository
import com.adcentral.server.InMemoryDeviceDataRepository
import com.adcentral.server.InMemoryUtilRepository
import com.ralrovio.iosdevicetester.ExternalDiagnosticTestResult.PASS
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.tradeins.ServerTest
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.Events
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TestThisDeviceScreenModelTest : ServerTest() {
    @TempDir
    lateinit var devices: File

    @BeforeEach
    fun useDevicesFolder() {
        System.setProperty("devices.dir", devices.path)
    }

    @AfterEach
    fun forgetDevicesFolder() {
        System.clearProperty("devices.dir")
    }

    /** An iPhone 13 of 128 GB with a screen and volume keys, whose user presses the keys [events] name. */
    private fun iPhone(imei: String? = "356000000000001", events: String = "", locks: String = "{}") =
        File(devices, "ios.json").writeText(
            """{"basicInfo": {"udid": "ios-1", ${imei?.let { "\"imei\": \"$it\"," } ?: ""} "serialNumber": "F2LX",
                "modelName": "iPhone 13", "modelNumber": "A2482", "memory": 128, "enclosureColor": "Blue"},
              "capabilitiesInfo": {"hasScreen": true, "hasVolumeButtons": true},
              "batteryStatusInfo": {"batteryHealth": 95}, "accountLocksInfo": $locks,
              "events": [$events]}"""
        )

    private val allKeysPass = """{"touchscreen": "PASS"}, {"volumeUp": "PASS", "volumeDown": "PASS"}, {"powerButton": "PASS"}"""

    private fun model(
        type: DeviceTestTypes = DeviceTestTypes.IOS,
        mode: TradeinGradingModes = TradeinGradingModes.STANDARD,
        credits: Int = 2,
    ): TestThisDeviceScreenModel {
        server.credits[organization.id] = credits
        return TestThisDeviceScreenModel(
            type, User("1", "Store", "Clerk", "clerk@example.com"), store, DeviceTypes.SMARTPHONE,
            organization.copy(tradeinGradingMode = mode), "bb-1", null, tradeIns, organizations, customers,
            InMemoryDeviceDataRepository(server), InMemoryAndroidDataRepository(server), InMemoryCheckInRepository(server),
            InMemoryUtilRepository(server),
        )
    }

    private fun TestThisDeviceScreenModel.gradeNoDamage() {
        setScreenDamageLevel(DamageLevel.NONE)
        setFrameDamageLevel(DamageLevel.NONE)
        setCameraDamageLevel(DamageLevel.NONE)
        setBackScreenDamageLevel(DamageLevel.NONE)
    }

    private suspend fun <T> TestThisDeviceScreenModel.awaitEvent(trigger: () -> Unit, match: (Events) -> Boolean): Events =
        runBlocking {
            val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { eventsFlow.first(match) } }
            trigger()
            event.await()
        }

    @Test
    fun `opening the test loads the trade-in, customer and settings, then reads the connected iPhone`() = runBlocking {
        addBuyBack(BuyBack(uuid = "bb-1", storeId = store.id, customerId = 1))
        iPhone()
        val state = awaitFirst(model().state) { it.test != null && it.customer.id == 1 && it.tradeInSettings != null }
        assertEquals("bb-1", state.buyBack.uuid)
        assertEquals("356000000000001", assertIs<DeviceTest.IOS>(state.test).deviceBasicInfo.imei)
        assertEquals(95, state.batteryHealth)
        assertEquals(2, state.actualDiagnosticCredits)
    }

    @Test
    fun `without credits the not-enough-AdCoins dialog opens and no device is read`() = runBlocking {
        addBuyBack()
        iPhone()
        val model = model(credits = 0)
        awaitFirst(model.state) { it.modal == TestThisDeviceScreenModel.Dialog.NotEnoughAdCoins }
        delay(1_500)
        assertNull(model.state.value.test)
    }

    @Test
    fun `a connected Android phone is read and its logcat and key checks are marked and counted`() = runBlocking {
        addBuyBack()
        File(devices, "android.json").writeText(
            """{"basicInfo": {"uuid": "and-1", "imei": "356000000000004", "brand": "Samsung", "modelName": "Galaxy S21", "memory": 128},
              "logcatEvents": [{"fingerprint": "PASS"}, {"proximity": "PASS"}],
              "inputEvents": [{"touchscreen": "PASS"}, {"volumeUp": "PASS"}, {"volumeDown": "PASS"}, {"powerButton": "PASS"}]}"""
        )
        val state = awaitFirst(model(DeviceTestTypes.ANDROID).state) { it.externalDiagnosticsPassed == true }
        assertEquals("356000000000004", assertIs<DeviceTest.Android>(state.test).deviceBasicInfo.imei)
        val checks = assertIs<DeviceExternalDiagnosticsInfo.Android>(state.externalDiagnosticTests)
        assertEquals(listOf(PASS, PASS, PASS), listOf(checks.fingerprint, checks.touchscreen, checks.powerButton))
    }

    @Test
    fun `each iOS check the user passes is marked and counted`() = runBlocking {
        addBuyBack()
        iPhone(events = """{"touchscreen": "PASS"}, {"volumeUp": "PASS"}""")
        val state = awaitFirst(model().state) {
            (it.externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.IOS)?.totalSuccessTests == 2
        }
        val checks = assertIs<DeviceExternalDiagnosticsInfo.IOS>(state.externalDiagnosticTests)
        assertEquals(PASS, checks.volumeUp)
        assertEquals(4, checks.totalTests)
        assertEquals(false, state.externalDiagnosticsPassed)
    }
}
