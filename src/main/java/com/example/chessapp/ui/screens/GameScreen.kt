/*
 * Renders the in-game screen from the view model's GameUiState: connection status, opponent
 * identity and trust warnings, clocks, the board, turn and check text, network-only actions and a
 * leave button, followed by dialogs for promotion, draw offers, chat, game over, an opponent
 * leaving and rematch offers. State flows one way: uiState is collected as Compose state, and each
 * game action is passed to a GameViewModel method instead of changing state here. The only local
 * state is whether the chat dialog is open. The dialogs are driven by separate flags in the state,
 * so more than one can be requested in the same composition, and all of them sit outside the
 * scaffold. The private composables below only draw and report clicks through the callbacks they
 * are given.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.ui.components.ChatDialog
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.ui.theme.ChessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameUiState
import com.example.chessapp.viewmodel.GameViewModel

// Seconds-threshold above which a clock is treated as unlimited ("no time control").
private const val NO_LIMIT_THRESHOLD_SECONDS = 365L * 24L * 60L * 60L   // 31 536 000 s

/**
 * Recomposes whenever uiState emits. onExit is reached only through onLeave, so leaving from any
 * button or dialog first calls leaveNetworkGame, including in AI and local modes.
 */
@Composable
fun GameScreen(viewModel: GameViewModel, onExit: () -> Unit) {
    // Every read below uses this one snapshot, so the banner, the board and the dialogs in a
    // single composition all agree on the same state.
    val state by viewModel.uiState.collectAsState()
    // Chat visibility lives only in this composition through remember and not in the view model,
    // so the chat starts closed each time the screen enters composition.
    var showChat by remember { mutableStateOf(false) }

    // Leaves the network game before exiting the screen; used by every "Leave" button.
    val onLeave: () -> Unit = {
        viewModel.leaveNetworkGame()
        onExit()
    }

    GlassScaffold(title = stringResource(R.string.game_title)) {
        // Network connection feedback, so the player knows they are waiting on an opponent
        // rather than looking at a frozen board.
        if (state.mode == GameMode.VS_PLAYER_NETWORK) {
            // Each connection state gets its own banner. Nothing is shown for CONNECTED.
            // DISCONNECTED shows a message only after gameStarted, so a disconnect before the game
            // starts leaves this area empty.
            when (state.connectionState) {
                ConnectionState.CONNECTING -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White
                        )
                        Text(
                            text = stringResource(R.string.connecting_to_opponent),
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    // Shows the host's LAN address once it is known.
                    val lanAddr = state.lanHostAddress
                    // A null lanHostAddress selects the pending text; otherwise the address is
                    // formatted into the waiting string.
                    Text(
                        text = lanAddr?.let { stringResource(R.string.lan_waiting_address, it) }
                            ?: stringResource(R.string.lan_address_pending),
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                ConnectionState.FAILED -> {
                    Text(
                        text = stringResource(R.string.connection_failed),
                        color = Color(0xFFFF6B6B),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                ConnectionState.DISCONNECTED -> {
                    // Only shown once the game has actually started.
                    if (state.gameStarted) {
                        Text(
                            text = stringResource(R.string.connection_lost),
                            color = Color(0xFFFF6B6B),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
                ConnectionState.CONNECTED -> { /* no overlay while connected */ }
            }
        }

        // Opponent identity, shown whenever an opponent profile is known.
        val opponent = state.opponentProfile
        if (opponent != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                AvatarCircle(base64 = opponent.avatarBase64, size = 32.dp)
                Column {
                    Text(
                        text = opponent.name,
                        color = Color.White,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = stringResource(R.string.friends_elo_value, opponent.elo),
                        color = Color.White.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        // Resolved once here and reused for both clock chips.
        val whiteLabel = stringResource(R.string.color_white)
        val blackLabel = stringResource(R.string.color_black)

        // Warn if the network peer's identity could not be trusted or verified. The game
        // itself still runs.
        if (state.opponentUntrusted) {
            // Untrusted takes precedence over unverified: when both flags are set, only this red
            // impersonation text appears, and when neither is set nothing is shown.
            Text(
                text = stringResource(R.string.trust_impersonation),
                color = Color(0xFFFF6B6B),
                style = MaterialTheme.typography.bodyMedium
            )
        } else if (state.opponentUnverified) {
            // Reached only when opponentUntrusted is false; amber and a smaller style mark the
            // milder case.
            Text(
                text = stringResource(R.string.trust_unverified),
                color = Color(0xFFFFC46B),
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Clocks appear only when clockState is non-null. Black's chip is on the left and white's
        // on the right. A chip is highlighted only when running equals its color, so a null
        // running value highlights neither.
        state.clockState?.let { clock ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                ClockChip(blackLabel, clock.blackMillis, clock.running == PieceColor.BLACK)
                ClockChip(whiteLabel, clock.whiteMillis, clock.running == PieceColor.WHITE)
            }
        }

        // Only the side to move is tested. When it is in check, its king square is passed to the
        // board for highlighting and also drives the check text below; otherwise null turns off
        // both.
        val checkedSquare = if (ChessEngine.isInCheck(state.board, state.board.sideToMove))
            state.board.kingSquare(state.board.sideToMove) else null

        // The board is flipped when this player is black. Input is accepted only while the game is
        // ongoing, no promotion choice is pending and, in network mode, the connection is
        // CONNECTED. For example, a network game in CONNECTING ignores taps, while AI and local
        // games ignore the connection state entirely.
        ChessBoardView(
            board = state.board,
            selectedSquare = state.selectedSquare,
            legalTargets = state.legalTargetsFromSelected,
            checkedKingSquare = checkedSquare,
            flipped = state.myColor == PieceColor.BLACK,
            onSquareClick = viewModel::onSquareClick,
            lastMove = state.lastMove,
            interactive = state.status == GameStatus.ONGOING
                    && state.pendingPromotion == null
                    && (state.mode != GameMode.VS_PLAYER_NETWORK
                    || state.connectionState == ConnectionState.CONNECTED)
        )

        // Turn and check text appear only while ONGOING; a finished game is reported by
        // GameOverDialog instead.
        if (state.status == GameStatus.ONGOING) {
            // Branch order matters: aiThinking wins over everything, local games name the color to
            // move, and otherwise the side to move is compared with myColor. For example, with
            // myColor BLACK and white to move in a network game, the opponent-turn text is shown.
            val turnText = when {
                state.aiThinking -> stringResource(R.string.ai_thinking)
                state.mode == GameMode.VS_PLAYER_LOCAL ->
                    stringResource(if (state.board.sideToMove == PieceColor.WHITE) R.string.turn_white else R.string.turn_black)
                state.board.sideToMove == state.myColor -> stringResource(R.string.your_turn)
                else -> stringResource(R.string.opponent_turn)
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The spinner is drawn only while aiThinking, matching the first branch of
                // turnText.
                if (state.aiThinking) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
                }
                Text(turnText, color = Color.White, style = MaterialTheme.typography.titleMedium)
            }
            if (checkedSquare != null) {
                Text(
                    stringResource(R.string.check_indicator),
                    color = Color(0xFFFF6B6B),
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }

        // Draw offer, resignation and chat are only available in an ongoing network game.
        if (state.mode == GameMode.VS_PLAYER_NETWORK && state.status == GameStatus.ONGOING) {
            // The two buttons split the row evenly through weight(1f).
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Disabled once drawOfferSentByMe is true, and the label switches to the waiting
                // text, so a second offer cannot be sent while that flag holds.
                GlassOutlinedButton(
                    onClick = { viewModel.offerDraw() },
                    modifier = Modifier.weight(1f),
                    enabled = !state.drawOfferSentByMe
                ) {
                    Text(
                        stringResource(
                            if (state.drawOfferSentByMe) R.string.draw_offer_waiting
                            else R.string.offer_draw
                        ),
                        color = Color.White
                    )
                }
                GlassOutlinedButton(
                    onClick = { viewModel.resign() },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(stringResource(R.string.resign), color = Color.White)
                }
            }
            // markChatRead is called on every open, before showChat is set, so the view model is
            // told first and then the dialog opens.
            ChatButton(unreadCount = state.unreadChatCount, onClick = {
                viewModel.markChatRead()
                showChat = true
            })
        }

        // Present in every mode and status, and routed through onLeave like the dialogs' leave
        // actions.
        GlassButton(
            onClick = onLeave,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.leave_game))
        }
    }

    // Shown whenever a promotion is pending, with the piece color taken from the board's side to
    // move. Choosing or dismissing goes to the view model, and the board stays non-interactive
    // until pendingPromotion becomes null.
    state.pendingPromotion?.let {
        PromotionDialog(
            color = state.board.sideToMove,
            onChoose = viewModel::choosePromotion,
            onDismiss = viewModel::cancelPromotion
        )
    }

    // Dismissing this dialog answers with false, the same as the decline button.
    if (state.drawOfferFromOpponent) {
        IncomingDrawOfferDialog(
            onAccept = { viewModel.respondToDrawOffer(true) },
            onDecline = { viewModel.respondToDrawOffer(false) }
        )
    }

    // Closing the chat only resets local state; no view model method is called on close.
    if (showChat) {
        ChatDialog(
            messages = state.chatMessages,
            onSendText = viewModel::sendChatMessage,
            onSendImage = viewModel::sendChatImage,
            onDismiss = { showChat = false }
        )
    }

    // Any status other than ONGOING opens the game-over dialog. Its dismissal and its leave button
    // both go through onLeave.
    if (state.status != GameStatus.ONGOING) {
        GameOverDialog(
            status = state.status,
            state = state,
            onRematch = { viewModel.rematchVsAi() },
            onExit = onLeave,
            onOfferRematch = { viewModel.offerRematch() }
        )
    }

    // Shown when the opponent has left the room; offers the player an explicit way out.
    if (state.opponentLeft) {
        OpponentLeftDialog(onExit = onLeave)
    }

    // Shown when the opponent offers a rematch after the game ended.
    if (state.rematchOfferFromOpponent) {
        RematchOfferDialog(
            onAccept = { viewModel.acceptRematch() },
            onDecline = { viewModel.declineRematch() }
        )
    }
}

/**
 * Shown when the other player has left the room, offering a way to leave the game.
 */
@Composable
private fun OpponentLeftDialog(onExit: () -> Unit) {
    // The same shape feeds both the glass background and the border, so both follow the same
    // corners.
    val dialogShape = RoundedCornerShape(uiCornerRadius)
    // Dismissing the dialog, whether by back press or by a tap outside, leaves the game just like
    // the button, because both call onExit.
    Dialog(onDismissRequest = onExit) {
        Column(
            modifier = Modifier
                .glass(shape = dialogShape)
                .border(1.dp, panelBorder, dialogShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = stringResource(R.string.opponent_left_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.opponent_left_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.leave_game), color = Color.White)
            }
        }
    }
}

/**
 * "Rematch offered!" dialog, styled like the opponent-left one above.
 * Dismissing the dialog declines the rematch.
 */
@Composable
private fun RematchOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Dialog(onDismissRequest = onDecline) {
        Column(
            modifier = Modifier
                .glass(shape = shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = stringResource(R.string.rematch_offer_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.rematch_offer_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            // Accept is the filled button and decline the outlined one, the same pairing used by
            // the draw-offer dialog.
            GlassButton(onClick = onAccept, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.accept_rematch))
            }
            GlassOutlinedButton(onClick = onDecline, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.decline_rematch), color = Color.White)
            }
        }
    }
}

/**
 * Draws the chat button with an unread badge overlaid in its top-end corner. The badge appears
 * only for counts above zero, and the count is printed as is, so 12 shows "12" inside the 20 dp
 * circle.
 */
@Composable
private fun ChatButton(unreadCount: Int, onClick: () -> Unit) {
    Box(contentAlignment = Alignment.TopStart) {
        GlassOutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.open_chat), color = Color.White)
        }
        if (unreadCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(ChessGreen),
                contentAlignment = Alignment.Center
            ) {
                Text(unreadCount.toString(), color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Accept and decline share one row evenly. Dismissing calls onDecline, so closing the dialog any
 * way other than the accept button answers the offer with a decline.
 */
@Composable
private fun IncomingDrawOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    Dialog(onDismissRequest = onDecline) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .glass(shape = shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = stringResource(R.string.draw_offer_received_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.draw_offer_received_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassButton(onClick = onAccept, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.accept))
                }
                GlassOutlinedButton(onClick = onDecline, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.decline), color = Color.White)
                }
            }
        }
    }
}

/**
 * Builds a result message from status and the rest of state, then shows actions that depend on
 * mode. VS_AI gets a rematch button. A network game whose opponent has not left gets either a
 * play-again button or a waiting note. Every other case gets only the leave button.
 */
@Composable
private fun GameOverDialog(
    status: GameStatus,
    state: GameUiState,
    onRematch: () -> Unit,
    onExit: () -> Unit,
    onOfferRematch: () -> Unit = {}
) {
    val whiteLabel = stringResource(R.string.color_white)
    val blackLabel = stringResource(R.string.color_black)
    val message = when (status) {
        GameStatus.CHECKMATE -> {
            // On checkmate the side to move is the mated side, so the other color wins: with black
            // to move, white is named the winner.
            val winner = if (state.board.sideToMove == PieceColor.WHITE) blackLabel else whiteLabel
            stringResource(R.string.checkmate_winner, winner)
        }
        GameStatus.STALEMATE -> stringResource(R.string.stalemate)
        GameStatus.DRAW_50_MOVES -> stringResource(R.string.draw_50_moves)
        GameStatus.DRAW_REPETITION -> stringResource(R.string.draw_repetition)
        GameStatus.DRAW_MATERIAL -> stringResource(R.string.draw_material)
        GameStatus.TIMEOUT -> {
            // Any timedOutSide other than WHITE, null included, names white as the winner; the
            // same holds for resignedSide below.
            val winner = if (state.timedOutSide == PieceColor.WHITE) blackLabel else whiteLabel
            stringResource(R.string.timeout_winner, winner)
        }
        GameStatus.RESIGNATION -> {
            val winner = if (state.resignedSide == PieceColor.WHITE) blackLabel else whiteLabel
            stringResource(R.string.resignation_winner, winner)
        }
        GameStatus.DRAW_AGREEMENT -> stringResource(R.string.draw_agreement)
        // Returns without drawing anything. The when must still cover ONGOING, and GameScreen
        // calls this only when the status is not ONGOING.
        GameStatus.ONGOING -> return
    }

    val dialogShape = RoundedCornerShape(uiCornerRadius)
    // Dismissing leaves the game through onExit, the same as the outlined button at the bottom.
    Dialog(onDismissRequest = onExit) {
        // Styled to match the opponent-left / rematch-offer dialogs above.
        Column(
            modifier = Modifier
                .glass(shape = dialogShape)
                .border(1.dp, panelBorder, dialogShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = stringResource(R.string.game_over_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = message,
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            if (state.mode == GameMode.VS_AI) {
                GlassButton(onClick = onRematch, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.rematch))
                }
            } else if (state.mode == GameMode.VS_PLAYER_NETWORK && !state.opponentLeft) {
                // After this player has offered a rematch, the button is replaced by a waiting
                // note, so no second offer can be made while rematchOfferedByMe is true.
                if (state.rematchOfferedByMe) {
                    Text(
                        stringResource(R.string.rematch_waiting),
                        color = Color.White.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    GlassButton(
                        onClick = onOfferRematch,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(stringResource(R.string.play_again)) }
                }
            }
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.leave_game), color = Color.White)
            }
        }
    }
}

/**
 * Formats a clock as minutes and zero-padded seconds, dropping leftover milliseconds: 125 400 ms
 * becomes 125 s and shows as "label: 2:05". Minutes are never split into hours, so 3 725 000 ms
 * shows "62:05".
 */
@Composable
private fun ClockChip(label: String, millis: Long, highlighted: Boolean) {
    val totalSeconds = millis / 1000
    // The comparison is made in whole seconds, so 31 536 000 000 ms lands exactly on the threshold
    // and is shown as the infinity sign instead of digits.
    val text = if (totalSeconds >= NO_LIMIT_THRESHOLD_SECONDS) {
        "$label: \u221e"
    } else {
        // Both parts fit in Int for any value under the threshold, since minutes stay below 525
        // 600.
        val minutes = (totalSeconds / 60).toInt()
        val seconds = (totalSeconds % 60).toInt()
        String.format("$label: %d:%02d", minutes, seconds)
    }
    GlassCard {
        // The running clock is fully opaque and one typography size larger; the idle clock is
        // dimmed to 70% alpha.
        Text(
            text = text,
            color = if (highlighted) Color.White else Color.White.copy(alpha = 0.7f),
            style = if (highlighted) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
        )
    }
}
