package com.example.chessapp.engine

/**
 * An immutable position. [castling] holds bits 1 = K, 2 = Q, 4 = k, 8 = q; [enPassant] is the square
 * a pawn may capture onto (set by [ChessEngine.apply] only when an enemy pawn stands beside the pushed one).
 */
class Board internal constructor(
    private val cells: Array<Piece?>,
    val sideToMove: PieceColor,
    val castling: Int,
    val enPassant: Int?,
    val halfMoveClock: Int
) {
    fun pieceAt(sq: Int): Piece? = cells[sq]

    internal fun cellsCopy(): Array<Piece?> = cells.copyOf()

    fun kingSquare(color: PieceColor): Int = cells.indexOf(Piece(PieceType.KING, color))

    /** The position for repetition: pieces, side to move, castling rights and en-passant square. */
    fun key(): String =
        cells.joinToString("") { (it?.fen ?: '.').toString() } + sideToMove.name[0] + castling + (enPassant ?: "-")

    companion object {
        fun initial(): Board = fromFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")

        fun fromFen(fen: String): Board {
            val parts = fen.trim().split(Regex("\\s+"))
            val cells = arrayOfNulls<Piece>(64)
            parts[0].split('/').forEachIndexed { i, row ->
                var f = 0
                for (c in row) if (c.isDigit()) f += c - '0' else cells[(7 - i) * 8 + f++] = Piece(
                    PieceType.entries.first { it.letter == c.lowercaseChar() },
                    if (c.isUpperCase()) PieceColor.WHITE else PieceColor.BLACK
                )
            }
            val rights = parts.getOrElse(2) { "-" }
            return Board(
                cells,
                if (parts.getOrNull(1) == "b") PieceColor.BLACK else PieceColor.WHITE,
                "KQkq".indices.sumOf { if ("KQkq"[it] in rights) 1 shl it else 0 },
                parts.getOrNull(3)?.takeIf { it != "-" }?.let(::parseSquare),
                parts.getOrNull(4)?.toIntOrNull() ?: 0
            )
        }
    }
}
