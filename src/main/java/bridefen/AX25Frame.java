/*
 * Holds one frame's destination, source and information bytes as int arrays and turns such arrays
 * into hex text, from which repository lines and test frame files are built. The getters return
 * the stored arrays themselves, so a caller that changes one changes the frame.
 */
package bridefen;

/**
 * One received AX.25 frame: the 7 destination and 7 source address bytes and the information
 * bytes. Each value is one byte, 0 to 255.
 */
public class AX25Frame {
    private int[] destination;
    private int[] source;
    private int[] data;

    public AX25Frame(int[] destination, int[] source, int[] data) {
        this.destination = destination;
        this.source = source;
        this.data = data;
    }

    public int[] getDestination() {
        return destination;
    }

    public int[] getSource() {
        return source;
    }

    public int[] getData() {
        return data;
    }

    /** Bytes as upper-case hex, two digits a byte, e.g. {1, 171} gives "01AB". */
    public static String toHex(int[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int b : bytes) {
            // A value above 255 would print more than two digits, so the 0 to 255 range keeps
            // every byte at exactly two characters.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** The information bytes in hex. */
    @Override
    public String toString() {
        return toHex(data);
    }
}
