/*
 * Lists the four search tabs: all, title, actor and genre.
 */
package com.dalnorel.androidtv

enum class SearchTab { ALL, TITLE, ACTOR, GENRE }
