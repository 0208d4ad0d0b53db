package com.example.chessapp.mesh

import com.example.chessapp.network.NetworkLog
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import org.json.JSONObject

/**
 * Объявление игрока: кто он, его рейтинг, хостит ли он партию и как с ним соединиться.
 * Сериализуется в JSON-payload изменения и разбирается обратно через [fromChange].
 */
data class PlayerAnnouncement(
    val userId: String,
    val name: String,
    val elo: Int,
    val hostingGame: Boolean,
    val address: String?,        // как с ним соединиться
    val viaBluetooth: Boolean,
    val announcedAt: Long,
    val latitude: Double? = null,
    val longitude: Double? = null,
) {
    /**
     * Optional fields are written only when present, so that fromChange can tell them apart from
     * defaults with has().
     */
    fun toPayload(): String = JSONObject().apply {
        put("userId", userId)
        put("name", name)
        put("elo", elo)
        put("hosting", hostingGame)
        if (address != null) put("address", address)
        put("bt", viaBluetooth)
        put("at", announcedAt)
        // Координаты округляются до сетки (см. roundCoordinate), точная позиция не передаётся.
        if (latitude != null && longitude != null) {
            put("lat", roundCoordinate(latitude))
            put("lon", roundCoordinate(longitude))
        }
    }.toString()

    companion object {
        /**
         * Округление координаты до сетки с шагом 0.001° (≈ 111 м по широте).
         */
        private const val ROUND_DEGREES = 0.001
        // Math.round returns a Long, and multiplying by the step brings it back to degrees. For
        // example, 55.75581 / 0.001 = 55755.81, which rounds to 55756 and gives about 55.756.
        fun roundCoordinate(value: Double): Double = Math.round(value / ROUND_DEGREES) * ROUND_DEGREES

        /** Разобрать объявление из данных [Change]; null, если JSON битый. */
        fun fromChange(change: Change): PlayerAnnouncement? = try {
            // Any parsing error, such as malformed JSON or a non-numeric "lat", falls into the
            // catch and yields null. Missing fields get defaults, and userId falls back to the
            // author of the Change.
            val o = JSONObject(change.payload)
            PlayerAnnouncement(
                userId = o.optString("userId", change.userId),
                name = o.optString("name", "Игрок"),
                elo = o.optInt("elo", 0),
                hostingGame = o.optBoolean("hosting", false),
                address = if (o.has("address")) o.getString("address") else null,
                viaBluetooth = o.optBoolean("bt", false),
                // если поля "at" нет — берём штамп самого изменения
                announcedAt = o.optLong("at", change.timestamp),
                latitude = if (o.has("lat")) o.getDouble("lat") else null,
                longitude = if (o.has("lon")) o.getDouble("lon") else null,
            )
        } catch (e: Exception) {
            NetworkLog.log("MESH", "Некорректное оповещение пропущено")
            null
        }

        /** Тип изменения, под который ложится объявление. */
        fun changeType(): ChangeType = ChangeType.PROFILE_CHANGED
    }
}
