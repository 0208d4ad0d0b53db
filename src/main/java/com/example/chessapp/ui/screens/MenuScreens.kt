/*
 * Draws the main menu, the choice of opponent type and the two game setup screens. The setup
 * screens keep each choice in remembered state and pass them all to onStart only when Start is
 * pressed. The local-play menu button instead starts the game on the view model itself and then
 * navigates. WideButton and Caption give every screen the same full-width buttons and white
 * section headings.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.ui.components.ChoiceRow
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.viewmodel.GameViewModel

@Composable
private fun WideButton(label: Int, filled: Boolean = true, onClick: () -> Unit) {
    // Filled gives the primary glass button; otherwise it falls back to the outlined LabelButton
    // used for lower-priority entries.
    if (filled) GlassButton(onClick, Modifier.fillMaxWidth()) { Text(stringResource(label)) }
    else LabelButton(stringResource(label), onClick)
}

@Composable
private fun Caption(label: Int) = Text(stringResource(label), color = Color.White, style = MaterialTheme.typography.titleSmall)

@Composable
private fun ColorChoice(selected: PieceColor, onSelect: (PieceColor) -> Unit) {
    val names = listOf(stringResource(R.string.color_white), stringResource(R.string.color_black))
    // Labels are picked by ordinal, so this list must stay in the order of PieceColor.entries.
    ChoiceRow(PieceColor.entries, selected, { names[it.ordinal] }, onSelect)
}

@Composable
fun MainMenuScreen(
    vm: GameViewModel, onLocalPlay: () -> Unit, onQuickAi: () -> Unit, onVsAi: () -> Unit, onPuzzles: () -> Unit,
    onVsPlayer: () -> Unit, onSettings: () -> Unit, onAccount: () -> Unit, onFriends: () -> Unit,
) = GlassScaffold(stringResource(R.string.app_name)) {
    // "Local play" is a one-device game from the start position, without a clock.
    WideButton(R.string.menu_local_play) { vm.startVsPlayerLocal(TimeControl.UNLIMITED, PieceColor.WHITE); onLocalPlay() }
    // These entries only navigate and start nothing on the view model.
    WideButton(R.string.menu_quick_ai, onClick = onQuickAi)
    WideButton(R.string.menu_vs_ai, onClick = onVsAi)
    WideButton(R.string.menu_puzzles, onClick = onPuzzles)
    WideButton(R.string.menu_vs_player, onClick = onVsPlayer)
    // The last three entries pass false and so render as outlined buttons.
    WideButton(R.string.menu_friends, false, onFriends)
    WideButton(R.string.menu_account, false, onAccount)
    WideButton(R.string.menu_settings, false, onSettings)
}

@Composable
fun VsPlayerChoiceScreen(onWirelessNearby: () -> Unit, onSharedDevice: () -> Unit, onBack: () -> Unit) =
    GlassScaffold(stringResource(R.string.menu_vs_player)) {
        WideButton(R.string.vs_player_nearby, onClick = onWirelessNearby)
        WideButton(R.string.vs_player_shared, onClick = onSharedDevice)
        // Back is outlined, like the other secondary actions.
        WideButton(R.string.nav_back, false, onBack)
    }

/** Two players on one device; the chosen colour sits at the bottom of the board. */
@Composable
fun LocalPlaySetupScreen(onBack: () -> Unit, onStart: (TimeControl, PieceColor) -> Unit) {
    // The defaults are no time limit and white at the bottom; the choices survive recomposition
    // but reset when the screen leaves composition.
    var time by remember { mutableStateOf(TimeControl.UNLIMITED) }
    var bottom by remember { mutableStateOf(PieceColor.WHITE) }
    GlassScaffold(stringResource(R.string.vs_player_shared)) {
        Caption(R.string.setup_time)
        // Offers every TimeControl, each shown with its own label text.
        ChoiceRow(TimeControl.entries, time, { it.label }) { time = it }
        Caption(R.string.setup_bottom_color)
        ColorChoice(bottom) { bottom = it }
        WideButton(R.string.setup_start) { onStart(time, bottom) }
        WideButton(R.string.nav_back, false, onBack)
    }
}

@Composable
fun VsAiSetupScreen(onBack: () -> Unit, onStart: (AiDifficulty, PieceColor, TimeControl) -> Unit) {
    // These defaults differ from the local setup: medium difficulty, and RAPID_10_0 rather than
    // UNLIMITED.
    var difficulty by remember { mutableStateOf(AiDifficulty.MEDIUM) }
    var color by remember { mutableStateOf(PieceColor.WHITE) }
    var time by remember { mutableStateOf(TimeControl.RAPID_10_0) }
    // Matched to AiDifficulty.entries by ordinal, so this list must keep the enum's order and
    // length.
    val levels = listOf(stringResource(R.string.ai_easy), stringResource(R.string.ai_medium), stringResource(R.string.ai_hard))
    GlassScaffold(stringResource(R.string.menu_vs_ai)) {
        Caption(R.string.setup_difficulty)
        ChoiceRow(AiDifficulty.entries, difficulty, { levels[it.ordinal] }) { difficulty = it }
        Caption(R.string.setup_my_color)
        ColorChoice(color) { color = it }
        Caption(R.string.setup_time)
        ChoiceRow(TimeControl.entries, time, { it.label }) { time = it }
        // Hands over the choices as they stand at the moment of the tap.
        WideButton(R.string.setup_start) { onStart(difficulty, color, time) }
        WideButton(R.string.nav_back, false, onBack)
    }
}
