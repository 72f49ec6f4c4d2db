/*
 * Copies length bytes of a frame into the pooled buffer that EncoderRunner then queues.
 */
package encoder;

public interface FrameCopier {

    public void copy(byte[] from, byte[] to, int length);
}
