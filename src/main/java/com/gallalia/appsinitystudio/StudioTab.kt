/*
 * Lists the four studio tabs, each pairing a constant with its display label.
 */
package com.gallalia.appsinitystudio

enum class StudioTab(val label: String) {
    Home("Home"),
    Analytics("Analytics"),
    Reviews("Reviews"),
    Account("Account")
}
