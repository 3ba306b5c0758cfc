// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradein

enum class TradeinTabletManualTestTypes {
    SCREEN, FRAME, BACK_COVER, CAMERAS, BUTTONS, SPEAKERS, CHARGING_PORT
}
