/*
 * Rascal implements this and hands each report on to its FrameHandler.
 */
package bridefen;

/** Receives the Demodulator's tuning state: carrier frequency in Hz, audio level, lock. */
public interface Control {
    void tuningCallBack(int freq, int level, boolean locked);
}
