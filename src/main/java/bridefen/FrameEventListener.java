package bridefen;

import java.util.EventListener;

/**
 * Implemented by Rascal and the tests, which read the frame from the event's Demodulator source.
 */
public interface FrameEventListener extends EventListener {
    void frameEventOccurred(FrameEvent evt);
}
