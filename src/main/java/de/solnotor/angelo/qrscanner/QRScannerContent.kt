package de.solnotor.angelo.qrscanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared content of the scanner's cancel button
object QRScannerContent {
    /**
     * Kept as one shared instance so recompositions reuse it instead of allocating anew.
     */
    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
