/*
 * Holds one video's id, title, channel name and thumbnail.
 */
package com.dalnorel.androidtv

data class InterviewVideo(
    val videoId: String,
    val title: String,
    val channel: String,
    val thumbnail: String,
)
