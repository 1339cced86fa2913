package org.velvador.launcher.model

/**
 * Defaults are computed once at construction, so copy(phoneNumber = x) keeps the old
 * normalizedNumber. "(02) 9555-1234" gives "0295551234".
 */
data class ContactInfo(
    val id: String,
    val name: String,
    val phoneNumber: String,
    // Keeps only digits and '+' from the raw number
    val normalizedNumber: String = phoneNumber.filter { it.isDigit() || it == '+' },
    val photoUri: String? = null,
    val phoneType: String = "Mobile"
)
