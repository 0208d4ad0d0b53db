/*
 * Checks ChessAi.bestMove on two tactical positions: a rook that can take an undefended queen, and
 * a back-rank mate on e8. EASY runs twenty times on the queen position and must take the queen in
 * each run.
 */
package com.example.chessapp.ai

import com.example.chessapp.engine.Board
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric: kotlin.random reads android.os.Build, which fails outside the sandbox and breaks later tests. */
@RunWith(RobolectricTestRunner::class)
class AiTest {
    private fun best(fen: String, d: AiDifficulty) = ChessAi.bestMove(Board.fromFen(fen), d)?.uci()

    @Test fun takesHangingQueenAndMates() {
        assertEquals("d1d5", best("4k3/8/8/3q4/8/8/8/3RK3 w - - 0 1", AiDifficulty.MEDIUM))
        assertEquals("e1e8", best("6k1/5ppp/8/8/8/8/5PPP/4R1K1 w - - 0 1", AiDifficulty.HARD))
        assertEquals(20, List(20) { best("4k3/8/8/3q4/8/8/8/3RK3 w - - 0 1", AiDifficulty.EASY) }.count { it == "d1d5" })
    }
}
