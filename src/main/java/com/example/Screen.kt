/*
 * Lists the four destinations that JaheshAppNav switches between.
 */
package com.example

enum class Screen {
    LOGIN,
    HOME,
    RECORD,
    DETAIL
}
