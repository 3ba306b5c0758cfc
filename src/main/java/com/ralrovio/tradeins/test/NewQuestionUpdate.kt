/*
 * Copies the manual checks with only newQuestion replaced; null is allowed.
 */
package com.ralrovio.tradeins.test

internal fun withNewQuestion(
    gradingData: TestThisDeviceScreenModel.ManualTestsChecks,
    newQuestion: Boolean?,
): TestThisDeviceScreenModel.ManualTestsChecks = gradingData.copy(newQuestion = newQuestion)
