package com.example.chessapp.sync

/** Вид изменения; [relayable] — можно ли пересылать его дальше через пиров. */
enum class ChangeType(val relayable: Boolean) { PRESENCE(true), PROFILE_CHANGED(true) }
