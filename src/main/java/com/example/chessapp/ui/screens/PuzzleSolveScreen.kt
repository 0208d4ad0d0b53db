/*
 * Shows the puzzle that GameViewModel is running and offers the next one once it is solved. The
 * screen only reads uiState. Square clicks go to onSquareClick, and a pending promotion opens a
 * dialog that reports to choosePromotion or cancelPromotion.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.viewmodel.GameViewModel

/** The puzzle started in [vm]; after the last puzzle, Next starts again from the first. */
@Composable
fun PuzzleSolveScreen(vm: GameViewModel, onHome: () -> Unit, onNextPuzzle: (Puzzle) -> Unit) {
    val state by vm.uiState.collectAsState()
    // Returns before drawing anything while the state holds no puzzle, for example before
    // startPuzzle has run.
    val id = state.puzzle?.id ?: return
    val ctx = LocalContext.current
    val board = state.board
    GlassScaffold(stringResource(R.string.puzzle_title, id)) {
        // Input is closed once the puzzle is solved, when the game is over, or while a promotion
        // waits for its piece.
        ChessBoardView(
            board = board,
            selectedSquare = state.selectedSquare,
            legalTargets = state.legalTargetsFromSelected,
            checkedKingSquare = if (ChessEngine.isInCheck(board, board.sideToMove)) board.kingSquare(board.sideToMove) else null,
            flipped = state.myColor == PieceColor.BLACK,
            onSquareClick = vm::onSquareClick,
            lastMove = state.lastMove,
            interactive = !state.puzzleSolved && state.status == GameStatus.ONGOING && state.pendingPromotion == null,
        )
        // Solved takes priority over a wrong move; the view model clears the wrong flag on the
        // next correct move.
        val line = when {
            state.puzzleSolved -> R.string.puzzle_solved
            state.puzzleWrongMove -> R.string.puzzle_wrong
            else -> R.string.your_turn
        }
        Text(stringResource(line), color = Color.White, style = MaterialTheme.typography.titleMedium)
        // Asks for id + 1 and wraps to puzzle 1 if none exists, so after puzzle 40 with no puzzle
        // 41 the next one is 1. If neither exists, the tap does nothing.
        if (state.puzzleSolved) GlassButton({
            (PuzzleRepository.byId(ctx, id + 1) ?: PuzzleRepository.byId(ctx, 1))?.let(onNextPuzzle)
        }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.puzzle_next)) }
        GlassOutlinedButton(onHome, Modifier.fillMaxWidth(), content = GameScreenLabels.backToMenu)
    }
    // The dialog uses the side to move as the colour of the promotion pieces.
    state.pendingPromotion?.let { PromotionDialog(board.sideToMove, vm::choosePromotion, vm::cancelPromotion) }
}
