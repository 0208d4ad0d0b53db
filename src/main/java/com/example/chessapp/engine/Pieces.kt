package com.example.chessapp.engine

enum class PieceColor {
    WHITE, BLACK;

    val opposite: PieceColor get() = if (this == WHITE) BLACK else WHITE
}

/** [letter] is the lower-case FEN/UCI letter of the piece. */
enum class PieceType(val letter: Char) { PAWN('p'), KNIGHT('n'), BISHOP('b'), ROOK('r'), QUEEN('q'), KING('k') }

data class Piece(val type: PieceType, val color: PieceColor) {
    /** FEN letter: upper case for White. */
    val fen: Char get() = if (color == PieceColor.WHITE) type.letter.uppercaseChar() else type.letter
}

/** A move in square numbers (a1 = 0 … h8 = 63); [promotion] is set for a pawn reaching the last rank. */
data class Move(val from: Int, val to: Int, val promotion: PieceType? = null) {
    fun uci(): String = squareName(from) + squareName(to) + (promotion?.letter ?: "")

    companion object {
        /** "e2e4", "e7e8q"; null when the text is not a move. */
        fun fromUci(s: String): Move? {
            if (s.length !in 4..5) return null
            val from = parseSquare(s.substring(0, 2)) ?: return null
            val to = parseSquare(s.substring(2, 4)) ?: return null
            val promo = if (s.length == 5) PieceType.entries.firstOrNull {
                it.letter == s[4] && it != PieceType.PAWN && it != PieceType.KING
            } ?: return null else null
            return Move(from, to, promo)
        }
    }
}

enum class GameStatus {
    ONGOING, CHECKMATE, STALEMATE, DRAW_50_MOVES, DRAW_REPETITION, DRAW_MATERIAL, TIMEOUT, RESIGNATION, DRAW_AGREEMENT
}

internal fun squareName(sq: Int) = "${'a' + sq % 8}${sq / 8 + 1}"

internal fun parseSquare(s: String): Int? {
    val f = s[0] - 'a'
    val r = s[1] - '1'
    return if (f in 0..7 && r in 0..7) r * 8 + f else null
}
