/*
 * Drives GameViewModel as the board UI does, with each move as two square clicks, and reads
 * uiState after each step. until() pumps the main looper, because the AI's answer is posted there.
 * The tests cover a local game ending in mate, an AI reply, and a puzzle that refuses a wrong move
 * and plays the reply itself. They also cover a LAN game between two view models: moves, chat,
 * unread count, an agreed draw and key-trust flags on both sides.
 */
package com.example.chessapp.viewmodel

import android.os.Looper
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.*
import com.example.chessapp.network.LanTransport
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.stats.Stats
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun vm() = GameViewModel().apply { setAppContext(ctx) }
    private val GameViewModel.s get() = uiState.value
    private fun GameViewModel.play(vararg uci: String) =
        uci.forEach { Move.fromUci(it)!!.let { m -> onSquareClick(m.from); onSquareClick(m.to) } }

    /** Runs the main looper until [ok] holds (10 s at most). */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            assertTrue("timeout", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun oneDeviceFoolsMate() {
        val vm = vm()
        vm.startVsPlayerLocal(TimeControl.UNLIMITED, PieceColor.WHITE)
        vm.onSquareClick(12)
        // Square 12 is e2, and its targets 20 and 28 are e3 and e4.
        assertEquals(setOf(20, 28), vm.s.legalTargetsFromSelected)
        vm.play("f2f3", "e7e5", "g2g4", "d8h4")
        assertEquals(GameStatus.CHECKMATE, vm.s.status)
    }

    @Test fun computerAnswers() {
        val vm = vm()
        vm.startVsAi(AiDifficulty.MEDIUM, PieceColor.WHITE, TimeControl.RAPID_10_0)
        vm.play("e2e4")
        // The answer may already be in: the computer is fast and its result is posted to the main looper.
        until { !vm.s.aiThinking && vm.s.board.sideToMove == PieceColor.WHITE }
        // Only legality after e2e4 is checked, since the test does not fix which reply the AI
        // picks.
        assertTrue(vm.s.lastMove in ChessEngine.legalMoves(ChessEngine.apply(Board.initial(), Move.fromUci("e2e4")!!)))
    }

    @Test fun puzzleRefusesWrongMoveAndAnswers() {
        val vm = vm()
        vm.startPuzzle(PuzzleRepository.byId(ctx, 5)!!)
        val start = vm.s.board
        vm.play("g1f1")
        assertTrue(vm.s.puzzleWrongMove)
        // assertSame: a wrong move must leave the very same board object, not just an equal one.
        assertSame(start, vm.s.board)
        vm.play("a1a7")
        // After the correct move, the puzzle plays the opponent's reply e8f8 itself.
        assertEquals(Move.fromUci("e8f8"), vm.s.lastMove)
        vm.play("b2b8")
        assertTrue(vm.s.puzzleSolved && !vm.s.puzzleWrongMove)
        assertEquals(6, Stats.lastPuzzleId())
    }

    /** Host and guest over loopback; the host already knows another key for this user id, the guest none. */
    @Test fun lanGame() {
        // Both view models run on one device, so they share ProfileStore.userId. The host
        // therefore sees its opponent's user id paired with a key that differs from the remembered
        // one, which makes the opponent untrusted. The guest has no KnownPeers, so it marks the
        // opponent unverified only.
        KnownPeers(ctx).remember(ProfileStore.userId(), "другой ключ")
        val (ht, gt) = LanTransport(ctx) to LanTransport(ctx)
        val host = vm().apply { setKnownPeers(KnownPeers(ctx)) }
        val guest = vm()
        host.startVsPlayerNetwork(ht, PieceColor.WHITE, TimeControl.BLITZ_5_0, isHost = true)
        // The guest dials loopback on the port after the last colon of the host's shown address.
        val port = host.s.lanHostAddress!!.substringAfterLast(':')
        guest.startVsPlayerNetwork(gt, PieceColor.BLACK, TimeControl.BLITZ_5_0, false, "127.0.0.1:$port")
        until { host.s.opponentProfile != null && guest.s.opponentProfile != null }
        assertTrue(host.s.opponentUntrusted && guest.s.opponentUnverified && !guest.s.opponentUntrusted && host.isConnected)
        host.play("e2e4")
        until { guest.s.lastMove == Move.fromUci("e2e4") }
        guest.play("e7e5")
        until { host.s.lastMove == Move.fromUci("e7e5") }
        // The blank message is not delivered, so only the second message reaches the host.
        guest.sendChatMessage(" ")
        guest.sendChatMessage("привет")
        until { host.s.chatMessages.isNotEmpty() }
        assertEquals(listOf(ChatMessage("привет", null, false)), host.s.chatMessages)
        // That single delivered message counts as one unread.
        assertEquals(1, host.s.unreadChatCount)
        guest.offerDraw()
        until { host.s.drawOfferFromOpponent }
        host.respondToDrawOffer(true)
        until { guest.s.status == GameStatus.DRAW_AGREEMENT }
        // The host is checked without waiting, since it accepted the offer itself before the guest
        // saw the result.
        assertEquals(GameStatus.DRAW_AGREEMENT, host.s.status)
        // Closes both links so their sockets do not carry over into later tests.
        ht.disconnect()
        gt.disconnect()
    }
}
