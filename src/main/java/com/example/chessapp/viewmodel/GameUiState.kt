/*
 * Holds the whole screen state of a game as one immutable snapshot, which GameViewModel replaces
 * with copies instead of changing fields. The clock fields stay null while no clock runs. The
 * connection and opponent fields are set only from network messages and connection changes.
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.clock.ClockState
import com.example.chessapp.data.Profile
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.puzzles.Puzzle

/**
 * In VS_PLAYER_LOCAL either side may move from this device; the other modes accept input only on
 * myColor's turn.
 */
enum class GameMode { VS_PLAYER_LOCAL, VS_AI, VS_PLAYER_NETWORK, PUZZLE }

/**
 * The view model sets either text or imageBase64 and leaves the other null; a message with fromMe
 * false counts as unread.
 */
data class ChatMessage(val text: String?, val imageBase64: String?, val fromMe: Boolean)

/** What GameScreen and PuzzleSolveScreen show; at first a one-device game without a clock. */
data class GameUiState(
    val mode: GameMode = GameMode.VS_PLAYER_LOCAL,
    val board: Board = Board.initial(),
    val myColor: PieceColor = PieceColor.WHITE,
    val selectedSquare: Int? = null,
    val legalTargetsFromSelected: Set<Int> = emptySet(),
    val lastMove: Move? = null,
    val status: GameStatus = GameStatus.ONGOING,
    val pendingPromotion: Move? = null,
    val clockState: ClockState? = null,
    val timedOutSide: PieceColor? = null,
    val resignedSide: PieceColor? = null,
    val aiThinking: Boolean = false,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val gameStarted: Boolean = false,
    val lanHostAddress: String? = null,
    val opponentProfile: Profile? = null,
    val opponentUntrusted: Boolean = false,
    val opponentUnverified: Boolean = false,
    val drawOfferSentByMe: Boolean = false,
    val drawOfferFromOpponent: Boolean = false,
    val chatMessages: List<ChatMessage> = emptyList(),
    val unreadChatCount: Int = 0,
    val rematchOfferedByMe: Boolean = false,
    val rematchOfferFromOpponent: Boolean = false,
    val opponentLeft: Boolean = false,
    val puzzle: Puzzle? = null,
    val puzzleSolved: Boolean = false,
    val puzzleWrongMove: Boolean = false,
)
