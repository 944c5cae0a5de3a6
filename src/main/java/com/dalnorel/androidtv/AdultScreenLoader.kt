/*
 * Fetches six lists on the IO dispatcher: categories and streams for VOD, series and live. It then
 * works out the adult category ids for each kind and replaces the three state lists with the
 * filtered results. A failed request becomes an empty list, so one failure empties only its own
 * list and the load still completes.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/** Loads movies, series and channels and keeps those in adult categories or with adult-looking titles. */
class AdultScreenLoader(
    private val xtream: XtreamClient,
    private val movies: MutableState<List<VodStream>>,
    private val series: MutableState<List<SeriesItem>>,
    private val channels: MutableState<List<LiveStream>>,
) {
    suspend fun load(scope: CoroutineScope) {
        val vcDef = scope.async(Dispatchers.IO) { runCatching { xtream.getVodCategories() }.getOrElse { emptyList() } }
        val scDef = scope.async(Dispatchers.IO) { runCatching { xtream.getSeriesCategories() }.getOrElse { emptyList() } }
        val lcDef = scope.async(Dispatchers.IO) { runCatching { xtream.getLiveCategories() }.getOrElse { emptyList() } }
        val vsDef = scope.async(Dispatchers.IO) { runCatching { xtream.getVodStreams() }.getOrElse { emptyList() } }
        val ssDef = scope.async(Dispatchers.IO) { runCatching { xtream.getSeries() }.getOrElse { emptyList() } }
        val lsDef = scope.async(Dispatchers.IO) { runCatching { xtream.getLiveStreams() }.getOrElse { emptyList() } }
        // All six requests are launched before the first await, so they run in parallel and the
        // total wait is that of the slowest one.
        val vcats = vcDef.await()
        val scats = scDef.await()
        val lcats = lcDef.await()
        val vstr = vsDef.await()
        val sstr = ssDef.await()
        val lstr = lsDef.await()
        val vodAdultIds = AdultFilter.adultCategoryIdsSmart(vcats, vstr)
        val serAdultIds = AdultFilter.adultSeriesCategoryIdsSmart(scats, sstr)
        val liveAdultIds = AdultFilter.adultLiveCategoryIdsSmart(lcats, lstr)
        // An item is kept if its category is adult or its title alone looks adult, so matching
        // titles from other categories still appear.
        movies.value = vstr.filter { it.categoryId in vodAdultIds || AdultFilter.titleLooksAdult(it.name) }
        series.value = sstr.filter { it.categoryId in serAdultIds || AdultFilter.titleLooksAdult(it.name) }
        channels.value = lstr.filter { it.categoryId in liveAdultIds || AdultFilter.titleLooksAdult(it.name) }
    }
}
