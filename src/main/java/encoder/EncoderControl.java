/*
 * Declares a two-call contract, resume and pause, with no arguments and no results.
 */
package encoder;

public interface EncoderControl {

    void resume();

    void pause();

}
