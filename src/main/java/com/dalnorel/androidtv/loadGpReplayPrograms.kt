/*
 * Fetches the replay program list for one day in Guadeloupe time and publishes it into programs,
 * clearing the list on any failure.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone

internal suspend fun loadGpReplayPrograms(
    dayOffset: MutableState<Int>,
    programs: MutableState<List<GpProgram>>
) {
    try {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("America/Guadeloupe"))
        // The offset counts days back from today, so 0 is today and 1 is yesterday; DAY_OF_YEAR
        // rolls across month and year ends.
        cal.add(Calendar.DAY_OF_YEAR, -dayOffset.value)
        val day = "%04d-%02d-%02d".format(
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
        )
        // A missing body becomes "{}", which yields an empty list.
        val body = OkHttpClient().newCall(Request.Builder()
            .url(backend("https://tvapi.example/api/replay/gp/programs?day=$day")).build())
            .execute().body?.string() ?: "{}"
        val arr = JSONObject(body).optJSONArray("programs") ?: JSONArray()
        // Absent fields fall back to opt defaults: an empty title, zero times and percentage, and
        // recorded set to false.
        programs.value = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            GpProgram(o.optString("title"), o.optLong("start"),
                o.optLong("end"), o.optBoolean("recorded"), o.optInt("coveragePct"))
        }
    } catch (_: Exception) { programs.value = emptyList() }
}
