package com.ralrovio.tradeins.imei

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.adcentral.localization.MR
import com.ralrovio.checkin.base.compose.svgResource
import com.ralrovio.checkin.base.format2Decimals
import com.ralrovio.checkin.base.util.Roboto

import dev.icerock.moko.resources.compose.stringResource

// Offer block: a fire icon, the offer label and the offer price, laid out in columns and rows.
@Composable
private fun BuyBackImeiOfferBlock(state: State<BuyBackImeiScreenModel.State>) {
  // Padding comes before width, so the 579dp applies inside the 16dp padding and the block takes
  // 611dp overall.
  Column(
    modifier = Modifier
      .padding(16.dp)
      .width(579.dp)
  ) {
    // SpaceBetween keeps the label group at the start and the price at the far end.
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Column(
      ) {
        Row(
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          Column() {
            // A null description leaves the icon out of accessibility services.
            Image(
              painter = svgResource("icons/fire.svg"),
              modifier = Modifier.size(40.dp),
              contentDescription = null
            )
          }
          Column() {
            // The colon is added after the localized label, and the label is cut to one ellipsized
            // line.
            Text(
              text = stringResource(MR.strings.offer_for_this_device) + ":",
              color = Color(0xFF434343),
              fontSize = 24.sp,
              fontWeight = FontWeight.W700,
              fontFamily = Roboto.regular,
              lineHeight = 26.sp,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1,
            )
          }
        }
      }
      Column() {
        // When the store has no country or that country has no prefix, the price falls back to
        // "$"; the space between prefix and amount is always kept.
        val currencyPrefix = state.value.store.country?.currencyPrefix ?: "$"
        // A missing offer shows "-", so with no country either the price reads "$ -".
        val offer = state.value.offer?.format2Decimals() ?: "-"
        Text(
          text = "$currencyPrefix $offer",
          color = Color(0xFF434343),
          fontSize = 24.sp,
          fontWeight = FontWeight.W700,
          fontFamily = Roboto.regular,
          lineHeight = 26.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
      }
    }
  }
}
