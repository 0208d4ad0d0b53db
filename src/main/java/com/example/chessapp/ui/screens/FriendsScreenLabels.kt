/*
 * Composable white button labels for the battery gate and the mesh join action, each taking its
 * text from string resources. The RowScope receiver fits them into a Button's content lambda.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

/**
 * Uses titleMedium, so it renders larger than the recheck and join labels, which keep the default
 * text style.
 */
@Composable
internal fun RowScope.batteryGateOpenButtonLabel() {
    Text(
        stringResource(R.string.battery_gate_open),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
internal fun RowScope.batteryGateRecheckButtonLabel() {
    Text(
        stringResource(R.string.battery_gate_recheck),
        color = Color.White
    )
}

@Composable
internal fun RowScope.meshJoinGameButtonLabel() {
    Text(
        stringResource(R.string.mesh_join_game),
        color = Color.White
    )
}
