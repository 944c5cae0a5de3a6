package com.dalnorel.androidtv

/**
 * 검색 > 장르 카테고리.
 * @param imageUrl 썸네일 URL.
 */
data class SearchGenre(val name: String, val keywords: List<String>, val imageUrl: String)

private fun genre(code: String, name: String, vararg keywords: String) =
    SearchGenre(name, keywords.toList(), backend("https://player.example/genres/$code.jpg?v=3"))

/** The genres whose images DalnorelApp preloads; keywords are matched in a title's category name or title, lowercase. */
internal val searchGenres get() = listOf(
    genre("action", "Action", "action"),
    genre("animation", "Animation", "animation", "anime", "dessin animé"),
    genre("aventure", "Aventure", "aventure", "adventure"),
    genre("comedie", "Comédie", "comédie", "comedie", "comedy"),
    genre("crime", "Crime", "crime", "policier", "polar"),
    genre("documentaire", "Documentaire", "documentaire", "docu"),
    genre("drame", "Drame", "drame", "drama"),
    genre("fantastique", "Fantastique", "fantastique", "fantasy"),
    genre("horreur", "Horreur", "horreur", "horror", "épouvante"),
    genre("romance", "Romance", "romance", "romantique"),
    genre("sciencefiction", "Science-fiction", "science-fiction", "science fiction", "sci-fi"),
    genre("thriller", "Thriller", "thriller", "suspense"),
)
