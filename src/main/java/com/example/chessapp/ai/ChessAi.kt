package com.example.chessapp.ai

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceType
import kotlin.math.abs

/** [depth] is the search depth in plies; EASY also picks at random among near-best moves. */
enum class AiDifficulty(val depth: Int) { EASY(1), MEDIUM(2), HARD(3) }

/** Negamax alpha-beta over [ChessEngine]; evaluation is material plus a small centre bonus. */
object ChessAi {
    private const val MATE = 100_000
    private const val INF = 1_000_000
    private const val EASY_MARGIN = 30
    private val values = mapOf(
        PieceType.PAWN to 100, PieceType.KNIGHT to 320, PieceType.BISHOP to 330,
        PieceType.ROOK to 500, PieceType.QUEEN to 900, PieceType.KING to 0
    )

    fun bestMove(board: Board, difficulty: AiDifficulty): Move? {
        var best = -INF
        val scored = ordered(board, ChessEngine.legalMoves(board)).map {
            val s = -search(ChessEngine.apply(board, it), difficulty.depth - 1, -INF, -best)
            if (s > best) best = s
            it to s
        }
        if (scored.isEmpty()) return null
        return if (difficulty == AiDifficulty.EASY) scored.filter { it.second >= best - EASY_MARGIN }.random().first
        else scored.maxBy { it.second }.first
    }

    /** Score for the side to move; a mate found sooner (more [depth] left) scores further from zero. */
    private fun search(b: Board, depth: Int, alpha0: Int, beta: Int): Int {
        if (depth == 0) return evaluate(b)
        val moves = ChessEngine.legalMoves(b)
        if (moves.isEmpty()) return if (ChessEngine.isInCheck(b, b.sideToMove)) -MATE - depth else 0
        var alpha = alpha0
        for (m in ordered(b, moves)) {
            val s = -search(ChessEngine.apply(b, m), depth - 1, -beta, -alpha)
            if (s >= beta) return s
            if (s > alpha) alpha = s
        }
        return alpha
    }

    /** Captures of the most valuable pieces first, so that alpha-beta cuts early. */
    private fun ordered(b: Board, moves: List<Move>) = moves.sortedByDescending { m -> b.pieceAt(m.to)?.let { values[it.type] } ?: 0 }

    private fun evaluate(b: Board): Int = (0..63).sumOf { sq ->
        val p = b.pieceAt(sq) ?: return@sumOf 0
        val centre = if (p.type == PieceType.KING) 0 else 14 - abs(2 * (sq % 8) - 7) - abs(2 * (sq / 8) - 7)
        (values.getValue(p.type) + centre) * if (p.color == b.sideToMove) 1 else -1
    }
}
