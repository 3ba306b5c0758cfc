/*
 * Copies the manual checks with only the liquid-contact answer set; passing null clears it.
 */
package com.ralrovio.tradeins.test

internal fun withInContactWithLiquid(
    gradingData: TestThisDeviceScreenModel.ManualTestsChecks,
    isInContactWithLiquid: Boolean?,
): TestThisDeviceScreenModel.ManualTestsChecks = gradingData.copy(isInContactWithLiquid = isInContactWithLiquid)
