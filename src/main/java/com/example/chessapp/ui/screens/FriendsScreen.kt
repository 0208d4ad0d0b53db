/*
 * Lists the peers that MeshRegistry currently reports and lets the user join a game that any of
 * them is hosting. While the app is not exempt from battery optimisation, a card at the top links
 * to the system request. The exemption is read on first composition and is read again only when
 * the user taps the recheck button. Each peer card combines the mesh data with the last-seen time
 * that PresenceTracker holds for the peer's user id.
 */
package com.example.chessapp.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateUtils
import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshSource
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.ui.components.*

@Composable
fun FriendsScreen(onBack: () -> Unit, onPlayWithFriend: (String, Boolean) -> Unit, onGoHome: () -> Unit, onOpenSettings: () -> Unit) {
    val ctx = LocalContext.current
    // The mesh runs in the background only when exempt from battery optimisation.
    fun exempt() = ctx.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(ctx.packageName)
    // Read once, so coming back from the system dialog does not refresh it; the user has to tap
    // recheck.
    var batteryOk by remember { mutableStateOf(exempt()) }
    val tracker = remember { PresenceTracker(ctx) }
    val peers by MeshRegistry.peers.collectAsState()
    val dim = Color.White.copy(alpha = 0.7f)
    GlassScaffold(stringResource(R.string.menu_friends)) {
        if (!batteryOk) GlassCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.friends_battery), color = Color.White)
            GlassButton({
                // Opens the system prompt for this package only.
                ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + ctx.packageName)))
            }) { batteryGateOpenButtonLabel() }
            GlassOutlinedButton({ batteryOk = exempt() }) { batteryGateRecheckButtonLabel() }
        }
        if (peers.isEmpty()) Text(stringResource(R.string.friends_none), color = dim)
        peers.forEach { p ->
            GlassCard(Modifier.fillMaxWidth()) {
                Text(p.name, color = Color.White)
                p.elo?.let { Text(stringResource(R.string.friends_elo_value, it), color = dim) }
                // Null when the peer has no user id or the tracker has no time for it, and the
                // text below then falls back to friends_never.
                val seen = p.userId?.let(tracker::lastSeen)?.let { DateUtils.getRelativeTimeSpanString(it).toString() }
                Text("${p.source.name} · ${seen ?: stringResource(R.string.friends_never)}", color = dim)
                // The second argument is true only for Bluetooth peers.
                if (p.hosting) GlassButton({ onPlayWithFriend(p.address, p.source == MeshSource.BLUETOOTH) }) { meshJoinGameButtonLabel() }
            }
        }
        LabelButton(stringResource(R.string.menu_settings), onOpenSettings)
        LabelButton(stringResource(R.string.back_to_menu), onGoHome)
        LabelButton(stringResource(R.string.nav_back), onBack)
    }
}
