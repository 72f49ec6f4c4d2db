/*
 * addFrame queues NV21 frames to an EncoderRunner on a one-thread executor. The runner calls back
 * here to timestamp input, to add the muxer track once the output format is known, and to write
 * encoded samples. stop ends the runner, and onReleased finishes the mp4 and posts onFinished to
 * the main thread.
 */
package detect;

import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import encoder.BufferPool;
import encoder.CodecFactory;
import encoder.EncoderConfig;
import encoder.EncoderRunner;
import encoder.YuvFrameCopier;

/**
 * Records the session's camera frames (NV21) to an H.264 mp4 through the encoder package.
 */
public class VideoRecorder implements EncoderRunner.EncoderListener {
    public final EncoderConfig settings;
    public final MediaMuxer muxer;
    public final EncoderRunner runner;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * -1 until the encoder reports its format; samples arriving before then are dropped.
     */
    public int track = -1;
    public long frames;
    public Runnable onFinished;

    /**
     * Starts recording; null when the device has no AVC encoder taking a YUV 4:2:0 format, the
     * encoder can't be set up or the file can't be made. angle is the frames' rotation, kept as
     * the video's orientation hint.
     */
    public static VideoRecorder start(String path, int width, int height, int bitRate, int angle) {
        EncoderConfig settings = new EncoderConfig();
        settings.setWidth(width);
        settings.setHeight(height);
        settings.setBitRate(bitRate);
        settings.setFrameRate(30);
        // One NV21 frame, e.g. 640×480 gives 460800 bytes.
        settings.setBufferSize(width * height * 3 / 2);
        int colorFormat = CodecFactory.findColorFormat();
        if (colorFormat < 0) {
            return null;
        }
        MediaCodec codec = CodecFactory.createVideoEncoder(width, height, colorFormat, bitRate, settings.getFrameRate());
        if (codec == null) {
            return null;
        }
        try {
            MediaMuxer muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Stored as rotation metadata in the mp4; the frames themselves aren't rotated.
            muxer.setOrientationHint(angle);
            return new VideoRecorder(settings, codec, colorFormat, muxer);
        } catch (IOException e) {
            // The encoder is freed when the file can't be created, as no recorder will own it.
            codec.release();
            return null;
        }
    }

    public VideoRecorder(EncoderConfig settings, MediaCodec codec, int colorFormat, MediaMuxer muxer) {
        this.settings = settings;
        this.muxer = muxer;
        runner = new EncoderRunner(codec, new BufferPool(settings.getBufferSize()), new YuvFrameCopier(colorFormat), this);
        runner.start(executor);
        settings.setStarted(true);
    }

    public void addFrame(byte[] nv21) {
        // Arrays shorter than a full frame are skipped, e.g. under 460800 bytes at 640×480.
        if (nv21.length >= settings.getBufferSize()) {
            runner.enqueueFrame(nv21, settings.getBufferSize());
        }
    }

    /** Ends the recording; onFinished runs on the main thread once the file is complete. */
    public void stop(Runnable onFinished) {
        this.onFinished = onFinished;
        settings.setStarted(false);
        runner.stop();
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onInputBufferFilled(MediaCodec encoder, byte[] input, int index) {
        // frames counts queued inputs and fixes microsecond timestamps at a steady 30 fps, e.g.
        // frame 30 at 1000000, one second, whatever the camera's real rate.
        encoder.queueInputBuffer(index, 0, input.length, frames++ * 1000000L / settings.getFrameRate(), 0);
    }

    @Override
    public void onOutputFormatChanged(MediaCodec encoder) {
        // A muxer may start only after its track is added, and adding the track needs the
        // encoder's output format.
        track = muxer.addTrack(encoder.getOutputFormat());
        muxer.start();
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer) {
        // Codec-config buffers are already part of the track format and empty ones carry nothing,
        // so neither is written.
        if (track >= 0 && bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            muxer.writeSampleData(track, buffer, bufferInfo);
        }
    }

    @Override
    public void onReleased() {
        // The muxer is stopped only if it was started, since stopping an unstarted muxer throws.
        if (track >= 0) {
            muxer.stop();
        }
        muxer.release();
        executor.shutdown();
        // onFinished, set by stop, is posted to the main thread whatever thread onReleased runs
        // on.
        if (onFinished != null) {
            new Handler(Looper.getMainLooper()).post(onFinished);
        }
    }
}
