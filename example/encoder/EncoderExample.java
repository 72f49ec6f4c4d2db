/*
 * Registers a simulated AVC encoder and creates an encoder through CodecFactory with the colour
 * format it reports. It then feeds three blank frames through an EncoderRunner. The listener does
 * the codec-facing work: it queues each filled input buffer with a presentation time, and it
 * counts down a latch for each encoded sample. The test waits on that latch before stopping the
 * runner.
 */
package encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A caller of the encoder helpers. Robolectric plays the device, whose AVC encoder DeviceCodecs
 * registers.
 */
@RunWith(RobolectricTestRunner.class)
public class EncoderExample {

    @Test
    public void encodeCameraFrames() throws Exception {
        int width = 64;
        int height = 48;
        // A 64 x 48 YUV 4:2:0 frame takes width*height bytes of luma plus half that again of
        // chroma: 3072 + 1536 = 4608 bytes. The same size is used for the codec, the pool and each
        // frame.
        DeviceCodecs.addAvcEncoder(width * height * 3 / 2, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        System.out.println("encoder: findEncoder(video/avc) -> " + CodecFactory.findEncoder("video/avc").getName());
        int colorFormat = CodecFactory.findColorFormat();
        System.out.println("encoder: findColorFormat -> " + colorFormat);
        MediaCodec codec = CodecFactory.createVideoEncoder(width, height, colorFormat, 200000, 15);
        System.out.println("encoder: createVideoEncoder -> " + codec);

        CountDownLatch encoded = new CountDownLatch(3);
        EncoderRunner runner = new EncoderRunner(codec, new BufferPool(width * height * 3 / 2), new YuvFrameCopier(colorFormat),
                new EncoderRunner.EncoderListener() {
                    long frames;

                    @Override
                    public void onReleased() {
                        System.out.println("encoder: released");
                    }

                    @Override
                    public void onInputBufferFilled(MediaCodec encoder, byte[] input, int index) {
                        // Timestamps are in microseconds at 15 frames per second, so frames 0, 1
                        // and 2 get 0, 66666 and 133333. Because frames is a long, the product
                        // does not overflow int.
                        encoder.queueInputBuffer(index, 0, input.length, frames++ * 1000000 / 15, 0);
                    }

                    @Override
                    public void onStarted() {
                        System.out.println("encoder: started");
                    }

                    @Override
                    public void onOutputFormatChanged(MediaCodec encoder) {
                        System.out.println("encoder: output format " + encoder.getOutputFormat().getString("mime"));
                    }

                    @Override
                    public void onOutputBufferAvailable(MediaCodec.BufferInfo info, ByteBuffer buffer) {
                        System.out.println("encoder: sample of " + info.size + " bytes at " + info.presentationTimeUs + " us");
                        encoded.countDown();
                    }
                });
        runner.start(Executors.newSingleThreadExecutor());
        for (int i = 0; i < 3; i++) {
            runner.enqueueFrame(new byte[width * height * 3 / 2]);
        }
        // Waits for three samples or five seconds, whichever comes first. The result is not
        // checked, so stop runs either way.
        encoded.await(5, TimeUnit.SECONDS);
        runner.stop();
    }
}
