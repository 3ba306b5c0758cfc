/*
 * Sets the screen state's allowSkipValidations flag: standard organizations take it from the
 * organization that the repository's AdCentral id points to, and other types use their own flag.
 */
package com.ralrovio.tradeins.purchase

import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.OrganizationTypes

import kotlinx.coroutines.flow.update

internal suspend fun BuyBackPurchaseScreenModel.applyOrganization(
    organization: Organization
) {
    if (organization.type == OrganizationTypes.STANDARD) {
        // Standard organizations take the skip-validation flag from their AdCentral organization
        val adCentralOrganizationId = organizationRepository.getAdCentralOrganizationId() ?: return
        val org = organizationRepository.getOrganizationById(
            adCentralOrganizationId
        )
        // A null lookup result turns skipping off.
        mutableState.update {
            it.copy(
                allowSkipValidations = org?.allowSkipTradeInValidations ?: false
            )
        }
    } else {
        mutableState.update {
            it.copy(
                allowSkipValidations = organization.allowSkipTradeInValidations
            )
        }
    }
}
