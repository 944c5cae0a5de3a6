package com.dalnorel.androidtv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Refetches the four catalog lists in parallel, writes them to the disk cache and hands them to
 * [callback] (items before categories). A failed request throws, so callers can skip marking the
 * refresh as done.
 */
suspend fun silentBackgroundRefresh(
    xtream: XtreamClient,
    ctx: Context,
    callback: (List<VodStream>, List<SeriesItem>, List<Category>, List<Category>) -> Unit,
) = coroutineScope {
    val m = async(Dispatchers.IO) { xtream.getVodStreams() }
    val s = async(Dispatchers.IO) { xtream.getSeries() }
    val vc = async(Dispatchers.IO) { xtream.getVodCategories() }
    val sc = async(Dispatchers.IO) { xtream.getSeriesCategories() }
    val movies = m.await()
    val series = s.await()
    val vodCategories = vc.await()
    val seriesCategories = sc.await()
    withContext(Dispatchers.IO) { writeSilentCatalog(ctx, movies, series, vodCategories, seriesCategories) }
    callback(movies, series, vodCategories, seriesCategories)
}
