/*
 * The kinds of notification: success, error, warning, info and wait.
 */
package com.ralrovio.checkin.model

enum class NotificationType { SUCCESS, ERROR, WARNING, INFO, WAIT }
