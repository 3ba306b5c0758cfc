/*
 * Builds a CSV report of trade-ins from a list of manager report items and writes it to a file.
 * Each report item becomes one row of cells whose order must match the localized header row. The
 * device columns come from whichever diagnostic test the item carries; manual tests and missing
 * tests leave all of them as "N/A". Contract checks are matched to each trade-in by id, and at
 * most four are spread over fixed column pairs. After the file is written, a success or error
 * notification is emitted on the screen model's event flow, based on the value `Csv.createCSV`
 * returns.
 */
package com.ralrovio.tradeins.buybacks

import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradeins.TradeInContractCheck
import com.adcentral.client.model.tradeins.TradeinManagerReport
import com.adcentral.client.model.tradeins.getDescription
import com.adcentral.client.model.tradeins.getTranslation
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR
import com.ralrovio.checkin.base.format2Decimals
import com.ralrovio.checkin.base.formatShortV6
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.csv.Csv
import com.ralrovio.tradeins.test.convertToCelsiusDegrees

/**
 * Exports `data` as a CSV file at `path` and then notifies the screen model's event collectors of
 * the outcome. `checksData` can hold contract checks for many trade-ins; each row takes only the
 * checks whose `tradeinId` equals its own trade-in id. The grading cell also reads
 * `state.value.organization` at the moment of export, so the grading mode in the current screen
 * state decides how grades are described. The function returns nothing, and its result is reported
 * only through the emitted notification.
 */
suspend fun TradeInsScreenModel.exportManagerCsv(
    data: List<TradeinManagerReport>,
    path: String,
    checksData: List<TradeInContractCheck>
) {
    // The header row fixes the position of every column: the list built for each item further down
    // must have the same length and order (110 cells), or values end up under the wrong headings.
    // The four contract check pairs share two localized labels and differ only by the appended
    // number, so "description 1" sits next to "value 1", and so on. Header strings are localized
    // once per export. Unlike the data cells, they are not passed through `splitCsv` later on.
    val columnRow = listOf(
        MR.strings.trade_in_id.localized(),
        MR.strings.status.localized(),
        AR.strings.payment_status.localized(),
        MR.strings.created_on.localized(),
        MR.strings.grading.localized(),
        MR.strings.purchase_price.localized(),
        MR.strings.customer_full_name.localized(),
        AR.strings.customer_email.localized(),
        AR.strings.customer_phone_number.localized(),
        AR.strings.customer_payment_method.localized(),
        AR.strings.customer_fiscal_code.localized(),
        AR.strings.customer_country_code.localized(),
        "${AR.strings.contract_checkbox_description.localized()} 1",
        "${AR.strings.contract_checkbox_value.localized()} 1",
        "${AR.strings.contract_checkbox_description.localized()} 2",
        "${AR.strings.contract_checkbox_value.localized()} 2",
        "${AR.strings.contract_checkbox_description.localized()} 3",
        "${AR.strings.contract_checkbox_value.localized()} 3",
        "${AR.strings.contract_checkbox_description.localized()} 4",
        "${AR.strings.contract_checkbox_value.localized()} 4",
        AR.strings.store_name.localized(),
        MR.strings.base_store_city.localized(),
        MR.strings.base_store_country.localized(),
        AR.strings.device_brand.localized(),
        MR.strings.device_model.localized(),
        MR.strings.checkins_device_model_number.localized(),
        MR.strings.checkins_device_identifier.localized(),
        AR.strings.device_os.localized(),
        MR.strings.diagnostic_testing_info_os_version.localized(),
        MR.strings.capacity.localized(),
        MR.strings.checkins_device_color.localized(),
        MR.strings.checkins_device_serial_number.localized(),
        MR.strings.imei_1.localized(),
        MR.strings.imei_2.localized(),
        MR.strings.diagnostic_testing_info_imei_status.localized(),
        MR.strings.network_type.localized(),
        MR.strings.carrier_1.localized(),
        MR.strings.carrier_2.localized(),
        MR.strings.carrier_lock_status.localized(),
        MR.strings.sales_region.localized(),
        MR.strings.checkins_device_battery_state_charge.localized(),
        MR.strings.checkins_device_battery_charging.localized(),
        MR.strings.checkins_device_battery_cycle.localized(),
        MR.strings.checkins_device_battery_temperature.localized(),
        MR.strings.checkins_device_battery_battery_health.localized(),
        MR.strings.account_lock.localized(),
        MR.strings.fmip_icloud.localized(),
        MR.strings.google_account.localized(),
        AR.strings.mdm.localized(),
        MR.strings.checkins_device_account_profiles.localized(),
        MR.strings.checkins_device_account_passcode.localized(),
        MR.strings.checkins_device_parts_fingerprint.localized(),
        AR.strings.front_camera_parts_verification.localized(),
        AR.strings.back_camera_parts_verification.localized(),
        MR.strings.checkins_device_parts_battery.localized(),
        MR.strings.checkins_device_parts_screen.localized(),
        MR.strings.checkins_device_internal_tristar.localized(),
        MR.strings.checkins_device_internal_nfc.localized(),
        MR.strings.checkins_device_internal_ambient_light.localized(),
        MR.strings.checkins_device_internal_front_ir.localized(),
        MR.strings.checkins_device_internal_ir_camera.localized(),
        AR.strings.front_camera_internal_diagnostics.localized(),
        AR.strings.back_camera_internal_diagnostics.localized(),
        MR.strings.checkins_device_internal_telephoto_camera.localized(),
        MR.strings.checkins_device_internal_ultra_wide_camera.localized(),
        MR.strings.checkins_device_internal_bluetooth.localized(),
        MR.strings.checkins_device_internal_wifi.localized(),
        MR.strings.checkins_device_internal_3d_touch.localized(),
        MR.strings.checkins_device_internal_gyro_accel.localized(),
        MR.strings.checkins_device_external_volume_up.localized(),
        MR.strings.checkins_device_external_volume_down.localized(),
        MR.strings.checkins_device_external_silent_on.localized(),
        MR.strings.checkins_device_external_silent_off.localized(),
        MR.strings.checkins_device_external_power_button.localized(),
        MR.strings.checkins_device_external_home_button.localized(),
        MR.strings.checkins_device_external_touch_screen.localized(),
        MR.strings.checkins_device_external_audio_jack.localized(),
        MR.strings.checkins_device_external_face_id.localized(),
        MR.strings.checkins_device_external_touch_id.localized(),
        MR.strings.checkins_device_external_proximity_sensor.localized(),
        MR.strings.checkins_device_external_action_button.localized(),
        MR.strings.checkins_device_internal_gps.localized(),
        MR.strings.biometrics.localized(),
        MR.strings.finger_print_reader.localized(),
        MR.strings.lateral_button.localized(),
        AR.strings.cosmetic_screen.localized(),
        AR.strings.cosmetic_back_glass.localized(),
        AR.strings.cosmetic_frame.localized(),
        AR.strings.cosmetic_back_camera.localized(),
        AR.strings.after_market_replacement.localized(),
        MR.strings.cancellation_details.localized(),
        AR.strings.campaign.localized(),
        AR.strings.marketing_name.localized(),
        AR.strings.sku.localized(),
        AR.strings.campaign_brand.localized(),
        AR.strings.campaign_model.localized(),
        AR.strings.campaign_capacity.localized(),
        AR.strings.campaign_super_value.localized(),
        AR.strings.grand_total.localized(),
        AR.strings.campaign_device_imei.localized(),
        AR.strings.campaign_device_sn.localized(),
        AR.strings.campaign_device_ean.localized(),
        AR.strings.campaign_imei_or_sn_validated.localized()
    )

    // Each report item is turned into one list of strings, in three steps: the device-specific
    // values are resolved by the `when` on the test type, then the cosmetic info and contract
    // checks are looked up, and finally all values are assembled in header order.
    val rows = data.map { item ->

        val modelNumber: String
        // These values are declared without a value so that the `when` below can assign each of
        // them exactly once. Kotlin's definite-assignment rule makes every branch (Android, iOS,
        // Manual and null) assign all of them. A new column added here therefore needs an
        // assignment in all four branches before the code compiles.
        val identifier: String
        val deviceOS: String
        val deviceOSVersion : String
        val storage: String
        val serialNumber : String
        val imei1: String
        val imei2: String
        val network: String
        val carrier1: String
        val carrier2: String
        val salesRegion: String
        val batteryLevel: String
        val chargeMode: String
        val chargedTimes: String
        val temperature: String
        val batteryHealth: String
        val activationLock: String
        val fmip: String
        val google: String
        val mdm: String
        val profileInstalled: String
        val passcode: String
        val devicePartsFingerPrint: String
        val devicePartsFrontCamera: String
        val devicePartsBackCamera: String
        val devicePartsBattery: String
        val devicePartsScreen: String
        val tristarIC: String
        val nfcIC: String
        val ambientLightIC: String
        val frontIRProjectorIC: String
        val frontIRCameraIC: String
        val frontCameraIC: String
        val backCameraIC: String
        val telephotoCameraIC: String
        val ultraWideCameraIC: String
        val bluetoothIC: String
        val wifiIC: String
        val multiTouchIC: String
        val accelGyroIC: String
        val volumeUp: String
        val volumeDown: String
        val ringerOn: String
        val ringerOff: String
        val powerButton: String
        val homeButton: String
        val touchscreen: String
        val audioJack: String
        val faceId: String
        val touchId: String
        val proximity: String
        val actionButton: String
        val gps: String
        val faceUnlock: String
        val fingerprint: String
        val lateralButton: String

        // The branch is picked from the runtime type of `item.test`. Android and iOS read the same
        // basic, battery, account-lock, internal and external diagnostic fields. They differ only
        // in the OS label and in parts verification, which only the iOS branch reads. Manual and
        // absent tests produce no device data at all.
        when(val test = item.test){
            is DeviceTest.Android -> {
                // Each nullable string from the test falls back to "N/A", so an empty test field
                // gives "N/A" in the CSV and not a blank cell.
                modelNumber = test.deviceBasicInfo.modelNumber ?: "N/A"
                // Every comma in the variant becomes a dot, so "a,b" is exported as "a.b". The
                // cancellation detail cell gets the same treatment.
                identifier = test.deviceBasicInfo.variant?.replace(",",".") ?: "N/A"
                deviceOS = "Android"
                deviceOSVersion = test.deviceBasicInfo.osVersion ?: "N/A"
                // A memory value of 1 is reported in TB, anything else in GB
                storage = when (test.deviceBasicInfo.memory) {
                    1 -> "${test.deviceBasicInfo.memory} TB"
                    else -> "${test.deviceBasicInfo.memory} GB"
                }
                serialNumber = test.deviceBasicInfo.serialNumber ?: "N/A"
                imei1 = test.deviceBasicInfo.imei ?: "N/A"
                imei2 = test.deviceBasicInfo.imei2 ?: "N/A"
                network = test.deviceBasicInfo.bands ?: "N/A"
                carrier1 = test.deviceBasicInfo.carrier ?: "N/A"
                carrier2 = test.deviceBasicInfo.carrier2 ?: "N/A"
                salesRegion = test.deviceBasicInfo.salesRegion ?: "N/A"
                // A missing battery level is written as "0 %", not "N/A". For example, 87 gives
                // "87 %" and null gives "0 %". Battery health below follows the same rule.
                batteryLevel = "${test.deviceBatteryStatusInfo.batteryLevel ?: "0"} %"
                // Comparing with `== true` maps both false and null to the localized "no". A
                // missing flag is therefore indistinguishable from a negative one in the export.
                // The account-lock flags below use the same pattern.
                chargeMode = if (test.deviceBatteryStatusInfo.chargeMode == true) MR.strings.yes.localized() else MR.strings.no.localized()
                chargedTimes = "${test.deviceBatteryStatusInfo.chargeTimes}"
                // The raw temperature goes through `convertToCelsiusDegrees`, and " °C" is
                // appended to the result. When the test has no temperature, the cell reads "N/A"
                // and nothing is converted.
                temperature = test.deviceBatteryStatusInfo.temperature?.let { convertToCelsiusDegrees(it) + " °C" } ?: "N/A"
                batteryHealth = "${test.deviceBatteryStatusInfo.batteryHealth ?: "0"} %"
                activationLock = if (test.deviceAccountLocksInfo.activationLock == true) MR.strings.yes.localized() else MR.strings.no.localized()
                fmip = if (test.deviceAccountLocksInfo.FMIP == true) MR.strings.yes.localized() else MR.strings.no.localized()
                google = if (test.deviceAccountLocksInfo.google == true) MR.strings.yes.localized() else MR.strings.no.localized()
                mdm = if (test.deviceAccountLocksInfo.MDM == true) MR.strings.yes.localized() else MR.strings.no.localized()
                profileInstalled = "${test.deviceAccountLocksInfo.profileInstalled}"
                passcode = if (test.deviceAccountLocksInfo.passcode == true) MR.strings.yes.localized() else MR.strings.no.localized()
                // The Android branch never reads parts verification, so these five columns are
                // always "N/A" for Android tests, even when other diagnostic data is present.
                devicePartsFingerPrint = "N/A"
                devicePartsFrontCamera = "N/A"
                devicePartsBackCamera = "N/A"
                devicePartsBattery = "N/A"
                devicePartsScreen = "N/A"
                // Internal and external diagnostic results are copied as the strings the test
                // holds, with no translation. Only null becomes "N/A".
                tristarIC = test.deviceInternalDiagnosticsInfo.tristarIC ?: "N/A"
                nfcIC = test.deviceInternalDiagnosticsInfo.nfcIC ?: "N/A"
                ambientLightIC = test.deviceInternalDiagnosticsInfo.ambientLightIC ?: "N/A"
                frontIRProjectorIC = test.deviceInternalDiagnosticsInfo.frontIRProjectorIC ?: "N/A"
                frontIRCameraIC = test.deviceInternalDiagnosticsInfo.frontIRCameraIC ?: "N/A"
                frontCameraIC = test.deviceInternalDiagnosticsInfo.frontCameraIC ?: "N/A"
                backCameraIC = test.deviceInternalDiagnosticsInfo.backCameraIC ?: "N/A"
                telephotoCameraIC = test.deviceInternalDiagnosticsInfo.telephotoCameraIC ?: "N/A"
                ultraWideCameraIC = test.deviceInternalDiagnosticsInfo.ultraWideCameraIC ?: "N/A"
                bluetoothIC = test.deviceInternalDiagnosticsInfo.bluetoothIC ?: "N/A"
                wifiIC = test.deviceInternalDiagnosticsInfo.wifiIC ?: "N/A"
                multiTouchIC = test.deviceInternalDiagnosticsInfo.multiTouchIC ?: "N/A"
                accelGyroIC = test.deviceInternalDiagnosticsInfo.accelGyroIC ?: "N/A"
                volumeUp = test.deviceExternalDiagnosticsInfo.volumeUp ?: "N/A"
                volumeDown = test.deviceExternalDiagnosticsInfo.volumeDown ?: "N/A"
                ringerOn = test.deviceExternalDiagnosticsInfo.ringerOn ?: "N/A"
                ringerOff = test.deviceExternalDiagnosticsInfo.ringerOff ?: "N/A"
                powerButton = test.deviceExternalDiagnosticsInfo.powerButton ?: "N/A"
                homeButton = test.deviceExternalDiagnosticsInfo.homeButton ?: "N/A"
                touchscreen = test.deviceExternalDiagnosticsInfo.touchscreen ?: "N/A"
                audioJack = test.deviceExternalDiagnosticsInfo.audioJack ?: "N/A"
                faceId = test.deviceExternalDiagnosticsInfo.faceId ?: "N/A"
                touchId = test.deviceExternalDiagnosticsInfo.touchId ?: "N/A"
                proximity = test.deviceExternalDiagnosticsInfo.proximity ?: "N/A"
                actionButton = test.deviceExternalDiagnosticsInfo.actionButton ?: "N/A"
                gps = test.deviceExternalDiagnosticsInfo.gps ?: "N/A"
                faceUnlock = test.deviceExternalDiagnosticsInfo.faceUnlock ?: "N/A"
                fingerprint = test.deviceExternalDiagnosticsInfo.fingerprint ?: "N/A"
                lateralButton = test.deviceExternalDiagnosticsInfo.lateralButton ?: "N/A"
            }
            is DeviceTest.IOS -> {
                // Apart from the "iOS" label and the parts verification fields, this branch
                // mirrors the Android one line for line. A change to how a shared field is
                // formatted has to be made in both branches to keep the export consistent.
                modelNumber = test.deviceBasicInfo.modelNumber ?: "N/A"
                identifier = test.deviceBasicInfo.variant?.replace(",",".") ?: "N/A"
                deviceOS = "iOS"
                deviceOSVersion = test.deviceBasicInfo.osVersion ?: "N/A"
                // Same storage rule as the Android branch: a memory of 512 gives "512 GB", and a
                // memory of 1 gives "1 TB".
                storage = when (test.deviceBasicInfo.memory) {
                    1 -> "${test.deviceBasicInfo.memory} TB"
                    else -> "${test.deviceBasicInfo.memory} GB"
                }
                serialNumber = test.deviceBasicInfo.serialNumber ?: "N/A"
                imei1 = test.deviceBasicInfo.imei ?: "N/A"
                imei2 = test.deviceBasicInfo.imei2 ?: "N/A"
                network = test.deviceBasicInfo.bands ?: "N/A"
                carrier1 = test.deviceBasicInfo.carrier ?: "N/A"
                carrier2 = test.deviceBasicInfo.carrier2 ?: "N/A"
                salesRegion = test.deviceBasicInfo.salesRegion ?: "N/A"
                batteryLevel = "${test.deviceBatteryStatusInfo.batteryLevel ?: "0"} %"
                chargeMode = if (test.deviceBatteryStatusInfo.chargeMode == true) MR.strings.yes.localized() else MR.strings.no.localized()
                chargedTimes = "${test.deviceBatteryStatusInfo.chargeTimes}"
                temperature = test.deviceBatteryStatusInfo.temperature?.let { convertToCelsiusDegrees(it) + " °C" } ?: "N/A"
                batteryHealth = "${test.deviceBatteryStatusInfo.batteryHealth ?: "0"} %"
                activationLock = if (test.deviceAccountLocksInfo.activationLock == true) MR.strings.yes.localized() else MR.strings.no.localized()
                fmip = if (test.deviceAccountLocksInfo.FMIP == true) MR.strings.yes.localized() else MR.strings.no.localized()
                google = if (test.deviceAccountLocksInfo.google == true) MR.strings.yes.localized() else MR.strings.no.localized()
                mdm = if (test.deviceAccountLocksInfo.MDM == true) MR.strings.yes.localized() else MR.strings.no.localized()
                profileInstalled = "${test.deviceAccountLocksInfo.profileInstalled}"
                passcode = if (test.deviceAccountLocksInfo.passcode == true) MR.strings.yes.localized() else MR.strings.no.localized()
                // Only iOS tests fill the parts verification columns, again with "N/A" for each
                // missing field.
                devicePartsFingerPrint = test.devicePartsVerificationInfo.fingerPrint ?: "N/A"
                devicePartsFrontCamera = test.devicePartsVerificationInfo.frontCamera ?: "N/A"
                devicePartsBackCamera = test.devicePartsVerificationInfo.backCamera ?: "N/A"
                devicePartsBattery = test.devicePartsVerificationInfo.battery ?: "N/A"
                devicePartsScreen = test.devicePartsVerificationInfo.screen ?: "N/A"
                tristarIC = test.deviceInternalDiagnosticsInfo.tristarIC ?: "N/A"
                nfcIC = test.deviceInternalDiagnosticsInfo.nfcIC ?: "N/A"
                ambientLightIC = test.deviceInternalDiagnosticsInfo.ambientLightIC ?: "N/A"
                frontIRProjectorIC = test.deviceInternalDiagnosticsInfo.frontIRProjectorIC ?: "N/A"
                frontIRCameraIC = test.deviceInternalDiagnosticsInfo.frontIRCameraIC ?: "N/A"
                frontCameraIC = test.deviceInternalDiagnosticsInfo.frontCameraIC ?: "N/A"
                backCameraIC = test.deviceInternalDiagnosticsInfo.backCameraIC ?: "N/A"
                telephotoCameraIC = test.deviceInternalDiagnosticsInfo.telephotoCameraIC ?: "N/A"
                ultraWideCameraIC = test.deviceInternalDiagnosticsInfo.ultraWideCameraIC ?: "N/A"
                bluetoothIC = test.deviceInternalDiagnosticsInfo.bluetoothIC ?: "N/A"
                wifiIC = test.deviceInternalDiagnosticsInfo.wifiIC ?: "N/A"
                multiTouchIC = test.deviceInternalDiagnosticsInfo.multiTouchIC ?: "N/A"
                accelGyroIC = test.deviceInternalDiagnosticsInfo.accelGyroIC ?: "N/A"
                volumeUp = test.deviceExternalDiagnosticsInfo.volumeUp ?: "N/A"
                volumeDown = test.deviceExternalDiagnosticsInfo.volumeDown ?: "N/A"
                ringerOn = test.deviceExternalDiagnosticsInfo.ringerOn ?: "N/A"
                ringerOff = test.deviceExternalDiagnosticsInfo.ringerOff ?: "N/A"
                powerButton = test.deviceExternalDiagnosticsInfo.powerButton ?: "N/A"
                homeButton = test.deviceExternalDiagnosticsInfo.homeButton ?: "N/A"
                touchscreen = test.deviceExternalDiagnosticsInfo.touchscreen ?: "N/A"
                audioJack = test.deviceExternalDiagnosticsInfo.audioJack ?: "N/A"
                faceId = test.deviceExternalDiagnosticsInfo.faceId ?: "N/A"
                touchId = test.deviceExternalDiagnosticsInfo.touchId ?: "N/A"
                proximity = test.deviceExternalDiagnosticsInfo.proximity ?: "N/A"
                actionButton = test.deviceExternalDiagnosticsInfo.actionButton ?: "N/A"
                gps = test.deviceExternalDiagnosticsInfo.gps ?: "N/A"
                faceUnlock = test.deviceExternalDiagnosticsInfo.faceUnlock ?: "N/A"
                fingerprint = test.deviceExternalDiagnosticsInfo.fingerprint ?: "N/A"
                lateralButton = test.deviceExternalDiagnosticsInfo.lateralButton ?: "N/A"
            }
            is DeviceTest.Manual -> {
                // A manual test carries no readable device data, so every device column is "N/A".
                // The row still gets its trade-in, customer, store, cosmetic, check and campaign
                // values from the other fields of `item`.
                modelNumber = "N/A"
                identifier = "N/A"
                deviceOS = "N/A"
                deviceOSVersion = "N/A"
                storage = "N/A"
                serialNumber = "N/A"
                imei1 = "N/A"
                imei2 = "N/A"
                network = "N/A"
                carrier1 = "N/A"
                carrier2 = "N/A"
                salesRegion = "N/A"
                batteryLevel = "N/A"
                chargeMode = "N/A"
                chargedTimes = "N/A"
                temperature = "N/A"
                batteryHealth = "N/A"
                activationLock = "N/A"
                fmip = "N/A"
                google = "N/A"
                mdm = "N/A"
                profileInstalled = "N/A"
                passcode = "N/A"
                devicePartsFingerPrint = "N/A"
                devicePartsFrontCamera = "N/A"
                devicePartsBackCamera = "N/A"
                devicePartsBattery = "N/A"
                devicePartsScreen = "N/A"
                tristarIC = "N/A"
                nfcIC = "N/A"
                ambientLightIC = "N/A"
                frontIRProjectorIC = "N/A"
                frontIRCameraIC = "N/A"
                frontCameraIC = "N/A"
                backCameraIC = "N/A"
                telephotoCameraIC = "N/A"
                ultraWideCameraIC = "N/A"
                bluetoothIC = "N/A"
                wifiIC = "N/A"
                multiTouchIC = "N/A"
                accelGyroIC = "N/A"
                volumeUp = "N/A"
                volumeDown = "N/A"
                ringerOn = "N/A"
                ringerOff = "N/A"
                powerButton = "N/A"
                homeButton = "N/A"
                touchscreen = "N/A"
                audioJack = "N/A"
                faceId = "N/A"
                touchId = "N/A"
                proximity = "N/A"
                actionButton = "N/A"
                gps = "N/A"
                faceUnlock = "N/A"
                fingerprint = "N/A"
                lateralButton = "N/A"
            }
            // An item with no test at all is exported exactly like a manual one: all device
            // columns read "N/A".
            null -> {
                modelNumber = "N/A"
                identifier = "N/A"
                deviceOS = "N/A"
                deviceOSVersion = "N/A"
                storage = "N/A"
                serialNumber = "N/A"
                imei1 = "N/A"
                imei2 = "N/A"
                network = "N/A"
                carrier1 = "N/A"
                carrier2 = "N/A"
                salesRegion = "N/A"
                batteryLevel = "N/A"
                chargeMode = "N/A"
                chargedTimes = "N/A"
                temperature = "N/A"
                batteryHealth = "N/A"
                activationLock = "N/A"
                fmip = "N/A"
                google = "N/A"
                mdm = "N/A"
                profileInstalled = "N/A"
                passcode = "N/A"
                devicePartsFingerPrint = "N/A"
                devicePartsFrontCamera = "N/A"
                devicePartsBackCamera = "N/A"
                devicePartsBattery = "N/A"
                devicePartsScreen = "N/A"
                tristarIC = "N/A"
                nfcIC = "N/A"
                ambientLightIC = "N/A"
                frontIRProjectorIC = "N/A"
                frontIRCameraIC = "N/A"
                frontCameraIC = "N/A"
                backCameraIC = "N/A"
                telephotoCameraIC = "N/A"
                ultraWideCameraIC = "N/A"
                bluetoothIC = "N/A"
                wifiIC = "N/A"
                multiTouchIC = "N/A"
                accelGyroIC = "N/A"
                volumeUp = "N/A"
                volumeDown = "N/A"
                ringerOn = "N/A"
                ringerOff = "N/A"
                powerButton = "N/A"
                homeButton = "N/A"
                touchscreen = "N/A"
                audioJack = "N/A"
                faceId = "N/A"
                touchId = "N/A"
                proximity = "N/A"
                actionButton = "N/A"
                gps = "N/A"
                faceUnlock = "N/A"
                fingerprint = "N/A"
                lateralButton = "N/A"
            }
        }

        // The cosmetic info may be null. Each of its four columns (screen, back glass, frame, back
        // camera) then falls back to "N/A" independently, using the `name` of whichever parts are
        // present.
        val cosmetic = getCosmeticTestInfo(item.tradein)
        // Only checks belonging to this trade-in are kept, in the order they appear in
        // `checksData`. That order decides which check lands in column pair 1, 2, 3 or 4.
        val checks = checksData.filter { check -> check.tradeinId == item.tradein.id }
        // `getOrNull` makes a missing check harmless: with only two checks for a trade-in, pairs 3
        // and 4 get "N/A" descriptions and null values, instead of an index error.
        val check1Description = checks.getOrNull(0)?.description ?: "N/A"
        // The value stays a nullable Boolean so the row can tell three cases apart: null (no check
        // at this position) gives "N/A", true gives the localized "yes", and false gives "no".
        val check1Value = checks.getOrNull(0)?.checked
        val check2Description = checks.getOrNull(1)?.description ?: "N/A"
        val check2Value = checks.getOrNull(1)?.checked
        val check3Description = checks.getOrNull(2)?.description ?: "N/A"
        val check3Value = checks.getOrNull(2)?.checked
        val check4Description = checks.getOrNull(3)?.description ?: "N/A"
        // Any fifth or later check for the same trade-in is not exported, because the header has
        // exactly four check column pairs.
        val check4Value = checks.getOrNull(3)?.checked

        // The cells must stay in the same order as `columnRow`. Inserting or moving one here
        // without the matching header entry shifts every later column. The phone cell joins code
        // and number with a space, so code 44 and number 1234 give "44 1234". The campaign cell is
        // "yes" whenever a campaign exists. The grand total adds the campaign super value to the
        // trade-in cost, with 0.0 when there is no campaign or no super value. For example, a cost
        // of 150.0 plus a super value of 30.0 gives 180.0, and a cost of 150.0 with no campaign
        // stays 150.0. Both are then passed through `format2Decimals`, and a null result becomes
        // "N/A".
        listOf(
            item.tradein.uuid,
            item.tradein.status.translate(),
            item.tradein.paymentStatus.getTranslation(),
            item.tradein.createdAt.formatShortV6(),
            item.tradein.grade
                ?.getDescription(state.value.organization.tradeinGradingMode)
                ?: "N/A",
            item.tradein.cost.format2Decimals() ?: "N/A",
            item.customer.name,
            item.customer.email ?: "N/A",
            "${item.customer.phoneCode} ${item.customer.phoneNumber}",
            item.tradein.paymentMethod,
            item.fiscalCode?.fiscalCode ?: "N/A",
            item.fiscalCode?.countryCode ?: "N/A",
            check1Description,
            if(check1Value == null) "N/A"
                else if(check1Value) MR.strings.yes.localized()
                else MR.strings.no.localized(),
            check2Description,
            if(check2Value == null) "N/A"
                else if(check2Value) MR.strings.yes.localized()
                else MR.strings.no.localized(),
            check3Description,
            if(check3Value == null) "N/A"
                else if(check3Value) MR.strings.yes.localized()
                else MR.strings.no.localized(),
            check4Description,
            if(check4Value == null) "N/A"
                else if(check4Value) MR.strings.yes.localized()
                else MR.strings.no.localized(),
            item.store.name,
            item.store.cityName ?: "N/A",
            item.store.country?.code ?: "N/A",
            item.tradein.deviceManufacturer,
            item.tradein.deviceModel,
            modelNumber,
            identifier,
            deviceOS,
            deviceOSVersion,
            storage,
            item.tradein.color,
            serialNumber,
            imei1,
            imei2,
            item.tradein.imeiStatus ?: "N/A",
            network,
            carrier1,
            carrier2,
            item.tradein.carrierStatus,
            salesRegion,
            batteryLevel,
            chargeMode,
            chargedTimes,
            temperature,
            batteryHealth,
            activationLock,
            fmip,
            google,
            mdm,
            profileInstalled,
            passcode,
            devicePartsFingerPrint,
            devicePartsFrontCamera,
            devicePartsBackCamera,
            devicePartsBattery,
            devicePartsScreen,
            tristarIC,
            nfcIC,
            ambientLightIC,
            frontIRProjectorIC,
            frontIRCameraIC,
            frontCameraIC,
            backCameraIC,
            telephotoCameraIC,
            ultraWideCameraIC,
            bluetoothIC,
            wifiIC,
            multiTouchIC,
            accelGyroIC,
            volumeUp,
            volumeDown,
            ringerOn,
            ringerOff,
            powerButton,
            homeButton,
            touchscreen,
            audioJack,
            faceId,
            touchId,
            proximity,
            actionButton,
            gps,
            faceUnlock,
            fingerprint,
            lateralButton,
            cosmetic?.screen?.name ?: "N/A",
            cosmetic?.backScreen?.name ?: "N/A",
            cosmetic?.frame?.name ?: "N/A",
            cosmetic?.camera?.name ?: "N/A",
            if(item.tradein.haveAnAfterMarketReplacement==true) MR.strings.yes.localized()
                else MR.strings.no.localized(),
            item.tradein.cancellationDetail.replace(",","."),
            if(item.campaign!=null) MR.strings.yes.localized()
                else MR.strings.no.localized(),
            item.campaign?.marketingName ?: "N/A",
            item.campaign?.sku ?: "N/A",
            item.campaign?.brand ?: "N/A",
            item.campaign?.deviceModel ?: "N/A",
            item.campaign?.capacity ?: "N/A",
            item.campaign?.superValue?.format2Decimals() ?: "N/A",
            (item.tradein.cost + (item.campaign?.superValue ?: 0.0)).format2Decimals() ?: "N/A",
            item.campaign?.imei ?: "N/A",
            item.campaign?.serialNumber ?: "N/A",
            item.campaign?.ean ?: "N/A",
            if(item.campaign?.imeiSnValidated == true) MR.strings.yes.localized()
                else MR.strings.no.localized(),
        )
    }
        .map { it.map { it.splitCsv() } }

    // The header is placed first, followed by one row per report item in the order of `data`. With
    // an empty `data` list, the file holds only the header row.
    val output = listOf(columnRow) + rows

    // The whole table, header included, is handed to `Csv.createCSV` for `path` in one call. Its
    // integer result is the only signal the code below uses to decide whether the export
    // succeeded.
    val result = Csv.createCSV(path, output)

    // A result of exactly 1 selects the success title, message and `NotificationType.SUCCESS`. Any
    // other value selects the error title, message and `NotificationType.ERROR`. All three fields
    // test the same condition, so they always agree with each other.
    eventsMutableFlow.emit(
        TradeInsScreenModel.Events.Notification(
            title = if(result==1) MR.strings.download_successful_yes.localized()
                    else MR.strings.download_error.localized(),
            message = if(result==1) MR.strings.saved_to_use.localized()
                        else MR.strings.failed_to_download.localized(),
            type = if(result==1) NotificationType.SUCCESS
                    else NotificationType.ERROR
        )
    )
}
