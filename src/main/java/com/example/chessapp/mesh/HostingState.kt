package com.example.chessapp.mesh

/** Ждёт ли это устройство соперника как хост (попадает в собственный анонс). */
object HostingState {
    @Volatile var isWaitingForOpponent = false
}
