/*
 * Shows whether each mesh permission is granted, asks for the missing ones and copies the network
 * log to the clipboard. The list is read on first composition and read again in the requester's
 * callback, so it follows the user's answer.
 */
package com.example.chessapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.ui.components.*

@Composable
fun PermissionsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Pairs each permission with its grant flag, in the order of AppPermissions.mesh.
    fun states() = AppPermissions.mesh.map { it to (ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) }
    var granted by remember { mutableStateOf(states()) }
    val request = rememberPermissionRequester(AppPermissions.mesh, stringResource(R.string.mesh_permission_title),
        stringResource(R.string.mesh_permission_text)) { granted = states() }
    GlassScaffold(stringResource(R.string.perm_title)) {
        granted.forEach { (p, ok) ->
            Text(stringResource(if (ok) R.string.perm_on else R.string.perm_off, p.substringAfterLast('.')), color = Color.White)
        }
        GlassButton(request, Modifier.fillMaxWidth(), content = PermissionsScreenLabels.permGrant)
        GlassOutlinedButton({
            // Copies the log as it is at the moment of the tap, with the clip label log.
            ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("log", NetworkLog.text()))
        }, Modifier.fillMaxWidth(), content = PermissionsScreenLabels.diagCopyLog)
        LabelButton(stringResource(R.string.nav_back), onBack)
    }
}
