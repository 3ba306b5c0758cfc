/*
 * Copies the manual checks, changing only the carrier-lock answer, which may be null.
 */
package com.ralrovio.tradeins.test

internal fun withCarrierLocked(
    gradingData: TestThisDeviceScreenModel.ManualTestsChecks,
    isCarrierLocked: Boolean?,
): TestThisDeviceScreenModel.ManualTestsChecks = gradingData.copy(isCarrierLocked = isCarrierLocked)
