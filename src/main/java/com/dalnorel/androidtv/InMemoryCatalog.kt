/*
 * Holds the loaded catalog as Compose state, so UI code that reads any `.value` is notified when
 * it changes. Each `set*` call receives the raw items with their categories, asks `AdultFilter`
 * for the adult category ids and splits the items by `categoryId` into an adult list and a safe
 * list. The `visible*` functions then narrow the safe lists using the hidden categories and hidden
 * item ids in `HiddenStore`. `clear` resets every list and set to empty.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.mutableStateOf

/**
 * Cache mémoire du catalogue.
 */
object InMemoryCatalog {
    val movies          = mutableStateOf<List<VodStream>>(emptyList())
    val series          = mutableStateOf<List<SeriesItem>>(emptyList())
    val liveChannels    = mutableStateOf<List<LiveStream>>(emptyList())

    val vodCategories    = mutableStateOf<List<Category>>(emptyList())
    val seriesCategories = mutableStateOf<List<Category>>(emptyList())
    val liveCategories   = mutableStateOf<List<Category>>(emptyList())

    // Listes "safe" (adultes retirés)
    val safeMovies   = mutableStateOf<List<VodStream>>(emptyList())
    val safeSeries   = mutableStateOf<List<SeriesItem>>(emptyList())
    val safeChannels = mutableStateOf<List<LiveStream>>(emptyList())

    // Listes "adulte" (uniquement les catégories adultes)
    val adultMovies   = mutableStateOf<List<VodStream>>(emptyList())
    val adultSeries   = mutableStateOf<List<SeriesItem>>(emptyList())
    val adultChannels = mutableStateOf<List<LiveStream>>(emptyList())

    // Ids des catégories adultes
    val adultMovieCatIds  = mutableStateOf<Set<String>>(emptySet())
    val adultSeriesCatIds = mutableStateOf<Set<String>>(emptySet())
    val adultLiveCatIds   = mutableStateOf<Set<String>>(emptySet())

    /**
     * Only movies and series are checked, so a catalog holding only live channels reports as not
     * loaded.
     */
    fun isLoaded() = movies.value.isNotEmpty() || series.value.isNotEmpty()

    fun setVod(movieList: List<VodStream>, cats: List<Category>) {
        val ids = AdultFilter.adultCategoryIds(cats)
        // The safe and adult filters use opposite tests on the same id set, so each movie lands in
        // exactly one list; with ids {"7"}, a movie in category 7 goes to `adult` and one in
        // category 3 goes to `safe`.
        val safe  = movieList.filter { it.categoryId !in ids }
        val adult = movieList.filter { it.categoryId in ids }
        movies.value           = movieList
        vodCategories.value    = cats
        adultMovieCatIds.value = ids
        adultMovies.value      = adult
        safeMovies.value       = safe
    }

    fun setSeries(seriesList: List<SeriesItem>, cats: List<Category>) {
        val ids = AdultFilter.adultCategoryIds(cats)
        val safe  = seriesList.filter { it.categoryId !in ids }
        val adult = seriesList.filter { it.categoryId in ids }
        series.value            = seriesList
        seriesCategories.value  = cats
        adultSeriesCatIds.value = ids
        adultSeries.value       = adult
        safeSeries.value        = safe
    }

    fun setLive(channels: List<LiveStream>, cats: List<Category>) {
        // Détection à partir des catégories et des chaînes
        val ids = AdultFilter.adultLiveCategoryIdsSmart(cats, channels)
        val safe  = channels.filter { it.categoryId !in ids }
        val adult = channels.filter { it.categoryId in ids }
        liveChannels.value    = channels
        liveCategories.value  = cats
        adultLiveCatIds.value = ids
        adultChannels.value   = adult
        safeChannels.value    = safe
    }

    fun clear() {
        // Only this object's state is reset; the hidden sets in `HiddenStore` are left as they
        // are.
        movies.value = emptyList(); series.value = emptyList(); liveChannels.value = emptyList()
        vodCategories.value = emptyList(); seriesCategories.value = emptyList(); liveCategories.value = emptyList()
        safeMovies.value = emptyList(); safeSeries.value = emptyList(); safeChannels.value = emptyList()
        adultMovies.value = emptyList(); adultSeries.value = emptyList(); adultChannels.value = emptyList()
        adultMovieCatIds.value = emptySet(); adultSeriesCatIds.value = emptySet(); adultLiveCatIds.value = emptySet()
    }

    /** Listes safe sans les catégories et éléments masqués */
    fun visibleMovies(): List<VodStream> {
        val cats = HiddenStore.hiddenCatsVod.value
        val items = HiddenStore.hiddenItemsVod.value
        // When nothing is hidden, the safe list itself is returned unfiltered.
        if (cats.isEmpty() && items.isEmpty()) return safeMovies.value
        // A movie is dropped if its category is hidden or its own `streamId` is hidden; with
        // hidden categories {"5"} and hidden items {"42"}, movie 42 in category 3 and every movie
        // in category 5 are removed.
        return safeMovies.value.filter { it.categoryId !in cats && it.streamId !in items }
    }
    fun visibleSeries(): List<SeriesItem> {
        val cats = HiddenStore.hiddenCatsSeries.value
        val items = HiddenStore.hiddenItemsSeries.value
        if (cats.isEmpty() && items.isEmpty()) return safeSeries.value
        // Series are matched against hidden items by `seriesId` rather than by a stream id.
        return safeSeries.value.filter { it.categoryId !in cats && it.seriesId !in items }
    }
    fun visibleChannels(): List<LiveStream> {
        val cats = HiddenStore.hiddenCatsLive.value
        val items = HiddenStore.hiddenItemsLive.value
        if (cats.isEmpty() && items.isEmpty()) return safeChannels.value
        return safeChannels.value.filter { it.categoryId !in cats && it.streamId !in items }
    }
}
