package com.zalroren.snapgym.utils

/**
 * A language offered in the picker: code is what LocaleHelper stores, name is what the row shows.
 */
data class Language(
    val code: String,
    val name: String
)
