/*
 * Four fixed IMEI states; the enum holds values only, no behaviour.
 */
package com.ralrovio.tradeins.test

enum class IMEIStatus {
    CLEAN, SETUP_NEEDED, GRAYLISTED, BLACKLISTED
}
