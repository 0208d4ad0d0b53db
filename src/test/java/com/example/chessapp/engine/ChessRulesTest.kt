/*
 * Tests ChessEngine through FEN positions and UCI moves. play asserts that each move is in
 * legalMoves before applying it, so an illegal step fails with the move as the message.
 * specialMoves covers castling, castling through an attacked square, en passant and promotion.
 * endings covers mate, stalemate, the fifty-move rule, repetition and insufficient material.
 */
package com.example.chessapp.engine

import com.example.chessapp.engine.GameStatus.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChessRulesTest {
    private fun play(b: Board, vararg uci: String) = uci.fold(b) { acc, m ->
        val move = Move.fromUci(m)!!
        assertTrue(m, move in ChessEngine.legalMoves(acc))
        ChessEngine.apply(acc, move)
    }
    private fun legal(fen: String) = ChessEngine.legalMoves(Board.fromFen(fen)).map { it.uci() }
    private fun status(fen: String) = ChessEngine.status(Board.fromFen(fen), emptyList())

    @Test fun specialMoves() {
        val castled = play(Board.fromFen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1"), "e1g1", "e8c8")
        // Squares are numbered rank*8+file from a1=0, so 5 is f1 and 59 is d8, where the rooks
        // land after O-O and O-O-O.
        assertEquals(Piece(PieceType.ROOK, PieceColor.WHITE), castled.pieceAt(5))
        assertEquals(Piece(PieceType.ROOK, PieceColor.BLACK), castled.pieceAt(59))
        // The black rook on f2 attacks f1, a square the king crosses for e1g1, so only queenside
        // castling stays legal.
        val through = legal("r3k2r/8/8/8/8/8/5r2/R3K2R w KQkq - 0 1")
        assertEquals(false to true, ("e1g1" in through) to ("e1c1" in through))
        val ep = play(Board.fromFen("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1"), "d7d5", "e5d6")
        // 35 is d5: en passant removes the captured pawn from its own square, not from the target
        // d6.
        assertEquals(null, ep.pieceAt(35))
        // A promotion carries a fifth UCI letter, so the count of 4 means one move for each
        // promotion piece.
        assertEquals(4, legal("4k3/P7/8/8/8/8/8/4K3 w - - 0 1").count { it.startsWith("a7a8") && it.length == 5 })
    }

    @Test fun endings() {
        val fool = play(Board.initial(), "f2f3", "e7e5", "g2g4", "d8h4")
        assertEquals(CHECKMATE, ChessEngine.status(fool, emptyList()))
        assertEquals(STALEMATE, status("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1"))
        // A halfmove clock of 99 plus one quiet rook move makes 100 half-moves.
        val fifty = play(Board.fromFen("4k3/8/8/8/8/8/8/R3K3 w - - 99 80"), "a1a2")
        assertEquals(DRAW_50_MOVES, ChessEngine.status(fifty, emptyList()))
        var b = Board.initial()
        val keys = mutableListOf(b.key())
        // Each round takes the knights out and back to the start, and keys gets every position in
        // turn. After one round the start position has occurred twice; after two rounds it has
        // occurred three times.
        val statuses = List(2) {
            for (m in listOf("g1f3", "g8f6", "f3g1", "f6g8")) { b = play(b, m); keys += b.key() }
            ChessEngine.status(b, keys)
        }
        assertEquals(listOf(ONGOING, DRAW_REPETITION), statuses)
        assertEquals(DRAW_MATERIAL, status("4k3/8/8/8/8/8/8/4K3 w - - 0 1"))
        assertEquals(DRAW_MATERIAL, status("4k3/8/8/8/8/8/8/4KN2 w - - 0 1"))
        assertEquals(ONGOING, status("4k3/8/8/8/8/8/8/4K2R w - - 0 1"))
    }
}
