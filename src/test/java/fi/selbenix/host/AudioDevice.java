package fi.selbenix.host;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The host's audio device, as a phone has one: an MP3 decoder in the media codec list and an audio output that plays
 * in real time (Robolectric has neither: it lists no codecs, and its audio track takes everything written as played
 * at once). The decoder stands in for the phone's: each MP3 frame becomes its length of PCM (silence, as nobody
 * listens here), so positions and durations are the file's. The audio track plays the written frames at its sample
 * rate by the device clock (SystemClock), holds at most its buffer and, once stopped, plays out what it holds, as a
 * real one does.
 */
public final class AudioDevice {
    private AudioDevice() {}

    private static boolean installed;

    /** Registers the MP3 decoder (once a process). */
    public static void install() {
        if (installed) return;
        installed = true;
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.mp3.decoder")
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build())
                .build());
        // Codecs made by name (as media3 makes them) find their config by name, others by type.
        ShadowMediaCodec.CodecConfig decoder = new ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024, new Mp3Frames());
        ShadowMediaCodec.addDecoder("host.mp3.decoder", decoder);
        ShadowMediaCodec.addDecoder("audio/mpeg", decoder);
    }

    /** One MP3 frame in, its samples out: 1152 a channel for MPEG-1 rates (32 kHz and up), 576 for MPEG-2 and 2.5. */
    private static final class Mp3Frames implements ShadowMediaCodec.CodecConfig.Codec {
        private int bytesPerFrame = 2 * 1152;

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
            int rate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            bytesPerFrame = 2 * channels * (rate >= 32000 ? 1152 : 576);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            boolean frame = in.hasRemaining();
            in.position(in.limit());
            if (frame) out.put(new byte[Math.min(bytesPerFrame, out.remaining())]);
        }
    }

    /** An audio track that plays in real time (see {@link AudioDevice}). */
    @Implements(AudioTrack.class)
    public static class RealTimeAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long framesWritten;
        private long framesPlayed;
        private long playingSince = -1;

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() {
            return (int) played();
        }

        /** The frames played by now: those before the last play, then the time since at the sample rate, up to all written. */
        private long played() {
            if (playingSince >= 0) {
                long now = SystemClock.elapsedRealtime();
                framesPlayed = Math.min(framesWritten, framesPlayed + (now - playingSince) * track.getSampleRate() / 1000);
                playingSince = now;
            }
            return framesPlayed;
        }

        @Override
        @Implementation
        protected void play() {
            super.play();
            played();
            playingSince = SystemClock.elapsedRealtime();
        }

        @Implementation
        protected void native_pause() {
            played();
            playingSince = -1;
        }

        @Override
        @Implementation
        protected void flush() {
            super.flush();
            framesWritten = framesPlayed;
        }

        @Override
        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean isBlocking) {
            return super.native_write_byte(data, offset, fit(size, isBlocking), format, isBlocking);
        }

        @Override
        @Implementation
        protected int native_write_native_bytes(ByteBuffer buffer, int positionInBytes, int size, int format, boolean blocking) {
            return super.native_write_native_bytes(buffer, positionInBytes, fit(size, blocking), format, blocking);
        }

        /** As many of [size] bytes as the buffer holds now (all when blocking); counts them written. */
        private int fit(int size, boolean blocking) {
            int frameSize = frameSize();
            long free = track.getBufferSizeInFrames() - (framesWritten - played());
            int bytes = blocking ? size : (int) Math.max(0, Math.min(size, free * frameSize));
            bytes -= bytes % frameSize;
            framesWritten += bytes / frameSize;
            return bytes;
        }

        private int frameSize() {
            int encoding = track.getAudioFormat();
            int bytesPerSample = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1
                    : encoding == AudioFormat.ENCODING_PCM_FLOAT || encoding == AudioFormat.ENCODING_PCM_32BIT ? 4
                    : encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED ? 3 : 2;
            return Math.max(1, track.getChannelCount() * bytesPerSample);
        }
    }
}
