/*
 * Handles ExoPlayer events for one playback URL on behalf of PlayerActivity, reading and writing
 * the activity's flags and calling back into it. Playback errors and stalled live buffering go
 * through one fallback ladder: retry a live .m3u8 as .ts, then ask the activity for a server
 * transcode, then show a toast. The alreadyTriedTsUrl and alreadyTriedTranscode flags live on the
 * activity, so each step runs once even after this listener rebuilds the player. Seeks and
 * play/pause changes are sent to the watch party. Ended live streams reload in place, ended VOD
 * moves to the next episode, and a French audio track is chosen when several audio groups exist.
 */
package com.dalnorel.androidtv

import android.util.Log
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Player events : error handling, track auto-selection, buffering watchdog,
 * discontinuity → preview, party-sync, live auto-reconnect, series auto-next.
 */
class InitPlayerListener(
    private val url: String,
    private val activity: PlayerActivity,
    private val resumeMs: Long,
    private val exo: ExoPlayer,
) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        // Surfaces ExoPlayer failure with the HTTP status code when available
        // so we can distinguish 403 (provider concurrent-connection limit)
        // from generic source errors.
        Log.e("PlayerActivity", "Player error", error)
        val cause = error.cause
        // Only an invalid-response-code exception as the direct cause gives a status; any other
        // cause leaves httpCode null and the label falls back to the error code name, so a 403
        // reads "HTTP 403".
        val httpCode = (cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        val human = when {
            httpCode != null -> "HTTP $httpCode"
            else -> error.errorCodeName
        }
        // Counts as live only with a /live/ or /timeshift/ path and a .m3u8 or .ts ending; any
        // other live-looking URL falls through to the VOD branch below.
        val isLive = (url.contains("/live/") || url.contains("/timeshift/")) &&
            (url.endsWith(".m3u8") || url.endsWith(".ts"))
        if (isLive) {
            // m3u8 first failed → try .ts immediately
            if (url.endsWith(".m3u8") && !activity.alreadyTriedTsUrl) {
                Log.w("PlayerActivity", "Live .m3u8 failed ($human), retrying with .ts")
                // The flag is set before re-init so neither this path nor the buffering watchdog
                // tries the .ts form a second time.
                activity.alreadyTriedTsUrl = true
                // For example, ".../123.m3u8" becomes ".../123.ts" on the same path.
                val tsUrl = url.removeSuffix(".m3u8") + ".ts"
                try {
                    // The old player is released before initPlayer builds a new one; a failure is
                    // swallowed and the method still returns, so no transcode or toast follows in
                    // this call.
                    activity.player?.release()
                    activity.initPlayer(tsUrl, resumeMs)
                } catch (_: Exception) {}
                return
            }
            // .ts also failed, or source is already .ts → fall back to backend
            // transcode.
            if (!activity.alreadyTriedTranscode) {
                Log.w("PlayerActivity", "Live .ts failed ($human), trying transcode")
                activity.alreadyTriedTranscode = true
                // The transcode source is always the .ts form of the URL, whatever the failing
                // extension was.
                val src = if (url.endsWith(".ts")) url else url.removeSuffix(".m3u8") + ".ts"
                activity.requestTranscode(src, resumeMs)
                return
            }
            // Last resort: explain the failure to the user
            val isReplay = url.contains("/timeshift/") || url.contains("/api/xtream/replay")
            // Order matters: a 403 on a replay is checked before the general 403, so replays get
            // the connection-limit message.
            val msg = when {
                httpCode == 403 && isReplay ->
                    "Replay refusé (HTTP 403) — limite de connexion atteinte. " +
                    "Coupe les autres appareils DALNOREL puis réessaye."
                httpCode == 403 -> "Accès refusé (HTTP 403) — vérifie tes identifiants ou la limite de connexions."
                isReplay -> "Replay indisponible — le fournisseur ne fournit pas d'archive pour cette émission ($human)"
                else -> "Live indisponible ($human)"
            }
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            return
        }
        // VOD direct stream → backend transcode fallback (only once).
        if (!activity.alreadyTriedTranscode) {
            activity.alreadyTriedTranscode = true
            Log.w("PlayerActivity", "VOD error ($human) → requesting server-side transcode")
            // VOD passes false as a third argument, while the live calls use the two-argument
            // form.
            activity.requestTranscode(url, resumeMs, false)
            return
        }
        // Reached only on a VOD error after a transcode was already requested.
        Toast.makeText(activity, "Erreur lecture : $human", Toast.LENGTH_LONG).show()
    }

    /**
     * On a user seek, shows the preview at the new position.
     */
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Only user seeks show the preview; automatic transitions and other discontinuities are
        // ignored.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            activity.showPreviewAt(newPosition.positionMs)
            // Party sync : peer with WS open broadcasts the seek event so
            // others can match. `isApplyingRemoteSync` prevents an echo loop
            // (we don't want to re-broadcast the seek we just received).
            if (WatchPartySession.isActive() && !activity.isApplyingRemoteSync) {
                WatchPartySession.sendSync("seek",
                    newPosition.positionMs)
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (WatchPartySession.isActive() && !activity.isApplyingRemoteSync) {
            // A null player sends position 0 with the state change.
            val pos = activity.player?.currentPosition ?: 0L
            WatchPartySession.sendSync(if (isPlaying) "play" else "pause", pos)
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Unlike onPlayerError there is no extension check here, so any /live/ or /timeshift/ URL
        // gets the watchdog and the reconnect.
        val isLive = url.contains("/live/") || url.contains("/timeshift/")
        // BUFFERING watchdog : if a live stream is still buffering
        // after 5 s, the pipeline is stuck — trigger fallback early.
        if (state == Player.STATE_BUFFERING && isLive && !activity.bufferingWatchdogActive) {
            // Set before launching, so repeated BUFFERING callbacks within the 5 s window start
            // only one watchdog.
            activity.bufferingWatchdogActive = true
            activity.scope.launch {
                delay(5_000)
                // Reads activity.player rather than exo, so it checks whichever player the
                // activity holds after the delay.
                if (activity.player?.playbackState == Player.STATE_BUFFERING) {
                    Log.w("PlayerActivity", "Live frozen in buffering 15s — triggering fallback")
                    activity.bufferingWatchdogActive = false
                    // Same fallback order as onPlayerError: .ts first, then transcode
                    if (url.contains(".m3u8") && !activity.alreadyTriedTsUrl) {
                        activity.alreadyTriedTsUrl = true
                        val tsUrl = url.removeSuffix(".m3u8") + ".ts"
                        try { activity.player?.release(); activity.initPlayer(tsUrl, 0L) } catch (_: Exception) {}
                    } else if (!activity.alreadyTriedTranscode) {
                        activity.alreadyTriedTranscode = true
                        val src = if (url.endsWith(".ts")) url else url.removeSuffix(".m3u8") + ".ts"
                        activity.requestTranscode(src, 0L)
                    }
                } else {
                    // Playback left buffering in time; clearing the flag lets a later stall start
                    // a new watchdog.
                    activity.bufferingWatchdogActive = false
                }
            }
        }
        if (state == Player.STATE_READY) {
            // READY also clears the flag, so the next buffering spell is watched again.
            activity.bufferingWatchdogActive = false
            activity.hideReconnectSpinner()
        }
        if (state == Player.STATE_ENDED) {
            if (isLive) {
                // Live: reload the same stream and resume playback
                Log.w("PlayerActivity", "Live stream ended unexpectedly — reconnecting")
                activity.showReconnectSpinner()
                try {
                    activity.player?.apply {
                        // The same player instance is stopped and cleared before the new source is
                        // set; the fallback flags are left as they were.
                        stop()
                        clearMediaItems()
                        val item = MediaItem.Builder().setUri(url).apply {
                            // Only URLs containing .m3u8 get the HLS MIME type and HLS source;
                            // every other URL goes through the progressive source.
                            if (url.contains(".m3u8")) setMimeType("application/x-mpegURL")
                        }.build()
                        setMediaSource(
                            if (url.contains(".m3u8"))
                                HlsMediaSource.Factory(DefaultDataSource.Factory(activity, DefaultHttpDataSource.Factory().setUserAgent("VLC/3.0.18 LibVLC/3.0.18").setReadTimeoutMs(10_000)))
                                    .createMediaSource(item)
                            else
                                ProgressiveMediaSource.Factory(DefaultDataSource.Factory(activity, DefaultHttpDataSource.Factory().setUserAgent("VLC/3.0.18 LibVLC/3.0.18").setReadTimeoutMs(10_000)))
                                    .createMediaSource(item)
                        )
                        prepare()
                        // Playback restarts on its own once prepared, and the next READY hides the
                        // reconnect spinner.
                        playWhenReady = true
                    }
                } catch (e: Exception) {
                    Log.e("PlayerActivity", "live reconnect failed", e)
                }
            } else {
                // VOD: auto-advance to the next episode when one exists.
                activity.autoPlayNextEpisodeIfSeries()
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Auto-select first French audio track if multiple audio tracks exist
        val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        // With one audio group or none, the player's default selection is kept.
        if (audioGroups.size <= 1) return
        var target: TrackGroup? = null
        var targetIdx = -1
        for (g in audioGroups) {
            for (i in 0 until g.length) {
                val fmt = g.getTrackFormat(i)
                val lang = fmt.language?.lowercase()
                // Matches the two- and three-letter French codes; lowercase makes the match ignore
                // case.
                if (lang == "fr" || lang == "fra" || lang == "fre") {
                    target = g.mediaTrackGroup
                    targetIdx = i
                    break
                }
            }
            // The first French track found across the groups wins.
            if (target != null) break
        }
        if (target != null && targetIdx >= 0) {
            // setOverrideForType replaces any other override of the audio type, so only this track
            // stays forced.
            exo.trackSelectionParameters = exo.trackSelectionParameters
                .buildUpon()
                .setOverrideForType(TrackSelectionOverride(target, targetIdx))
                .build()
        }
    }
}
