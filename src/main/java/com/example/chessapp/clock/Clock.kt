package com.example.chessapp.clock

import com.example.chessapp.engine.PieceColor

/** Time controls "minutes+increment seconds"; [UNLIMITED] lasts ten years, which GameScreen shows as ∞. */
enum class TimeControl(val initialMillis: Long, val incrementMillis: Long) {
    BULLET_1_0(60_000, 0),
    BLITZ_3_2(180_000, 2_000),
    BLITZ_5_0(300_000, 0),
    RAPID_10_0(600_000, 0),
    RAPID_15_10(900_000, 10_000),
    UNLIMITED(3650L * 24 * 3600 * 1000, 0);

    val label: String get() = if (this == UNLIMITED) "∞" else "${initialMillis / 60_000}+${incrementMillis / 1000}"
}

/** Time left on each side; [running] is the side whose clock runs, null when stopped. */
data class ClockState(val whiteMillis: Long, val blackMillis: Long, val running: PieceColor?)
