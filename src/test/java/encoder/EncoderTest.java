/*
 * Checks CodecFactory's codec lookups, EncoderRunner's frame loop, YuvFrameCopier's chroma layouts
 * and BufferPool's size rules, using encoders registered through DeviceCodecs or the MediaCodec
 * shadow. Because the registered video encoder copies input to output unchanged, the encoded bytes
 * show exactly what the copier placed in the codec's input buffer. The runner test waits on
 * latches, because encoding runs on an executor thread.
 */
package encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

    @Test
    public void aDeviceWithoutAnAvcEncoderHasNoColourFormat() {
        // With no encoder registered, the lookup answers null and the colour format -1.
        assertNull(CodecFactory.findEncoder("video/avc"));
        assertEquals(-1, CodecFactory.findColorFormat());
    }

    @Test
    public void codecLookupsFollowTheDevicesCodecs() {
        DeviceCodecs.addAvcEncoder(64, CodecCapabilities.COLOR_FormatSurface,
                CodecCapabilities.COLOR_FormatYUV420Planar, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // The MIME lookup ignores case.
        assertEquals("device.avc.encoder", CodecFactory.findEncoder("VIDEO/AVC").getName());
        // the first YUV 4:2:0 format in the codec's own order
        assertEquals(CodecCapabilities.COLOR_FormatYUV420Planar, CodecFactory.findColorFormat());
        assertNotNull(CodecFactory.createVideoEncoder(64, 48, CodecCapabilities.COLOR_FormatYUV420Planar, 100000, 15));

        // An audio codec whose configure step throws, to check that createAudioEncoder answers
        // null instead of passing the exception on.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                throw new IllegalArgumentException("unsupported sample rate");
            }
        }));
        assertNull(CodecFactory.createAudioEncoder(4096, 1, 1, 64000));
    }

    @Test
    public void runnerEncodesEnqueuedFramesInTheCodecsLayoutUntilStopped() throws Exception {
        // Six bytes hold one 2x2 frame in YUV 4:2:0: four Y bytes, one U and one V.
        DeviceCodecs.addAvcEncoder(6, CodecCapabilities.COLOR_FormatYUV420Planar);
        MediaCodec codec = CodecFactory.createVideoEncoder(2, 2, CodecCapabilities.COLOR_FormatYUV420Planar, 100000, 15);
        List<byte[]> encoded = new CopyOnWriteArrayList<>();
        // Encoding runs on the executor's thread, so the test waits for two outputs and for the
        // release callback.
        CountDownLatch outputs = new CountDownLatch(2);
        CountDownLatch released = new CountDownLatch(1);
        // a pool sized for bigger frames: only each frame's own six bytes reach the codec
        EncoderRunner runner = new EncoderRunner(codec, new BufferPool(12), new YuvFrameCopier(CodecCapabilities.COLOR_FormatYUV420Planar),
                new EncoderRunner.EncoderListener() {
                    @Override
                    public void onReleased() {
                        released.countDown();
                    }

                    @Override
                    public void onInputBufferFilled(MediaCodec encoder, byte[] input, int index) {
                        // Queues the filled buffer at once, with timestamp 0 and no flags.
                        encoder.queueInputBuffer(index, 0, input.length, 0, 0);
                    }

                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec encoder) {
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer) {
                        // Reads only bufferInfo.size bytes, the length the codec produced.
                        byte[] out = new byte[bufferInfo.size];
                        buffer.get(out);
                        encoded.add(out);
                        outputs.countDown();
                    }
                });
        // not running yet: dropped
        runner.enqueueFrame(new byte[] {9, 9, 9, 9, 9, 9});
        runner.start(Executors.newSingleThreadExecutor());
        // NV21: four Y bytes, then V and U
        runner.enqueueFrame(new byte[] {1, 2, 3, 4, 50, 60});
        runner.enqueueFrame(new byte[] {5, 6, 7, 8, 70, 80});
        assertTrue(outputs.await(5, TimeUnit.SECONDS));
        runner.stop();
        assertTrue(released.await(5, TimeUnit.SECONDS));
        // Two outputs, not three: the frame enqueued before start was never encoded.
        assertEquals(2, encoded.size());
        // planar: the U plane, then the V plane
        assertArrayEquals(new byte[] {1, 2, 3, 4, 60, 50}, encoded.get(0));
        assertArrayEquals(new byte[] {5, 6, 7, 8, 80, 70}, encoded.get(1));
        // stop leaves the running flag false.
        assertFalse(runner.running.get());
    }

    @Test
    public void semiPlanarCopyInterleavesUThenV() {
        byte[] to = new byte[6];
        // NV21 stores V before U; with a single chroma pair, interleaving U then V gives 60, 50,
        // the same bytes as the planar case.
        new YuvFrameCopier(CodecCapabilities.COLOR_FormatYUV420SemiPlanar).copy(new byte[] {1, 2, 3, 4, 50, 60}, to, 6);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 60, 50}, to);
    }

    @Test
    public void poolKeepsOnlyBuffersOfItsSizeUpToItsCapacity() {
        // A pool of at most one buffer of four bytes.
        BufferPool pool = new BufferPool(1, 4);
        byte[] first = pool.acquire();
        assertEquals(4, first.length);
        // A buffer of the wrong size is refused.
        assertFalse(pool.release(new byte[3]));
        assertTrue(pool.release(first));
        // With its one slot taken, the pool refuses a second buffer even of the right size.
        assertFalse(pool.release(new byte[4]));
        // Arrays.equals compares contents, so this checks that a four-byte buffer with the same
        // bytes comes back, not that it is the same object.
        assertTrue(Arrays.equals(first, pool.acquire()));
    }
}
