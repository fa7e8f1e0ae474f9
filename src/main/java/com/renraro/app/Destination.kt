/*
 * Holds one bottom-bar entry: the route to open, its icon text, and its label.
 */
package com.renraro.app

internal data class Destination(val route: String, val emoji: String, val label: String)
