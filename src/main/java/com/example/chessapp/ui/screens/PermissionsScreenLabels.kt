/*
 * Supplies the content lambdas for the permissions screen's glass buttons. Each one draws a
 * localized string in white with the default text style.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

// Shared label contents for the glass buttons on the permissions screen.
internal object PermissionsScreenLabels {
    val diagCopyLog: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.diag_copy_log), color = Color.White)
    }

    /**
     * Same pattern as diagCopyLog: a single shared lambda that only reads perm_grant.
     */
    val permGrant: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.perm_grant), color = Color.White)
    }

}
