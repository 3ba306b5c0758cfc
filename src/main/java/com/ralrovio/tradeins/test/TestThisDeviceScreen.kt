package com.ralrovio.tradeins.test

/**
 * Carrier text constant; as a const it is inlined wherever used.
 */
const val CHIMAERA_CARRIER = "CHIMAERA DEVICE POLICY"
