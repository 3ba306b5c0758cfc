/*
 * Declares five step constants, three numbered and two named, with no data attached.
 */
package com.ralrovio.tradeins.buybacks

enum class CampaignStep{
    STEP_1, STEP_2, STEP_3, Campaigns, ImeiValidation
}
