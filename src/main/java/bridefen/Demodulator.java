package bridefen;

import java.io.IOException;
import java.util.LinkedList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.event.EventListenerList;

/**
 * Demodulates BPSK audio into AX.25 frames.
 * Demodulator runs in a separate thread, and reports tuning state to Control.<br>
 *
 */
public class Demodulator extends Thread {

    private volatile boolean demodulator_active = true; // global Boolean to stop the thread
    protected EventListenerList listenerList = new EventListenerList();

    // create the LinkedList to store AX25 frames
    LinkedList<AX25Frame> framebuffer = new LinkedList<>();
    // initialize variables used by the class

    private Control controlparent;
    private final int samplerate = 38400;
    private final int MONO = 1;
    // 38400 Hz, 16 bit, mono, signed, big endian.
    private AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, samplerate, 16, MONO, 2, samplerate, true);
    private TargetDataLine mike;
    
    /**
     * Notifies all registered listeners that a frame was received.
     */
    protected void fireFrameEvent(FrameEvent evt) {
         // EventListenerList stores pairs of listener class and listener, hence the step of 2.
         Object[] listeners = listenerList.getListenerList();
         for (int i = 0; i < listeners.length; i += 2) {
              if (listeners[i] == FrameEventListener.class) {
                  ((FrameEventListener) listeners[i + 1]).frameEventOccurred(evt);
              }
         }
    }

    public void addFrameEventListener(FrameEventListener listener) {
        listenerList.add(FrameEventListener.class, listener);
    }

    /**
     * Takes the oldest received frame out of the buffer, or null when it is empty.
     */
    public AX25Frame getFrame() {
        return framebuffer.poll();
    }

    /**
     * Stops the Demodulator thread by changing a variable that is checked in
     * the run() method.
     */
    public void stopDemodulator() {
        // run() checks this flag only between batches, so a batch in progress finishes first.
        demodulator_active = false;
        if (mike != null) {
            mike.flush();
            mike.stop();
            mike.close();
        }

    }

    // NRZI decoding: no transition gives 1, a transition gives 0
    public static int deNrzi(boolean databit, boolean databitminusone) {
        int denrzidata = 0;
        if (databit != databitminusone) {
            denrzidata = 0;
        } else {
            denrzidata = 1;
        }
        return denrzidata;
    }

    // Converts a Sine to square to get the Clock (and find start/stop int)
    public static int sinetoSquare(double sine) {
        int square;
        // Zero maps to +1.
        if (sine >= 0) {
            square = 1;
        } else {
            square = -1;
        }
        return square;
    }

    // used for Costas-loop
    public static double sin(double phasein) {
        // Piecewise parabola per quadrant with c = 0.75: gives 0 at 0, 0.75 at π/4 and 1 at π/2.
        // Input must lie in [0, 2π); anything else returns 0.
        double c = 0.75;
        double pi = Math.PI;
        double sinout = 0;
        double xg = 0;
        if ((phasein >= 0) && (phasein < pi / 2)) {
            xg = phasein * 2 / pi - 0.5;
            sinout = (2 - 4 * c) * xg * xg + c + xg;
        } else if ((phasein >= pi / 2) && (phasein < pi)) {
            xg = (phasein - pi / 2) * 2 / pi - 0.5;
            sinout = -1 * (xg - ((2 - 4 * c) * xg * xg + c));
        } else if ((phasein >= pi) && (phasein < 1.5 * pi)) {
            xg = (phasein - pi) * 2 / pi - 0.5;
            sinout = -1 * ((2 - 4 * c) * xg * xg + c + xg);
        } else if ((phasein >= 1.5 * pi) && (phasein < 2.0 * pi)) {
            xg = (phasein - 1.5 * pi) * 2 / pi - 0.5;
            sinout = xg - ((2 - 4 * c) * xg * xg + c);
        }
        return sinout;
    }

    // Efficient on-the-fly approximation of cosine
    // also used for Costas-loop
    public static double cos(double phasein) {
        // Same scheme for cosine: 1 at 0, 0.75 at π/4, 0 at π/2. Input outside [0, 2π) returns 0.
        double c = 0.75;
        double pi = Math.PI;
        double cosout = 0;
        double xg = 0;
        if ((phasein >= 0) && (phasein < pi / 2)) {
            xg = phasein * 2 / pi - 0.5;
            cosout = (2 - 4 * c) * xg * xg + c - xg;
        } else if ((phasein >= pi / 2) && (phasein < pi)) {
            xg = (phasein - pi / 2) * 2 / pi - 0.5;
            cosout = -1 * (xg + ((2 - 4 * c) * xg * xg + c));
        } else if ((phasein >= pi) && (phasein < 1.5 * pi)) {
            xg = (phasein - pi) * 2 / pi - 0.5;
            cosout = -1 * ((2 - 4 * c) * xg * xg + c - xg);
        } else if ((phasein >= 1.5 * pi) && (phasein < 2.0 * pi)) {
            xg = (phasein - 1.5 * pi) * 2 / pi - 0.5;
            cosout = xg + ((2 - 4 * c) * xg * xg + c);
        }
        return cosout;
    }

    // bytes to Integer
    public static int bytestoInt(byte first, byte second) {
        return ((first + 128) * 256) + (second & 0xff) - 32768;
    }

    // Wraps a phase above 2*PI back by one period
    public static double solveWrap(double in) {
        // Subtracts one period at most, so inputs must be below 4π to land in range.
        if (in > 2 * Math.PI) {
            in = in - 2 * Math.PI;
        }
        return in;
    }

    /** Opens and starts the line; a line that cannot be opened is reported to the caller. */
    public Demodulator(Control parent, TargetDataLine line) throws LineUnavailableException {
        super("Demodulator thread");
        controlparent = parent;
        mike = line;
        mike.open(format, mike.getBufferSize());
        mike.start();
    }

    @Override
    public void run() {

        int updatecounter = 0;
        int initialfcarrier = 1600; // center, this is where our carrier should be
        int window = 400; // band limits for auto fine tune
        int clockfrequency = 1200; // 1200 1/f, bit-rate
        double alpha = 0.035; // carrier loop gain
        double alphaclock = -0.16; // negative! clock loop gain

        // 256 samples per read (2 bytes per sample)
        int batchsize = 512;
        byte[] dataw = new byte[batchsize]; // the audiobuffer with byte data
        double[] samples = new double[batchsize / 2]; // audiobuffer converted
        // to double
        int order = 64; // taps of the low-pass filter, also used for size of filterbuffer
        double[] coefficients = new double[order]; // the FIR-filter coefficients

        double filteredmagnitude = 0; // for amplitude analyzing / graphic view
        double magnitude = 0;
        double steepness = 0; // used for the phase detector

        double thetacarrier = 0; //  the Carrier-phaseloop thetacarrier
        double icarrierosc = 0; // given the freq/phase, makes sine/cos of
        double qcarrierosc = 0; // reference Carrier-phaseloop sine/cosine
        double gaincontrol = 1; // roughly do the gaincontrol
        // In radians per sample, 2800π/38400 = 2π·1400/38400. Together with the upper limit,
        // wcarrier is clamped to 1400..1800 Hz, a 400 Hz band around 1600 Hz.
        double lowerafclimit = 2800*Math.PI/samplerate; // the lower boundaries of the AFC
        double upperafclimit = 3600*Math.PI/samplerate; // the upper boundaries of the AFC
        double isample; // sampled pieces of the input, I and Q streams
        double qsample;
        double sample; // used for the input signal / gaincontrol
        double isamplefilt; // filtered I and Q streams
        double qsamplefilt;
        // 2π·1600/38400 ≈ 0.2618 rad per sample.
        double wcarrier = 2 * Math.PI * initialfcarrier / samplerate;
        double beta = alpha * alpha / 4; // carrier loop frequency gain
        double ncocontrolcarrier = 0; // control input of the Carrier-NCO
        double[] isamplefilterbuffer = new double[order];
        double[] qsamplefilterbuffer = new double[order];

        // some initialization for the Clock Data Recovery
        double thetaclock = 0; // the Clock-phaseloop
        double thetaclockminusone = 0;
        // 2π·1200/38400 = π/16 rad per sample, so one bit lasts 32 samples.
        double wclock = 2 * Math.PI * clockfrequency / samplerate;
        // With betaclock at 0 the clock NCO never changes wclock; only the clock phase is
        // corrected.
        double betaclock = 0; // clock loop frequency gain
        double ncocontrolclockminusone = 0;
        double sinclockosc = 0; // sine of clock
        int clock = 0;
        int clockminusone = 0;
        double ncocontrolclock = 0;
        double qsamplefiltminusthree = 0;
        double qsamplefiltminustwo = 0;
        double qsamplefiltminusone = 0;
        int decision = 1; // sign of the last Q sample at the clock phase crossing
        double charge = 0; // Q integrated over one bit period
        boolean databit = false; // clock times Q is the bit
        boolean databitminusone = false; // used for DeNRZI
        int denrzidata = 0;

        // some initialization for the lock detector
        boolean lockstate = false;

        // some initialization for the framelevel stuff
        boolean flagreceived = false;
        double gaincontrolledsample = 0;
        // Index 0 is the newest bit; 3000 bits bounds the longest frame accepted.
        int[] octetbuffer = new int[3000]; // history of received bits
        int[] destuffedbuffer = new int[3000]; // de-stuffed bits
        int flagcounter = 0;
        int packetcounter = 0; // counts completely received packets
        double filteredphase = 0;
        int numBytesRead = 0; // how many bytes were read into dataw
        // Variable to hold the Frame Check Sequence (FCS)
        int[] fcs = new int[17];
        // Number of octets in the frame
        int numberofoctets = 0;

        // lock detector
        double locki = 0;
        double lockq = 0;
        double lock = 0;
        double lock_lp = 0;
        boolean pidok = false;  // true if protocol identifier ok
        boolean fcsok = false;  // true if FCS ok

        // CRC-16-CCITT generator polynomial x^16 + x^12 + x^5 + 1
        int[] crc16 = new int[17];
        crc16[0] = 1;
        crc16[1] = 0;
        crc16[2] = 0;
        crc16[3] = 0;
        crc16[4] = 0;
        crc16[5] = 1;
        crc16[6] = 0;
        crc16[7] = 0;
        crc16[8] = 0;
        crc16[9] = 0;
        crc16[10] = 0;
        crc16[11] = 0;
        crc16[12] = 1;
        crc16[13] = 0;
        crc16[14] = 0;
        crc16[15] = 0;
        crc16[16] = 1;

        int tg = 0; // used for various loop-indexes
        int tablefiller;
        for (tablefiller = 0; tablefiller < order; tablefiller++) {
            // fill the coef's of the averagefilter
            double dest = ((tablefiller - (order - 1) / 2.) / (order)); // destination
            // Raised-cosine window scaled by 2/order. The cosine terms cancel over the 64 taps, so
            // the taps sum to 32 * 2/64 = 1, giving unity gain at DC.
            coefficients[tablefiller] = (0.5 + Math.cos(dest * 2 * Math.PI) / 2) * 2 / order;
        }
        int tel = 0; // number of stuffed bits removed
        AudioInputStream sound = new AudioInputStream(mike);
        // Main loop: read audio, track carrier and clock, decode frames
        while (demodulator_active && numBytesRead != -1) {
            try
            {
                // AudioInputStream reads whole 2-byte frames. On IOException numBytesRead keeps
                // its previous value, so the previous contents of dataw are processed again.
                numBytesRead = sound.read(dataw, 0, dataw.length);
            }
            catch (IOException ex)
            {
            }

            // Average absolute amplitude, used as a simple gain control.
            magnitude = 0;
            for (int i = 0; i < numBytesRead; i += 2) {
                // Big-endian 16-bit sample: the signed high byte shifted up plus the low byte
                // masked to 0..255, matching the line format.
                magnitude += Math.abs((dataw[i] << 8) + (dataw[i + 1] & 0xff));
                // Recomputed per sample, but only the final value counts: the mean absolute
                // amplitude of the batch. When read returns 0 or -1 the loop does not run, and
                // gaincontrol keeps its previous value.
                gaincontrol = magnitude / (numBytesRead / 2);
            }
            // Periodically report the tuning state to Control
            int freqout=(int)(wcarrier*samplerate/(2*Math.PI));
            int gaincontrolout=(int)(gaincontrol);
            // Because of the post-increment, the callback runs every 22 batches: 22 × 256 = 5632
            // samples, about 147 ms at 38400 Hz.
            if (updatecounter++>20)
            {
                controlparent.tuningCallBack(freqout,gaincontrolout,lockstate);
                updatecounter=0;
            }
            locki = 0;
            lockq = 0;
            for (int i = 0; i < numBytesRead; i += 2) {
                // highbyte*256+lowbyte
                sample = (dataw[i] << 8) + (dataw[i + 1] & 0xff);

                // The sin and cos approximations return 0 outside [0, 2π), so the phase is wrapped
                // before use.
                thetacarrier %= 2 * Math.PI; // keeps it 0:2PI
                icarrierosc = cos(thetacarrier);
                qcarrierosc = sin(thetacarrier);

                // Costas loop: mix the input with the carrier oscillator into
                // I and Q, low-pass filter both, and use I*Q as the phase error.

                // gaincontroller
                // A gaincontrol of 0 means a silent batch: every sample is 0.
                gaincontrolledsample = gaincontrol > 0 ? sample / gaincontrol : 0;
                // The actual mixing
                isample = icarrierosc * gaincontrolledsample;
                qsample = qcarrierosc * gaincontrolledsample;

                // The actual low pass filtering, 64-tap raised-cosine FIR filters
                isamplefilterbuffer[0] = isample;
                qsamplefilterbuffer[0] = qsample;
                isamplefilt = 0;
                qsamplefilt = 0;
                for (int tefilter = 0; tefilter < order; tefilter++) {
                    isamplefilt += coefficients[tefilter] * isamplefilterbuffer[tefilter];
                    qsamplefilt += coefficients[tefilter] * qsamplefilterbuffer[tefilter];
                }
                // shift the filter delay lines
                System.arraycopy(isamplefilterbuffer, 0, isamplefilterbuffer, 1,
                        isamplefilterbuffer.length - 1);
                System.arraycopy(qsamplefilterbuffer, 0, qsamplefilterbuffer, 1,
                        qsamplefilterbuffer.length - 1);

                locki = isamplefilt * isamplefilt;
                lockq = qsamplefilt * qsamplefilt;

                // I*Q is the carrier phase error
                filteredphase = qsamplefilt * isamplefilt;

                // Update carrier frequency and phase from the phase error
                wcarrier = wcarrier + (beta * ncocontrolcarrier);
                // Uses the phase error from the previous sample, because ncocontrolcarrier is only
                // updated below. Moving that assignment up changes the loop delay.
                thetacarrier = thetacarrier + wcarrier + alpha
                        * ncocontrolcarrier;
                ncocontrolcarrier = filteredphase;

                if (wcarrier < lowerafclimit) {
                    wcarrier = lowerafclimit;
                }

                if (wcarrier > upperafclimit) {
                    wcarrier = upperafclimit;
                }

                // Clock NCO
                thetaclock = thetaclockminusone + wclock
                        + (alphaclock * ncocontrolclock);
                thetaclock %= 2 * Math.PI;
                sinclockosc = sin(thetaclock);
                wclock = wclock + betaclock * ncocontrolclock;

                // clock is +1 if sine is positive, -1 if neg
                clock = sinetoSquare(sinclockosc);

                // Clock phase detector, evaluated when the clock phase crosses PI
                if ((thetaclockminusone < Math.PI) && (thetaclock >= Math.PI
                )) {
                    if (qsamplefiltminusone > 0) {
                        decision = 1;
                    } else {
                        decision = -1;
                    }
                    steepness = qsamplefilt - qsamplefiltminusthree;
                    ncocontrolclockminusone = ncocontrolclock;
                    ncocontrolclock = decision * steepness;
                }
                // integrate Q over one bit period
                charge += qsample;

                // Rising edge of the square clock, once per 32 samples.
                if ((clock == 1) && (clockminusone == -1)) { // rising clock edge: end of a bit

                    // A charge of exactly 0 keeps the previous databit.
                    if (charge > 0) {
                        databit = true;
                    }
                    if (charge < 0) {
                        databit = false;
                    }

                    charge = 0;
                    // denrzi stuff
                    denrzidata = deNrzi(databit, databitminusone);

                    // Store the bit
                    octetbuffer[0] = denrzidata;

                    flagcounter++; // counts bits since the last flag

                    // detects flag 01111110
                    if ((octetbuffer[0] == 0) && (octetbuffer[1] == 1)
                            && (octetbuffer[2] == 1) && (octetbuffer[3] == 1
                            && (octetbuffer[4] == 1) && (octetbuffer[5] == 1)
                            && (octetbuffer[6] == 1) && (octetbuffer[7] == 0))) {
       
                        // Yes, it is a flag, check if it could be an AX25 flag
                        if ((flagcounter > 39) && (flagcounter < 3000)) {
                            // Copy the bits and remove stuffed zeros
                            int destuffindex = flagcounter - 1;
                            int bitstuff = 0;
                            // Walks from the oldest bit after the opening flag toward the newest,
                            // skipping the 8 bits of the closing flag. After five ones in a row,
                            // the next bit is a stuffed zero; it is dropped and counted in tel.
                            // The destuffed frame ends up in destuffedbuffer[8 + tel ..
                            // flagcounter - 1], and its last 16 bits, at [8 + tel .. 23 + tel],
                            // are the FCS.
                            for (int k = flagcounter - 1; k > 7; k--) {
                                destuffedbuffer[destuffindex--] = octetbuffer[k];
                                bitstuff += octetbuffer[k];
                                if (bitstuff > 0) {
                                    if (octetbuffer[k] == 0) {
                                        bitstuff = 0;
                                    }
                                }
                                if (bitstuff == 5) {
                                    k--; // skip the stuffed zero
                                    tel++;
                                    bitstuff = 0;
                                }
                            }

                            // Compute Frame Check Sequence (FCS).
                            for (int m = 0; m < 16; m++) {
                                // The register starts at all ones.
                                fcs[m] = 1;
                            }
                            int bewaar = 0;

                            // Iterate through every bit in the AX25 frame and
                            // compute FCS.
                            for (int j = flagcounter - 1; j > 23 + tel; j--) {
                                bewaar = fcs[15];
                                for (tg = 14; tg > -1; tg--) {
                                    fcs[tg + 1] = fcs[tg];
                                }
                                fcs[0] = 0;
                                if (destuffedbuffer[j] != bewaar) {
                                    for (tg = 0; tg < 16; tg++) {
                                        fcs[tg] = fcs[tg] ^ crc16[tg];
                                    }
                                }
                            }

                            // Invert the entire FCS.
                            for (int m = 0; m < 16; m++) {
                                fcs[m] = 1 - fcs[m];
                            }

                            // Determine data length.
                            numberofoctets = (flagcounter + 8 - tel) / 8;

                            // Copy the computed FCS to calcfcs and the received
                            // FCS to rxfcs.
                            int calcfcs, rxfcs;
                            calcfcs = 0;

                            for (int j = 1; j > -1; j--) {
                                for (int k = 0; k < 8; k++) {
                                    calcfcs = calcfcs + (fcs[j * 8 + k] << (7 - k));
                                }
                            }

                            // Get the FCS received with the frame.
                            rxfcs = 0;
                            // Reads the received FCS from destuffedbuffer[8 + tel .. 23 + tel],
                            // the 16 bits right after the data.
                            for (int j = 2; j > 0; j--) {
                                for (int k = 0; k < 8; k++) {
                                    rxfcs = rxfcs
                                            + (destuffedbuffer[j * 8 + tel + k] << (7 - k));
                                }
                            }

                            // Compare the calculated FCS with the FCS following
                            // the AX25 frame.

                            if (calcfcs == rxfcs) {
                                fcsok = true;
                            }
                            else
                            {
                                fcsok = false;
                            }

                            // This is the number of bits between the opening flag and the FCS:
                            // flagcounter minus the 8 closing-flag bits, the tel stuffed zeros and
                            // the 16 FCS bits. For example, flagcounter 168 with tel 0 gives 144
                            // bits, which is 18 bytes.
                            int toseriallength = flagcounter + 8 - tel - 32;

                            // AX.25 frame without flags and checksum
                            if (((toseriallength > 127) && (toseriallength
                                    % 8 == 0)) || (toseriallength == 16)) {
                                int[] toserial = new int[toseriallength];
                                // toserial[0] takes the oldest bit, so toserial is in on-air
                                // order.
                                for (int k = flagcounter - 1; k > 7 + tel + 16; k--) {
                                    toserial[flagcounter - 1 - k] = destuffedbuffer[k];
                                
                                }

                                // Eight bits combined back into bytes
                                int[] ax25bytes = new int[toserial.length / 8];
                                for (int j = 0; j < ax25bytes.length; j++) {
                                    ax25bytes[j] = 0;

                                    for (int k = 0; k < 8; k++) {
                                        // Bits arrive least significant first, so toserial[j*8]
                                        // becomes bit 0 of byte j.
                                        ax25bytes[j] = ax25bytes[j] + (toserial[j * 8 + k] << k);
                                    }
                                }

                                // Needs 7 destination bytes, 7 source bytes, bytes 14 and 15, and
                                // at least one data byte. Bytes 14 and 15 are not copied into the
                                // frame.
                                if((fcsok) && ((ax25bytes.length) > 16))
                                {
                                    int[] source_address = new int[7];
                                    int[] dest_address = new int[7];
                                    int[] data = new int[(ax25bytes.length) - 16];

                                    for (int j = 0; j < 7; j++) {
                                        dest_address[j] = ax25bytes[j];
                                        source_address[j] = ax25bytes[j + 7];
                                    }

                                    for(int j=0; j<data.length; j++)
                                    {
                                        data[j] = ax25bytes[j + 16];
                                    }

                                    AX25Frame frame = new AX25Frame(dest_address,source_address,data);
                                    framebuffer.add(frame);
                                    fireFrameEvent(new FrameEvent(this));
                                    packetcounter++;

                                }
                            }
                                // Reset whatever the result, so this closing flag also serves as
                                // the opening flag of the next frame.
                                fcsok = false;
                     
                            tel = 0;
                            flagcounter = 0;
                        }
                        else {
                            flagcounter = 0;
                        } // consecutive flag detected
                    }

                    // shift the bit history by one
                    System.arraycopy(octetbuffer, 0, octetbuffer, 1,
                            octetbuffer.length - 1);
                }

                // These histories must be updated after the clock and bit logic above, which reads
                // the previous sample's values.
                thetaclockminusone = thetaclock;
                qsamplefiltminusthree = qsamplefiltminustwo;
                qsamplefiltminustwo = qsamplefiltminusone;
                qsamplefiltminusone = qsamplefilt;
                // interchange clocks
                clockminusone = clock;

                // Used for detecting changing bits (DeNRZI)
                databitminusone
                        = databit;

            }
            // lock detector: low-pass filtered I/Q power ratio; a silent batch counts as no lock (1)
            lock = lockq > 0 ? locki / lockq : 1;
            // Falls fast (10% per batch) and rises slowly (1% per batch).
            if (lock < lock_lp) {
                lock_lp = lock_lp * 0.9 + lock * 0.1;
            } else {
                lock_lp = lock_lp * 0.99 + lock * 0.01;
            }

            // Between 0.4 and 1.0 neither branch fires, so lockstate keeps its value.
            if ((lock_lp < 0.4) && (gaincontrolout > 50)) {
                    lockstate = true;
            }

            if (lock_lp >= 1.0) {
                    lockstate = false;
            }
        }
    }

}
