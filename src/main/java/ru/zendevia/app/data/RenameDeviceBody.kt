/*
 * Holds the custom name to assign to a device.
 */
package ru.zendevia.app.data

data class RenameDeviceBody(val customName: String)
