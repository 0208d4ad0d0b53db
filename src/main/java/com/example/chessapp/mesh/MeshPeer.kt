package com.example.chessapp.mesh

enum class MeshSource { BLUETOOTH, LAN }

/** Игрок рядом: адрес на своём радио; имя, рейтинг и «хостит» приходят из его анонса. */
data class MeshPeer(
    val address: String,
    val source: MeshSource,
    val name: String,
    val userId: String? = null,
    val fingerprint: String? = null,
    val elo: Int? = null,
    val hosting: Boolean = false,
)
