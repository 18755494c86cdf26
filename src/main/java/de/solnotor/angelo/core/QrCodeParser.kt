package de.solnotor.angelo.core

object QrCodeParser {
    /**
     * The card's code in a scanned QR code's text: the link's last path segment, query and
     * fragment dropped, when it is all digits (leading zeros kept); else null.
     */
    fun extractCode(qr: String): String? =
        qr.substringBefore('#').substringBefore('?').substringAfterLast('/')
            .takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }
}
