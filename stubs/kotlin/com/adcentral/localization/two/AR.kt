// Stands in for the AdCentral localization library's AR resources: moko StringResources over
// stubs/resources/localization/AR.properties (plain English).
package com.adcentral.localization.two

import dev.icerock.moko.resources.StringResource

object AR {
    private const val BUNDLE = "localization/AR"

    object strings {
        val after_market_replacement = StringResource(AR::class.java.classLoader, BUNDLE, "after_market_replacement")
        val back_camera_internal_diagnostics = StringResource(AR::class.java.classLoader, BUNDLE, "back_camera_internal_diagnostics")
        val back_camera_parts_verification = StringResource(AR::class.java.classLoader, BUNDLE, "back_camera_parts_verification")
        val blacklisted = StringResource(AR::class.java.classLoader, BUNDLE, "blacklisted")
        val campaign = StringResource(AR::class.java.classLoader, BUNDLE, "campaign")
        val campaign_brand = StringResource(AR::class.java.classLoader, BUNDLE, "campaign_brand")
        val campaign_capacity = StringResource(AR::class.java.classLoader, BUNDLE, "campaign_capacity")
        val campaign_device_ean = StringResource(AR::class.java.classLoader, BUNDLE, "campaign_device_ean")
        val campaign_device_imei = StringResource(AR::class.java.classLoader, BUNDLE, "campaign_device_imei")
        val campaign_device_sn = StringResource(AR::class.java.classLoader, BUNDLE, "campaign_device_sn")
        val campaign_imei_or_sn_validated = StringResource(AR::class.java.classLoader, BUNDLE, "campaign_imei_or_sn_validated")
        val campaign_model = StringResource(AR::class.java.classLoader, BUNDLE, "campaign_model")
        val campaign_super_value = StringResource(AR::class.java.classLoader, BUNDLE, "campaign_super_value")
        val canceled = StringResource(AR::class.java.classLoader, BUNDLE, "canceled")
        val chimaera_locked = StringResource(AR::class.java.classLoader, BUNDLE, "chimaera_locked")
        val contract_checkbox_description = StringResource(AR::class.java.classLoader, BUNDLE, "contract_checkbox_description")
        val contract_checkbox_value = StringResource(AR::class.java.classLoader, BUNDLE, "contract_checkbox_value")
        val cosmetic_back_camera = StringResource(AR::class.java.classLoader, BUNDLE, "cosmetic_back_camera")
        val cosmetic_back_glass = StringResource(AR::class.java.classLoader, BUNDLE, "cosmetic_back_glass")
        val cosmetic_frame = StringResource(AR::class.java.classLoader, BUNDLE, "cosmetic_frame")
        val cosmetic_screen = StringResource(AR::class.java.classLoader, BUNDLE, "cosmetic_screen")
        val customer_country_code = StringResource(AR::class.java.classLoader, BUNDLE, "customer_country_code")
        val customer_email = StringResource(AR::class.java.classLoader, BUNDLE, "customer_email")
        val customer_fiscal_code = StringResource(AR::class.java.classLoader, BUNDLE, "customer_fiscal_code")
        val customer_payment_method = StringResource(AR::class.java.classLoader, BUNDLE, "customer_payment_method")
        val customer_phone_number = StringResource(AR::class.java.classLoader, BUNDLE, "customer_phone_number")
        val device_brand = StringResource(AR::class.java.classLoader, BUNDLE, "device_brand")
        val device_os = StringResource(AR::class.java.classLoader, BUNDLE, "device_os")
        val front_camera_internal_diagnostics = StringResource(AR::class.java.classLoader, BUNDLE, "front_camera_internal_diagnostics")
        val front_camera_parts_verification = StringResource(AR::class.java.classLoader, BUNDLE, "front_camera_parts_verification")
        val grading_was_updated = StringResource(AR::class.java.classLoader, BUNDLE, "grading_was_updated")
        val grand_total = StringResource(AR::class.java.classLoader, BUNDLE, "grand_total")
        val imei_serial_number = StringResource(AR::class.java.classLoader, BUNDLE, "imei_serial_number")
        val imei_verification_interrupted = StringResource(AR::class.java.classLoader, BUNDLE, "imei_verification_interrupted")
        val imei_verification_unavailable = StringResource(AR::class.java.classLoader, BUNDLE, "imei_verification_unavailable")
        val marketing_name = StringResource(AR::class.java.classLoader, BUNDLE, "marketing_name")
        val mdm = StringResource(AR::class.java.classLoader, BUNDLE, "mdm")
        val payment_status = StringResource(AR::class.java.classLoader, BUNDLE, "payment_status")
        val purchased_price = StringResource(AR::class.java.classLoader, BUNDLE, "purchased_price")
        val sku = StringResource(AR::class.java.classLoader, BUNDLE, "sku")
        val store = StringResource(AR::class.java.classLoader, BUNDLE, "store")
        val store_name = StringResource(AR::class.java.classLoader, BUNDLE, "store_name")
        val super_value = StringResource(AR::class.java.classLoader, BUNDLE, "super_value")
        val trade_in_status = StringResource(AR::class.java.classLoader, BUNDLE, "trade_in_status")
        val tradein_updated = StringResource(AR::class.java.classLoader, BUNDLE, "tradein_updated")
        val unable_to_tradein = StringResource(AR::class.java.classLoader, BUNDLE, "unable_to_tradein")
    }
}
