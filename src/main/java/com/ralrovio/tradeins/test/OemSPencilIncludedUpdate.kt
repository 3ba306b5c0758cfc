/*
 * Copies the manual checks, changing only isOriginalOemSPencilIncluded; null is accepted.
 */
package com.ralrovio.tradeins.test

internal fun withOemSPencilIncluded(
    gradingData: TestThisDeviceScreenModel.ManualTestsChecks,
    isOriginalOemSPencilIncluded: Boolean?,
): TestThisDeviceScreenModel.ManualTestsChecks =
    gradingData.copy(isOriginalOemSPencilIncluded = isOriginalOemSPencilIncluded)
