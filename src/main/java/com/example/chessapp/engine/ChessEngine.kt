/*
 * Implements the chess rules over Board, with squares 0..63 where file = sq % 8 and rank = sq / 8.
 * pseudoMoves produces moves by piece rules. legalMoves keeps those that do not leave the mover's
 * king attacked, by playing each one through apply and calling isInCheck. status combines that
 * with the halfmove clock, repetition and material. isAttacked looks outward from the target
 * square for each kind of attacker instead of generating the enemy's moves.
 */
package com.example.chessapp.engine

import com.example.chessapp.engine.PieceType.*
import kotlin.math.abs

/** The rules of chess over [Board]: legal moves, applying a move and the game's status. */
object ChessEngine {
    private val knightSteps = listOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2)
    private val kingSteps = listOf(1 to 0, 1 to 1, 0 to 1, -1 to 1, -1 to 0, -1 to -1, 0 to -1, 1 to -1)
    private val rookDirs = kingSteps.filter { it.first == 0 || it.second == 0 }
    /**
     * Diagonals: the four king steps whose components are both non-zero.
     */
    private val bishopDirs = kingSteps - rookDirs.toSet()
    private val promotions = listOf(QUEEN, ROOK, BISHOP, KNIGHT)
    /** Castling rights lost when a move starts or ends on the square. */
    private val rightsLost = mapOf(0 to 2, 7 to 1, 4 to 3, 56 to 8, 63 to 4, 60 to 12)

    /** The square [k] steps in direction [d] from [sq], or -1 off the board. */
    private fun step(sq: Int, d: Pair<Int, Int>, k: Int = 1): Int {
        // File and rank are computed separately, so a step never wraps around an edge. For
        // example, sq 7 (h1) plus (1, 0) gives file 8, so the result is -1.
        val f = sq % 8 + d.first * k
        val r = sq / 8 + d.second * k
        return if (f in 0..7 && r in 0..7) r * 8 + f else -1
    }

    private fun firstOnRay(b: Board, sq: Int, d: Pair<Int, Int>): Piece? {
        var k = 1
        while (true) {
            val s = step(sq, d, k++)
            if (s < 0) return null
            b.pieceAt(s)?.let { return it }
        }
    }

    private fun isAttacked(b: Board, sq: Int, by: PieceColor): Boolean {
        fun has(s: Int, type: PieceType) = s >= 0 && b.pieceAt(s) == Piece(type, by)
        fun slider(dirs: List<Pair<Int, Int>>, type: PieceType) = dirs.any { d ->
            firstOnRay(b, sq, d).let { it != null && it.color == by && (it.type == type || it.type == QUEEN) }
        }
        // A pawn attacks one rank ahead of itself, so we look one rank behind sq from the
        // attacker's side. A white pawn on e3 attacks d4, so from d4 we look one rank down.
        val back = if (by == PieceColor.WHITE) -1 else 1
        return knightSteps.any { has(step(sq, it), KNIGHT) } || kingSteps.any { has(step(sq, it), KING) } ||
            has(step(sq, -1 to back), PAWN) || has(step(sq, 1 to back), PAWN) ||
            slider(rookDirs, ROOK) || slider(bishopDirs, BISHOP)
    }

    fun isInCheck(board: Board, color: PieceColor): Boolean = isAttacked(board, board.kingSquare(color), color.opposite)

    fun legalMoves(board: Board): List<Move> =
        pseudoMoves(board).filter { !isInCheck(apply(board, it), board.sideToMove) }

    private fun pseudoMoves(b: Board): List<Move> {
        val us = b.sideToMove
        val them = us.opposite
        val out = ArrayList<Move>()
        for (sq in 0..63) {
            val p = b.pieceAt(sq)
            if (p?.color != us) continue
            // Accepts any square on the board that does not hold our own piece, which includes
            // captures.
            fun add(to: Int) { if (to >= 0 && b.pieceAt(to)?.color != us) out += Move(sq, to) }
            fun slide(dirs: List<Pair<Int, Int>>) = dirs.forEach { d ->
                var k = 1
                while (true) {
                    val t = step(sq, d, k++)
                    add(t)
                    // Adds each empty square and the first occupied one, which add rejects if it
                    // is ours, then stops.
                    if (t < 0 || b.pieceAt(t) != null) break
                }
            }
            when (p.type) {
                PAWN -> {
                    val fwd = if (us == PieceColor.WHITE) 1 else -1
                    fun addPawn(to: Int) {
                        if (to / 8 == 0 || to / 8 == 7) promotions.forEach { out += Move(sq, to, it) } else out += Move(sq, to)
                    }
                    val one = step(sq, 0 to fwd)
                    if (one >= 0 && b.pieceAt(one) == null) {
                        addPawn(one)
                        val two = step(sq, 0 to fwd, 2)
                        // The double step is allowed only from the start rank and only when the
                        // far square is also empty. The enclosing check already confirmed the near
                        // square is empty.
                        if (sq / 8 == (if (fwd == 1) 1 else 6) && b.pieceAt(two) == null) out += Move(sq, two)
                    }
                    for (df in listOf(-1, 1)) {
                        val t = step(sq, df to fwd)
                        // The diagonal target must hold an enemy piece or be the en-passant
                        // square.
                        if (t >= 0 && (b.pieceAt(t)?.color == them || t == b.enPassant)) addPawn(t)
                    }
                }
                KNIGHT -> knightSteps.forEach { add(step(sq, it)) }
                BISHOP -> slide(bishopDirs)
                ROOK -> slide(rookDirs)
                QUEEN -> slide(kingSteps)
                KING -> {
                    kingSteps.forEach { add(step(sq, it)) }
                    val base = if (us == PieceColor.WHITE) 0 else 56
                    val shift = if (us == PieceColor.WHITE) 0 else 2
                    fun free(vararg s: Int) = s.all { b.pieceAt(base + it) == null }
                    fun safe(vararg s: Int) = s.none { isAttacked(b, base + it, them) }
                    // Castling needs the king on its home square and not in check, plus the right
                    // bit for this colour. The squares between king and rook must be empty, and
                    // the king's path must not be attacked. On the queenside the b-file square
                    // only has to be empty.
                    if (sq == base + 4 && safe(4)) {
                        if (b.castling and (1 shl shift) != 0 && free(5, 6) && safe(5, 6)) out += Move(sq, base + 6)
                        if (b.castling and (2 shl shift) != 0 && free(1, 2, 3) && safe(2, 3)) out += Move(sq, base + 2)
                    }
                }
            }
        }
        return out
    }

    /** Plays [move] (assumed legal) and returns the new position. */
    fun apply(board: Board, move: Move): Board {
        val c = board.cellsCopy()
        val p = c[move.from]!!
        val us = p.color
        val captured = c[move.to]
        c[move.to] = move.promotion?.let { Piece(it, us) } ?: p
        c[move.from] = null
        var ep: Int? = null
        // An en-passant capture also removes the pawn behind the target square, which the plain
        // move left in place.
        if (p.type == PAWN && move.to == board.enPassant) c[move.to + (if (us == PieceColor.WHITE) -8 else 8)] = null
        // ep is set only when an enemy pawn stands beside the landing square. For example, e2e4
        // (12 to 28) with a black pawn on d4 gives ep 20, which is e3.
        if (p.type == PAWN && abs(move.to - move.from) == 16 &&
            listOf(-1, 1).any { step(move.to, it to 0).let { s -> s >= 0 && c[s] == Piece(PAWN, us.opposite) } }
        ) ep = (move.from + move.to) / 2
        if (p.type == KING && abs(move.to - move.from) == 2) {
            // The rook jumps to the king's other side. For example, the king moving from e1 to g1
            // (4 to 6) moves the rook from 7 to 5.
            val (rookFrom, rookTo) = if (move.to > move.from) move.to + 1 to move.to - 1 else move.to - 2 to move.to + 1
            c[rookTo] = c[rookFrom]
            c[rookFrom] = null
        }
        // Any move from or onto a king or rook home square clears the matching rights, so
        // capturing a rook on 63 also clears bit 4 (k).
        val lost = (rightsLost[move.from] ?: 0) or (rightsLost[move.to] ?: 0)
        // The clock resets on a pawn move or a capture; otherwise it grows by one half move.
        val half = if (p.type == PAWN || captured != null) 0 else board.halfMoveClock + 1
        return Board(c, us.opposite, board.castling and lost.inv(), ep, half)
    }

    /** [keys] are the position keys of the game so far, the current one included. */
    fun status(board: Board, keys: List<String>): GameStatus = when {
        // Mate and stalemate are checked first, so they take precedence over every draw rule
        // below.
        legalMoves(board).isEmpty() ->
            if (isInCheck(board, board.sideToMove)) GameStatus.CHECKMATE else GameStatus.STALEMATE
        board.halfMoveClock >= 100 -> GameStatus.DRAW_50_MOVES
        // keys already includes the current position, so a count of three means this position has
        // occurred for the third time.
        keys.count(board.key()::equals) >= 3 -> GameStatus.DRAW_REPETITION
        insufficientMaterial(board) -> GameStatus.DRAW_MATERIAL
        else -> GameStatus.ONGOING
    }

    /** K v K or K + one bishop or knight v K. */
    private fun insufficientMaterial(b: Board): Boolean {
        val rest = (0..63).mapNotNull { b.pieceAt(it) }.filter { it.type != KING }
        return rest.isEmpty() || rest.size == 1 && rest[0].type in setOf(BISHOP, KNIGHT)
    }
}
