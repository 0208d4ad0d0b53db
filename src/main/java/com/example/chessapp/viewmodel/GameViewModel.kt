/*
 * Runs the game on screen in every mode and publishes it as one GameUiState flow. Every start goes
 * through newGame, which resets the position history, cancels the AI and clock jobs, and leaves a
 * network game unless the new one is networked. A click flows from onSquareClick through
 * playerMove to puzzleMove or play, and play is followed by the network send or the AI reply. In a
 * network game the transport's messages and connection changes reach onMessage and
 * onConnectionState until detach removes both. setAppContext must run first, because these paths
 * read ctx.
 */
package com.example.chessapp.viewmodel

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chessapp.ai.*
import com.example.chessapp.clock.*
import com.example.chessapp.data.*
import com.example.chessapp.engine.*
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.GameStatus.*
import com.example.chessapp.engine.PieceColor.WHITE
import com.example.chessapp.mesh.HostingState
import com.example.chessapp.network.*
import com.example.chessapp.network.ConnectionState.CONNECTED
import com.example.chessapp.network.GameMessage.*
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.security.*
import com.example.chessapp.stats.Stats
import com.example.chessapp.viewmodel.GameMode.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The game on screen: one device, the computer, a puzzle or another device. State changes on the main thread only. */
class GameViewModel : ViewModel() {
    private val state = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = state

    /**
     * Reading it before setAppContext throws, because it is lateinit.
     */
    private lateinit var ctx: Context
    private var presence: PresenceTracker? = null
    private var knownPeers: KnownPeers? = null
    private var onSyncFrame: ((String) -> Unit)? = null

    /**
     * Outlives each game, so rematches reuse it; a Setup message from the opponent replaces it.
     */
    private var timeControl = TimeControl.UNLIMITED
    private var difficulty = AiDifficulty.MEDIUM
    /** Keys of all positions so far, the current one included. */
    private val keys = mutableListOf<String>()
    /**
     * Index in the puzzle solution of the player's next expected move. It steps by two each time:
     * one player move plus its reply.
     */
    private var puzzleIndex = 0
    /**
     * The elapsedRealtime of the last settle, so changes to the wall clock do not move it.
     */
    private var lastTick = 0L
    private var clockJob: Job? = null
    private var aiJob: Job? = null

    @Volatile private var transport: ConnectionTransport? = null
    private var unsubscribe: (() -> Unit)? = null

    val isConnected: Boolean get() = transport?.connectionState?.value == CONNECTED

    fun setAppContext(ctx: Context) { this.ctx = ctx }
    fun setPresenceTracker(t: PresenceTracker) { presence = t }
    fun setKnownPeers(k: KnownPeers) { knownPeers = k }
    fun setOnSyncFrame(cb: (String) -> Unit) { onSyncFrame = cb }
    fun sendSyncFrame(json: String) { transport?.send(SyncMsg(json)) }

    /**
     * The read and the write are separate steps, so this relies on all edits running on the main
     * thread.
     */
    private inline fun edit(f: GameUiState.() -> GameUiState) { state.value = state.value.f() }

    fun startVsPlayerLocal(timeControl: TimeControl, bottomColor: PieceColor) =
        newGame(GameUiState(myColor = bottomColor), timeControl)

    fun startVsAi(difficulty: AiDifficulty, color: PieceColor, timeControl: TimeControl) {
        this.difficulty = difficulty
        newGame(GameUiState(mode = VS_AI, myColor = color), timeControl)
        // When the player takes black, the computer makes the first move.
        if (color == PieceColor.BLACK) aiMove()
    }

    fun rematchVsAi() = startVsAi(difficulty, state.value.myColor, timeControl)

    /** The player has the side to move; no clock. */
    fun startPuzzle(puzzle: Puzzle) {
        val board = Board.fromFen(puzzle.fen)
        puzzleIndex = 0
        newGame(GameUiState(mode = PUZZLE, board = board, myColor = board.sideToMove, puzzle = puzzle), null)
    }

    /** Any other game leaves an open network game. */
    private fun newGame(s: GameUiState, tc: TimeControl?) {
        // Done before the reset; leaveNetworkGame returns at once when there is no transport.
        if (s.mode != VS_PLAYER_NETWORK) leaveNetworkGame()
        aiJob?.cancel()
        clockJob?.cancel()
        keys.clear()
        // The start position is stored as the first key, so repetitions include it.
        keys += s.board.key()
        state.value = s
        if (tc != null) { timeControl = tc; startClock() }
    }

    private fun startClock() {
        val ms = timeControl.initialMillis
        edit { copy(clockState = ClockState(ms, ms, board.sideToMove)) }
        lastTick = SystemClock.elapsedRealtime()
        clockJob?.cancel()
        // Polls every 100 ms. newGame cancels the loop, and viewModelScope ends it together with
        // the view model.
        clockJob = viewModelScope.launch { while (true) { delay(100); settleClock() } }
    }

    /** Takes the time since the last call off the running side (not while offline); at zero it loses. */
    private fun settleClock() {
        val now = SystemClock.elapsedRealtime()
        val spent = now - lastTick
        // lastTick moves even when the returns below skip charging, so time spent stopped or
        // offline is dropped rather than charged later.
        lastTick = now
        val s = state.value
        val c = s.clockState ?: return
        val side = c.running ?: return
        if (s.mode == VS_PLAYER_NETWORK && s.connectionState != CONNECTED) return
        val left = if (side == WHITE) c.whiteMillis else c.blackMillis
        val clock = c.add(side, -minOf(spent, left))
        // For example, 350 ms left and 120 ms spent leaves 230 ms. With 400 ms spent, only 350 are
        // taken, the clock stops at zero and that side times out. Equal values also time out.
        state.value = if (spent < left) s.copy(clockState = clock)
        else s.copy(clockState = clock.copy(running = null), status = TIMEOUT, timedOutSide = side, aiThinking = false)
    }

    /**
     * Pass a negative amount to deduct time and a positive one to add the increment.
     */
    private fun ClockState.add(side: PieceColor, ms: Long) =
        if (side == WHITE) copy(whiteMillis = whiteMillis + ms) else copy(blackMillis = blackMillis + ms)

    /** Selects an own piece, moves the selected one to a legal target, or reselects. */
    fun onSquareClick(square: Int) {
        val s = state.value
        val board = s.board
        // && binds tighter than ||, so the side check applies only outside VS_PLAYER_LOCAL, where
        // both players share the device.
        if (s.status != ONGOING || s.pendingPromotion != null || s.aiThinking || s.puzzleSolved ||
            s.mode != VS_PLAYER_LOCAL && board.sideToMove != s.myColor) return
        val from = s.selectedSquare
        if (from != null && square in s.legalTargetsFromSelected) {
            val move = Move(from, square)
            // Squares 0 to 7 and 56 to 63 are the outer ranks. A pawn reaching them is held in
            // pendingPromotion until choosePromotion supplies the piece.
            if (board.pieceAt(from)?.type == PieceType.PAWN && (square < 8 || square > 55)) edit { copy(pendingPromotion = move) }
            else playerMove(move)
            return
        }
        val targets = ChessEngine.legalMoves(board).filter { it.from == square }.map { it.to }.toSet()
        // Legal moves belong to the side to move, so clicking an empty square or a piece of the
        // other side clears the selection.
        edit { copy(selectedSquare = square.takeIf { targets.isNotEmpty() }, legalTargetsFromSelected = targets) }
    }

    fun choosePromotion(type: PieceType) { state.value.pendingPromotion?.let { playerMove(it.copy(promotion = type)) } }

    fun cancelPromotion() = edit { copy(pendingPromotion = null, selectedSquare = null, legalTargetsFromSelected = emptySet()) }

    private fun playerMove(move: Move) {
        val p = state.value.puzzle
        if (p != null) return puzzleMove(p, move)
        // Returns false when the game is already over, for example when settleClock inside play
        // finds a timeout.
        if (!play(move)) return
        val s = state.value
        if (s.mode == VS_PLAYER_NETWORK) transport?.send(GameMessage.Move(move.uci()))
        if (s.mode == VS_AI && s.status == ONGOING) aiMove()
    }

    /** The move must be the solution's next one; the reply after it is played at once. */
    private fun puzzleMove(p: Puzzle, move: Move) {
        // A wrong move leaves the board as it is and clears the selection and any pending
        // promotion.
        if (Move.fromUci(p.solution[puzzleIndex]) != move) {
            cancelPromotion()
            return edit { copy(puzzleWrongMove = true) }
        }
        play(move)
        // Example with three solution moves: at index 0 the player's move 1 and reply 2 are played
        // and the index becomes 2. Move 3 has no reply, so the index becomes 4, which is at least
        // 3, and the puzzle is solved.
        p.solution.getOrNull(puzzleIndex + 1)?.let { play(Move.fromUci(it)!!) }
        puzzleIndex += 2
        val solved = puzzleIndex >= p.solution.size
        if (solved) Stats.setLastPuzzleId(p.id + 1)
        edit { copy(puzzleWrongMove = false, puzzleSolved = solved) }
    }

    /** Plays a legal move (increment, position key, status); false once the game is over. */
    private fun play(move: Move): Boolean {
        // Settles first so the mover is charged up to now, and a timeout found here ends the game
        // before the move is applied.
        settleClock()
        val s = state.value
        if (s.status != ONGOING) return false
        val board = ChessEngine.apply(s.board, move)
        keys += board.key()
        val status = ChessEngine.status(board, keys)
        // The increment goes to the side that just moved. The clock then runs for the new side to
        // move, or stops if the game has ended.
        val clock = s.clockState?.add(s.board.sideToMove, timeControl.incrementMillis)
            ?.copy(running = board.sideToMove.takeIf { status == ONGOING })
        state.value = s.copy(board = board, lastMove = move, status = status, clockState = clock,
            selectedSquare = null, legalTargetsFromSelected = emptySet(), pendingPromotion = null)
        return true
    }

    private fun aiMove() {
        val board = state.value.board
        edit { copy(aiThinking = true) }
        aiJob = viewModelScope.launch {
            val move = withContext(Dispatchers.Default) { ChessAi.bestMove(board, difficulty) }
            edit { copy(aiThinking = false) }
            // A null result plays nothing, and if the game ended in the meantime, play refuses the
            // move. newGame cancels aiJob, so a result from an earlier game is not applied.
            move?.let { play(it) }
        }
    }

    private fun end(status: GameStatus, resigned: PieceColor? = null) {
        // Only the first ending counts; the clock stops and both draw offers are cleared.
        if (state.value.status == ONGOING) edit {
            copy(status = status, resignedSide = resigned, clockState = clockState?.copy(running = null),
                drawOfferSentByMe = false, drawOfferFromOpponent = false)
        }
    }

    /** Unconnected: the host listens (LAN: shows its address), the guest dials [peerName]. Connected: signed Hellos. */
    fun startVsPlayerNetwork(transport: ConnectionTransport, localColor: PieceColor, timeControl: TimeControl, isHost: Boolean, peerName: String? = null) {
        // Drops any previous transport's listener without sending Leave to it or disconnecting it.
        detach()
        newGame(GameUiState(mode = VS_PLAYER_NETWORK, myColor = localColor), timeControl)
        TransportLease.acquire(TransportOwner.GAME)
        ActiveSession.setGameActive(true)
        this.transport = transport
        // Each message is relaunched on viewModelScope, so onMessage runs on the main thread.
        val off = transport.addMessageListener { m -> viewModelScope.launch { onMessage(m) } }
        // Collected until unsubscribe cancels the job.
        val job = viewModelScope.launch { transport.connectionState.collect { onConnectionState(it) } }
        unsubscribe = { off(); job.cancel() }
        // When the transport is already connected, neither hosting nor dialling is started.
        if (transport.connectionState.value == CONNECTED) return
        if (!isHost) return transport.startDiscoveryAndConnect(peerName)
        HostingState.isWaitingForOpponent = true
        transport.startHosting()
        // LanTransport listens as soon as it is asked to; a ConnectionManager hosts on Transports.lan.
        if (transport.type == TransportType.LAN)
            // A transport that is not itself a LanTransport reports the address of the shared
            // Transports.lan instance.
            edit { copy(lanHostAddress = (transport as? LanTransport ?: Transports.lan(ctx)).hostAddressForManualEntry) }
    }

    private fun onConnectionState(c: ConnectionState) {
        // Settled under the old connection state first, so time before a disconnect is charged and
        // time after it is not.
        settleClock()
        edit { copy(connectionState = c, gameStarted = gameStarted || c == CONNECTED) }
        if (c != CONNECTED) return
        HostingState.isWaitingForOpponent = false
        sendHello(false)
    }

    private fun sendHello(reply: Boolean) {
        val p = ProfileStore.get()
        // Signs userId followed by name; trust verifies the same concatenation.
        transport?.send(Hello(p.userId, p.name, p.elo, p.avatarBase64,
            DeviceKeys.publicKey(ctx), DeviceKeys.sign(ctx, p.userId + p.name), reply))
    }

    private fun onMessage(m: GameMessage) {
        val s = state.value
        when (m) {
            is SyncMsg -> onSyncFrame?.invoke(m.frameJson)
            is Hello -> {
                // Answered, as a Hello sent before this side listened is lost.
                if (!m.reply) sendHello(true)
                presence?.markSeen(m.userId)
                // Only the first Hello that arrives while no opponent profile is set is checked.
                // Later ones, for example after a reconnect or a rematch, keep the earlier
                // verdict.
                if (s.opponentProfile == null) trust(m)
            }
            is Setup -> { timeControl = m.timeControl; startClock() }
            is GameMessage.Move -> Move.fromUci(m.uci)
                ?.takeIf { s.board.sideToMove != s.myColor && it in ChessEngine.legalMoves(s.board) }?.let { play(it) }
            is Chat -> addChat(ChatMessage(m.text, null, false))
            is ChatImage -> addChat(ChatMessage(null, m.base64, false))
            DrawOffer -> if (s.status == ONGOING) edit { copy(drawOfferFromOpponent = true) }
            is DrawReply -> if (m.accepted) end(DRAW_AGREEMENT) else edit { copy(drawOfferSentByMe = false) }
            // The opponent resigned, so the resigned side is the colour opposite to mine.
            Resign -> end(RESIGNATION, s.myColor.opposite)
            RematchOffer -> edit { copy(rematchOfferFromOpponent = true) }
            is RematchReply -> if (m.accepted) rematch() else edit { copy(rematchOfferedByMe = false) }
            Leave -> edit { copy(opponentLeft = true) }
        }
    }

    /** A bad signature or another key than the remembered one: untrusted. First contact: unverified. */
    private fun trust(h: Hello) {
        val key = h.publicKey
        val known = knownPeers?.knownKey(h.userId)
        val signed = key != null && h.signature != null && DeviceKeys.verify(key, h.userId + h.name, h.signature)
        // A missing key, a missing signature or a failed check makes the peer untrusted, and so
        // does a valid signature with a different remembered key. A valid signature with no
        // remembered key makes the peer unverified, and its key is remembered. A valid signature
        // that matches the remembered key makes it neither.
        val untrusted = !signed || known != null && known != key
        if (!untrusted && known == null) knownPeers?.remember(h.userId, key!!)
        edit {
            copy(opponentProfile = Profile(h.userId, h.name, h.elo, h.avatarBase64),
                opponentUntrusted = untrusted, opponentUnverified = !untrusted && known == null)
        }
    }

    fun offerDraw() { transport?.send(DrawOffer); edit { copy(drawOfferSentByMe = true) } }

    fun respondToDrawOffer(accept: Boolean) {
        transport?.send(DrawReply(accept))
        edit { copy(drawOfferFromOpponent = false) }
        if (accept) end(DRAW_AGREEMENT)
    }

    fun resign() { transport?.send(Resign); end(RESIGNATION, state.value.myColor) }

    fun sendChatMessage(text: String) {
        // Blank text is neither sent nor stored.
        if (text.isBlank()) return
        transport?.send(Chat(text))
        addChat(ChatMessage(text, null, true))
    }

    fun sendChatImage(base64: String) { transport?.send(ChatImage(base64)); addChat(ChatMessage(null, base64, true)) }

    fun markChatRead() = edit { copy(unreadChatCount = 0) }

    private fun addChat(c: ChatMessage) =
        edit { copy(chatMessages = chatMessages + c, unreadChatCount = unreadChatCount + if (c.fromMe) 0 else 1) }

    fun offerRematch() { transport?.send(RematchOffer); edit { copy(rematchOfferedByMe = true) } }

    /**
     * Both sides run rematch: this side here, and the side that offered when RematchReply(true)
     * arrives.
     */
    fun acceptRematch() { transport?.send(RematchReply(true)); rematch() }

    fun declineRematch() { transport?.send(RematchReply(false)); edit { copy(rematchOfferFromOpponent = false) } }

    /** An accepted rematch: a new game with the same opponent and time control, colours swapped. */
    private fun rematch() {
        val s = state.value
        // Colours swap. The connection, opponent, trust flags and chat carry over, while the offer
        // and leave flags start fresh.
        newGame(GameUiState(mode = s.mode, myColor = s.myColor.opposite, connectionState = s.connectionState,
            gameStarted = s.gameStarted, opponentProfile = s.opponentProfile, opponentUntrusted = s.opponentUntrusted,
            opponentUnverified = s.opponentUnverified, chatMessages = s.chatMessages, unreadChatCount = s.unreadChatCount), timeControl)
    }

    /** Tells the opponent, hangs up and gives the radios back to the mesh. Outside a network game it does nothing. */
    fun leaveNetworkGame() {
        val t = transport ?: return
        t.send(Leave)
        // Detached before disconnecting, so the resulting state change does not reach
        // onConnectionState.
        detach()
        t.disconnect()
        TransportLease.release(TransportOwner.GAME)
        ActiveSession.setGameActive(false)
        HostingState.isWaitingForOpponent = false
        // Mesh discovery resumes because the game no longer holds the radios.
        Transports.resumeDiscovery(ctx)
    }

    private fun detach() {
        unsubscribe?.invoke()
        transport = null
    }
}
