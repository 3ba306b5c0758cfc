/*
 * Returns a copy of the given manual checks with only the aftermarket-replacement answer changed;
 * null is accepted.
 */
package com.ralrovio.tradeins.test

internal fun withAfterMarketReplacement(
    gradingData: TestThisDeviceScreenModel.ManualTestsChecks,
    haveAnAfterMarketReplacement: Boolean?,
): TestThisDeviceScreenModel.ManualTestsChecks =
    gradingData.copy(haveAnAfterMarketReplacement = haveAnAfterMarketReplacement)
