/*
 * The event carries no frame; listeners call getFrame on the Demodulator returned by getSource.
 */
package bridefen;

import java.util.EventObject;

/** Tells that a frame was received; its source is the Demodulator that holds the frame. */
public class FrameEvent extends EventObject {
    public FrameEvent(Object source) {
        super(source);
    }
}
