// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.checkin

enum class CheckinTableFilterTypes {
    DATE, STATUS
}
