/*
 * Builds the starting manual checks from grading data and a Prolog response, passing null for the
 * five remaining constructor arguments.
 */
package com.ralrovio.tradeins.test

import com.ralrovio.gsm.client.PrologMobileContentResponse

internal fun manualTestsChecksOf(
    gradingData: TestThisDeviceScreenModel.GradingData,
    prologResponse: PrologMobileContentResponse,
): TestThisDeviceScreenModel.ManualTestsChecks =
    TestThisDeviceScreenModel.ManualTestsChecks(gradingData, prologResponse, null, null, null, null, null)
