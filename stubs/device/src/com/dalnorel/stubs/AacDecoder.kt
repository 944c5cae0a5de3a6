// Stands for the TV's AAC decoder, which Robolectric's Android lacks (its players then leave their audio off).
package com.dalnorel.stubs

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer

/** Silence, 1024 16-bit frames a channel per access unit: the audio renderer and its sink run at the stream's pace. */
object AacDecoder {
    fun install() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.aac").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2)).build()).build())
        ShadowMediaCodec.addDecoder("stand-in.aac", ShadowMediaCodec.CodecConfig(16_384, 16_384, object : ShadowMediaCodec.CodecConfig.Codec {
            var frameBytes = 2_048
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) { frameBytes = 2_048 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) }
            override fun process(input: ByteBuffer, output: ByteBuffer) { input.position(input.limit()); output.put(ByteArray(frameBytes)) }
        }))
        // media3 keeps the decoders it found for the whole process, across tests.
        MediaCodecUtil.clearDecoderInfoCache()
    }
}
