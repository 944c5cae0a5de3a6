package com.dalnorel.androidtv

private fun loadActorScreen(
    actorId: Int,
    details: androidx.compose.runtime.MutableState<PersonTmdb.PersonDetails?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    xtream: XtreamClient,
    availableTitles: androidx.compose.runtime.MutableState<Set<String>>,
    catalogReady: androidx.compose.runtime.MutableState<Boolean>,
    interviews: androidx.compose.runtime.MutableState<List<InterviewVideo>>
) {
    details.value = PersonTmdb.fetch(actorId)
    // Cleared before the catalog lookup, so actor details can appear while available titles are
    // still loading.
    loading.value = false

    // Títulos disponíveis: catálogo em memória ou, se não carregado, Xtream
    val vod = if (InMemoryCatalog.isLoaded()) InMemoryCatalog.movies.value else runCatching { xtream.getVodStreams() }.getOrDefault(emptyList())
    val sr = if (InMemoryCatalog.isLoaded()) InMemoryCatalog.series.value else runCatching { xtream.getSeries() }.getOrDefault(emptyList())
    // Normalized names merge duplicates across movies and series; if fetching fails, the set is
    // empty but the catalog is still marked ready.
    val set = LinkedHashSet<String>()
    for (m in vod) set.add(normTitle(m.name))
    for (s in sr) set.add(normTitle(s.name))
    availableTitles.value = set
    catalogReady.value = true

    // Carrega entrevistas do ator.
    val name = details.value?.name
    // A missing or blank name skips the lookup, leaving interviews unchanged.
    if (!name.isNullOrBlank()) {
        interviews.value = ActorInterviewsApi.fetch(name)
    }
}
