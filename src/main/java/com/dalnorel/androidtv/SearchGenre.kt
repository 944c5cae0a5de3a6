package com.dalnorel.androidtv

/**
 * 검색 > 장르 카테고리.
 * @param imageUrl 썸네일 URL.
 */
data class SearchGenre(val name: String, val keywords: List<String>, val imageUrl: String)
