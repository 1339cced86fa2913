package org.velvador.launcher.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.velvador.launcher.model.ContactInfo

/**
 * Phone contacts, SMS and the dialer. Contacts come from the contacts provider's phone rows.
 */
class ContactsService(private val context: Context) {

    private val smsPrefixes = listOf(":sms: ", ":sms:", "sms: ", "sms:", ":sms ", "sms ", ":text ", "text ")

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    fun hasSmsPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    /** One entry per name and number, sorted by name; empty without the permission. */
    suspend fun loadContacts(): List<ContactInfo> = withContext(Dispatchers.IO) {
        if (!hasPermission()) return@withContext emptyList()
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
        )
        val result = mutableListOf<ContactInfo>()
        try {
            context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(1) ?: continue
                    val number = c.getString(2) ?: continue
                    val typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.resources, c.getInt(4), c.getString(5)).toString()
                    result.add(ContactInfo(id = c.getString(0) ?: "", name = name, phoneNumber = number, photoUri = c.getString(3), phoneType = typeLabel))
                }
            }
        } catch (_: Exception) {
        }
        result.distinctBy { it.name.lowercase() to it.normalizedNumber }.sortedBy { it.name.lowercase() }
    }

    /** Name starts, then word starts, then name or number containing the query. */
    fun searchContacts(query: String, contacts: List<ContactInfo>, limit: Int): List<ContactInfo> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        val digits = q.filter { it.isDigit() }
        return contacts.mapNotNull { contact ->
            val name = contact.name.lowercase()
            val rank = when {
                name.startsWith(q) -> 0
                name.split(" ", "-", ".").any { it.startsWith(q) } -> 1
                name.contains(q) -> 2
                digits.length >= 3 && contact.normalizedNumber.contains(digits) -> 3
                else -> return@mapNotNull null
            }
            rank to contact
        }.sortedBy { it.first }.map { it.second }.take(limit)
    }

    /** At least three digits, and nothing but digits and `+-() `. */
    fun isPhoneNumber(s: String): Boolean {
        val t = s.trim()
        return t.count { it.isDigit() } >= 3 && t.all { it.isDigit() || it in "+-() " }
    }

    /**
     * "sms <recipient> <message>" (also ":sms", "text", "sms:"). The recipient is the longest contact name
     * the rest starts with, else its first word, which resolves to itself when it is a number.
     */
    fun parseSmsQuery(input: String, contacts: List<ContactInfo>): SmsParseResult {
        val trimmed = input.trimStart().let { if (it.trimEnd().lowercase() in listOf("sms", ":sms", "text", ":text")) it.trimEnd() + " " else it }
        val prefix = smsPrefixes.firstOrNull { trimmed.startsWith(it, ignoreCase = true) }
            ?: return SmsParseResult(false, "", "")
        val rest = trimmed.substring(prefix.length).trimStart()
        val byName = contacts.filter { c -> c.name.isNotBlank() &&
            rest.startsWith(c.name, ignoreCase = true) && (rest.length == c.name.length || rest[c.name.length].isWhitespace())
        }.maxByOrNull { it.name.length }
        if (byName != null) {
            return SmsParseResult(true, byName.name, rest.substring(byName.name.length).trim(), byName, byName.phoneNumber, listOf(byName))
        }
        val parts = rest.split(Regex("\\s+"), limit = 2)
        val recipient = parts[0]
        val message = parts.getOrNull(1)?.trim() ?: ""
        if (isPhoneNumber(recipient)) return SmsParseResult(true, recipient, message, resolvedNumber = recipient)
        return SmsParseResult(true, recipient, message, candidateContacts = searchContacts(recipient, contacts, 6))
    }

    /** Sends through SmsManager with the permission, else hands the message to the SMS app. */
    fun sendSms(number: String, body: String): Boolean {
        if (!hasSmsPermission()) {
            return openSmsApp(number, body)
        }
        return try {
            @Suppress("DEPRECATION") val sms = SmsManager.getDefault()
            // Up to 70 characters fit one SMS in any encoding; longer texts are divided as their
            // encoding needs and go out in parts when they do not fit one.
            val parts = if (body.length > 70) sms.divideMessage(body) else arrayListOf(body)
            if (parts.size > 1) sms.sendMultipartTextMessage(number, null, parts, null, null)
            else sms.sendTextMessage(number, null, body, null, null)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun openSmsApp(number: String, message: String): Boolean = start(
        Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)).apply {
            if (message.isNotBlank()) putExtra("sms_body", message)
        }
    )

    fun dialPhoneNumber(number: String): Boolean =
        start(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number.trim(), null)))

    private fun start(intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        false
    }
}
