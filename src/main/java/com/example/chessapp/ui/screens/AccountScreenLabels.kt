/*
 * Composable text labels for the account screen: each reads its string from resources, so the
 * wording follows the device locale, and draws it in white. The RowScope or ColumnScope receiver
 * means a label can only be called inside that layout's content lambda, such as a Button's Row
 * content.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R

@Composable
internal fun RowScope.accountResetAvatarLabel() {
    Text(
        stringResource(R.string.account_reset_avatar),
        color = Color.White
    )
}

@Composable
internal fun RowScope.accountChooseLevelLabel() {
    Text(
        stringResource(R.string.account_choose_level),
        color = Color.White
    )
}

/**
 * Needs a Column receiver because it emits a titleMedium heading, a 6 dp gap and a smaller note as
 * three stacked children.
 */
@Composable
internal fun ColumnScope.accountDriveBackupSection() {
    Text(
        stringResource(R.string.account_drive_backup_title),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
    Spacer(Modifier.height(6.dp))
    // The note is white at 0.6 alpha, so it reads dimmer than the heading above it.
    Text(
        stringResource(R.string.account_drive_backup_unavailable),
        color = Color.White.copy(alpha = 0.6f),
        style = MaterialTheme.typography.bodySmall
    )
}
