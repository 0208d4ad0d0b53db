/*
 * Edits two SyncSettings flags and links to the account, permissions and menu screens.
 * SyncSettings is built once per composition, and each switch writes straight to it when toggled.
 * SwitchRow keeps its own copy of the value for display.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.ui.components.*

@Composable
fun SettingsScreen(onBack: () -> Unit, onHome: () -> Unit, onAccount: () -> Unit, onPermissions: () -> Unit) {
    val ctx = LocalContext.current
    val s = remember { SyncSettings(ctx) }
    GlassScaffold(stringResource(R.string.menu_settings)) {
        SwitchRow(stringResource(R.string.settings_share_location), s.shareLocation) { s.shareLocation = it }
        SwitchRow(stringResource(R.string.settings_relay), s.relayEnabled) { s.relayEnabled = it }
        LabelButton(stringResource(R.string.menu_friends), onAccount)
        LabelButton(stringResource(R.string.perm_title), onPermissions)
        LabelButton(stringResource(R.string.back_to_menu), onHome)
        LabelButton(stringResource(R.string.nav_back), onBack)
    }
}

/** The whole row toggles, so the label and the switch are one node. */
@Composable
private fun SwitchRow(label: String, initial: Boolean, onChange: (Boolean) -> Unit) {
    // Seeded from initial on first composition only; later values of initial are ignored.
    var on by remember { mutableStateOf(initial) }
    // The row handles the click and the toggle semantics. The switch has a null handler, so it
    // draws the state without taking clicks itself.
    Row(Modifier.fillMaxWidth().toggleable(on) { on = it; onChange(it) }, verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes the switch to the end of the row.
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = null)
    }
}

/** A full-width outlined button with a white label (the screens of this package). */
@Composable
internal fun LabelButton(label: String, onClick: () -> Unit) {
    // Shared by the other screens in this package.
    GlassOutlinedButton(onClick, Modifier.fillMaxWidth()) { Text(label) }
}
