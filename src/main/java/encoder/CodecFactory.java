/*
 * Builds configured but unstarted MediaCodec encoders for AAC audio and H.264 video, and queries
 * the platform codec list. findEncoder picks the first encoder for a MIME type, and
 * findColorFormat reads that encoder's capabilities for one of four YUV420 input layouts. Both
 * create methods return null instead of throwing.
 */
package encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

public final class CodecFactory {

    public static int findColorFormat() {
        String mime = "video/avc";
        MediaCodecInfo mediaCodecInfo = findEncoder(mime);
        // -1 comes back both when no AVC encoder exists and when the encoder lists none of the
        // four accepted formats.
        if (mediaCodecInfo == null) {
            return -1;
        }
        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mime);
        // Formats are tried in the encoder's own listed order, so the first accepted one wins even
        // if a later one is also accepted.
        for (int colorFormat : capabilities.colorFormats) {
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    return colorFormat;
                default:
                    continue;
            }
        }
        return -1;
    }

    /**
     * On any failure in creation or configure, prints the stack trace, releases a created codec and
     * returns null, so callers must check for null.
     */
    public static MediaCodec createAudioEncoder(int inputSize, int sampleRate, int channelCount, int bitRate) {
        // audio/mp4a-latm selects AAC; the sample rate and channel count are passed on without
        // checks.
        MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
        // 输入数据的最大大小(以字节为单位)。
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputSize);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        MediaCodec encoder = null;
        try {
            encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
            // Configured in encode mode with no surface or crypto, and left unstarted;
            // EncoderRunner.start is what calls start.
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return encoder;
        } catch (Exception e) {
            e.printStackTrace();
            if (encoder != null) {
                encoder.release();
            }
            return null;
        }
    }

    public static MediaCodec createVideoEncoder(int width, int height, int colorFormat, int bitRate, int frameRate) {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        //颜色格式
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // 关键帧间隔为 10 秒
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        // Constant bitrate mode asks the encoder to keep output near bitRate.
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        MediaCodec encoder = null;
        try {
            encoder = MediaCodec.createEncoderByType("video/avc");
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return encoder;
        } catch (Exception e) {
            // On failure it prints and returns null, as createAudioEncoder does, releasing a codec
            // that was created but failed to configure.
            e.printStackTrace();
            if (encoder != null) {
                encoder.release();
            }
            return null;
        }
    }

    /**
     * Scans codecs in MediaCodecList index order and returns the first encoder whose supported
     * types match mime ignoring case, or null when none does.
     */
    public static MediaCodecInfo findEncoder(String mime) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }
}
