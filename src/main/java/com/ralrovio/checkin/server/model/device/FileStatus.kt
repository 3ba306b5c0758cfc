/*
 * Whether a file was uploaded or ended in error.
 */
package com.ralrovio.checkin.server.model.device

enum class FileStatus {
    UPLOADED, ERROR
}
