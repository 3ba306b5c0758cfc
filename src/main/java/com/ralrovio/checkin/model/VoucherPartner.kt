/*
 * Names the voucher partners and maps each to its template file. The `when` is exhaustive, so
 * adding a partner needs a new branch.
 */
package com.ralrovio.checkin.model

/** The partner that issues a trade-in voucher. */
enum class VoucherPartner {
    SMARTPHONE_CASH, CLEVER_MOBILE_RECYCLING
}

/** The voucher template of a partner. */
fun getFileName(partner: VoucherPartner): String = when (partner) {
    VoucherPartner.SMARTPHONE_CASH -> "Voucher-Smartphone-Cash.pdf"
    VoucherPartner.CLEVER_MOBILE_RECYCLING -> "Voucher-Clever-Mobile-Recycling.pdf"
}
