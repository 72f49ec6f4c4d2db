/*
 * Drives a MediaCodec encoder on one executor thread. enqueueFrame copies each frame into a pooled
 * buffer and queues it; run takes frames one at a time, feeds each to the codec and passes every
 * ready output to the listener. Call start first, because frames that arrive while running is
 * false are dropped. stop clears the flag and queues an empty array to wake run, which then
 * releases the codec, the queue and the pool.
 */
package encoder;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EncoderRunner implements Runnable {

    public final MediaCodec codec;

    public final BufferPool pool;

    public final FrameCopier copier;

    public final EncoderListener listener;

    public final BlockingQueue<byte[]> queue = new LinkedBlockingDeque<>();

    public final int timeoutUs;

    /**
     * Created in run and used by encodeChunk, so encodeChunk works only on the runner thread after
     * run has begun.
     */
    public MediaCodec.BufferInfo bufferInfo;

    public EncoderRunner(MediaCodec codec, BufferPool pool, FrameCopier copier, EncoderListener listener) {
        // The default output wait is 10_000 microseconds, that is 10 ms per dequeueOutputBuffer
        // call.
        this(codec, pool, copier, listener, 10_000);
    }

    public EncoderRunner(MediaCodec codec, BufferPool pool, FrameCopier copier, EncoderListener listener, int timeoutUs) {
        this.codec = codec;
        this.pool = pool;
        this.copier = copier;
        this.listener = listener;
        this.timeoutUs = timeoutUs;
    }

    public final AtomicBoolean running = new AtomicBoolean(false);

    public void start(ExecutorService service) {
        // The codec is started and running is set before the task is submitted, so run does not
        // see a false flag and exit at once.
        codec.start();
        running.set(true);
        service.execute(this);
    }

    public final void encodeChunk(byte[] chunk) {
        {
            // A timeout of -1 waits for a free input buffer without limit. encodeChunk never
            // queues the filled buffer itself; the listener gets its index.
            int i = codec.dequeueInputBuffer(-1);
            if (i >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(i);
                ((Buffer) buffer).clear();
                buffer.put(chunk, 0, chunk.length);
                listener.onInputBufferFilled(codec, chunk, i);
            }
        }
        while (true) {
            // Drains until no output is ready within timeoutUs, so one chunk can flush several
            // encoded buffers.
            int i = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (i == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                listener.onOutputFormatChanged(codec);
            } else if (i == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Nothing to do: output buffers are fetched by index.
            } else {
                ByteBuffer buffer = codec.getOutputBuffer(i);
                listener.onOutputBufferAvailable(bufferInfo, buffer);
                // The output buffer goes back to the codec right after the callback, so listeners
                // must use its contents before they return.
                codec.releaseOutputBuffer(i, false);
            }
        }
    }

    public void enqueueFrame(byte[] frame, int size) {
        if (running.get()) {
            // With 4096-byte pool buffers, a 1000-byte frame is queued as a 1000-byte copy, which
            // pool.release later refuses, so only full-size frames are recycled.
            byte[] buffer = pool.acquire();
            copier.copy(frame, buffer, size);
            // A frame smaller than the pooled buffer is queued at its own size, so stale bytes past
            // it never reach the codec.
            queue.add(size == buffer.length ? buffer : Arrays.copyOf(buffer, size));
        }
    }

    public void enqueueFrame(byte[] frame) {
        enqueueFrame(frame, frame.length);
    }

    public final void release() {
        queue.clear();
        pool.clear();
        if (codec != null) {
            codec.stop();
            codec.release();
        }
        listener.onReleased();
    }

    @Override
    public void run() {
        bufferInfo = new MediaCodec.BufferInfo();

        listener.onStarted();
        while (running.get()) {
            try {
                byte[] frame = queue.take();
                // An empty array is the wake-up marker that stop queues.
                if (frame == null || frame.length == 0) {
                    break;
                }
                encodeChunk(frame);
                pool.release(frame);
            } catch (InterruptedException e) {
                // An interrupt ends the loop only once running is false.
                if (running.get()) {
                    continue;
                }
                break;
            } catch (IllegalStateException e) {
                // A codec error ends the loop; release still stops and frees the codec.
                running.set(false);
                break;
            }
        }
        release();
    }

    public void stop() {
        running.set(false);
        // To make sure that the loop inside [run] could wake up,
        // add an empty [ByteArray],
        // or it will await at [queue.take()].
        queue.add(new byte[0]);
    }

    public interface EncoderListener {
        void onReleased();

        void onInputBufferFilled(MediaCodec encoder, byte[] input, int index);

        void onStarted();

        void onOutputFormatChanged(MediaCodec encoder);

        void onOutputBufferAvailable(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer);
    }
}
