/*
 * A closed set of search result kinds, so a `when` over them can be exhaustive without an `else`
 * branch.
 */
package org.velvador.launcher.model

sealed class SearchItem {
    data class App(val app: AppInfo) : SearchItem()
    data class Contact(val contact: ContactInfo, val isSmsMode: Boolean = false) : SearchItem()
    data class DirectDial(val number: String) : SearchItem()
    data class DirectSms(val draft: SmsDraft) : SearchItem()
}
