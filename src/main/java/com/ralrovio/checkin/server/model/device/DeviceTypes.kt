/*
 * Device kinds, each with the lowercase text value it carries.
 */
package com.ralrovio.checkin.server.model.device

enum class DeviceTypes(val value: String) {
    SMARTPHONE("smartphone"),
    TABLET("tablet"),
}
