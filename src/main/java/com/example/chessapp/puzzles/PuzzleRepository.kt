package com.example.chessapp.puzzles

import android.content.Context
import org.json.JSONArray

/** [solution] in UCI: the player's move, the reply, the player's move…; the side to move in [fen] is the player. */
data class Puzzle(val id: Int, val fen: String, val solution: List<String>)

/** Puzzles from assets/puzzles.json, read once. */
object PuzzleRepository {
    private var puzzles: List<Puzzle>? = null

    fun byId(ctx: Context, id: Int): Puzzle? = load(ctx).firstOrNull { it.id == id }

    @Synchronized
    private fun load(ctx: Context): List<Puzzle> = puzzles ?: ctx.assets.open("puzzles.json").bufferedReader().use { it.readText() }
        .let { text ->
            val arr = JSONArray(text)
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                val sol = o.getJSONArray("solution")
                Puzzle(o.getInt("id"), o.getString("fen"), List(sol.length()) { sol.getString(it) })
            }
        }.also { puzzles = it }
}
