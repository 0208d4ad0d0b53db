/*
 * The account screen edits the stored profile. Changes to the avatar (picked or reset), the rating
 * level and, through its Save button, the name all go through save. save writes to ProfileStore
 * and replaces the local state, so the screen redraws from what was saved. The name field keeps
 * its own draft, which is stored only when Save is pressed.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.data.Profile
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.ui.components.*

/** The Base64 image clipped to a circle, or a plain grey circle when there is none. */
@Composable
fun AvatarCircle(base64: String?, size: Dp) {
    // The image is null both when there is no avatar and when it cannot be decoded; either way the
    // grey circle shows.
    val image = rememberImage(base64)
    val m = Modifier.size(size).clip(CircleShape)
    if (image != null) Image(image, null, m, contentScale = ContentScale.Crop) else Box(m.background(Color.Gray))
}

@Composable
fun AccountScreen(onBack: () -> Unit) {
    // ProfileStore is read once, on first composition; after that, only save updates this state.
    var profile by remember { mutableStateOf(ProfileStore.get()) }
    // The store is written first and the state second; the state change is what redraws the
    // screen.
    fun save(p: Profile) { ProfileStore.save(p); profile = p }
    var name by remember { mutableStateOf(profile.name) }
    var levels by remember { mutableStateOf(false) }
    // The picked image is applied to the profile as it is at that moment, so earlier saves are
    // kept.
    val pick = rememberImagePicker { save(profile.copy(avatarBase64 = it)) }
    GlassScaffold(stringResource(R.string.menu_account)) {
        Box(Modifier.clickable(onClick = pick)) { AvatarCircle(profile.avatarBase64, 96.dp) }
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.account_name)) })
        // A blank name is not saved, and the saved name is trimmed.
        LabelButton(stringResource(R.string.account_save)) { if (name.isNotBlank()) save(profile.copy(name = name.trim())) }
        Text(stringResource(R.string.friends_elo_value, profile.elo), color = Color.White)
        GlassOutlinedButton({ levels = !levels }, Modifier.fillMaxWidth()) { accountChooseLevelLabel() }
        // The four levels set the rating to 800, 1200, 1600 and 2000.
        if (levels) stringArrayResource(R.array.account_levels).forEachIndexed { i, level ->
            val elo = 800 + 400 * i
            // Choosing a level saves it and closes the list.
            LabelButton("$level · $elo") { save(profile.copy(elo = elo)); levels = false }
        }
        // Setting null brings back the grey circle from AvatarCircle.
        GlassOutlinedButton({ save(profile.copy(avatarBase64 = null)) }, Modifier.fillMaxWidth()) { accountResetAvatarLabel() }
        accountDriveBackupSection()
        LabelButton(stringResource(R.string.nav_back), onBack)
    }
}
