/*
 * Returns the newest last-known fix across the enabled providers. It returns null when neither
 * location permission is granted or no provider has a fix.
 */
package com.example.chessapp.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

object LocationProvider {
    /** Самая свежая из последних известных точек всех провайдеров; null без разрешения на геолокацию. */
    fun lastKnown(ctx: Context): Location? {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // getProviders(true) lists only enabled providers, and the fix with the largest time wins.
        return lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }
}
