/*
 * Decodes a frame's information bytes into named raw values by walking a layout table. The
 * constructor turns the int bytes back into a byte stream and reads the five-byte header. It then
 * picks a layout by comparing the type id with the ids in the Protocol settings group, and reads
 * each field of that layout in turn into a map that getField serves. An unknown type id reads only
 * the header, and bytes past the end of a layout are never read.
 */
package dc3com;

import bridefen.AX25Frame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import rascal.GUI;
import rascal.SettingsControl;

/**
 * The telemetry of one frame, decoded from its information bytes. Every frame starts with its type
 * id (one byte), the packet counter seq and the boot attempt counter (two bytes each); the fields
 * of its type follow, byte-aligned and big-endian, in the order of the layouts below.
 */
public class Telemetry {
	public enum Type { Housekeeping, Payload, Unknown }

	// Field kinds: an unsigned byte, an unsigned 16-bit word, a text of TEXTLENGTH ASCII bytes, and
	// an IV curve of CURVEPOINTS points, each a voltage byte then a current byte.
	private static final int BYTE = 1, WORD = 2, TEXT = 3, CURVE = 4;
	private static final int TEXTLENGTH = 4;
	private static final int CURVEPOINTS = 20;

	/**
	 * Kind and name alternate, so the table length must stay even; the 89 bytes it reads plus the
	 * 5-byte header make a housekeeping frame 94 bytes long.
	 */
	private static final Object[] HOUSEKEEPING = {
		WORD, "Boot counter", BYTE, "operationalMode", BYTE, "LastRxdCmd_RXid",
		TEXT, "LastRxdCmd_cmd", TEXT, "LastExeCmd_cmd",
		WORD, "OBC_T", WORD, "bus_V_sys", WORD, "FM340 I",
		BYTE, "CEP", BYTE, "AWP", WORD, "ComBo I",
		BYTE, "EMP", WORD, "GaAsCurrent_ZpXp", WORD, "GaAsCurrent_ZpXm", WORD, "GaAsCurrent_ZmYp", WORD, "GaAsCurrent_ZmYm",
		BYTE, "MEP1", BYTE, "MDP1", WORD, "MeBo ZpI",
		BYTE, "MEP2", BYTE, "MDP2", WORD, "MeBo ZmI",
		BYTE, "REP1", BYTE, "RBP1", BYTE, "RCP1", WORD, "RAP1_T", WORD, "RAP1 Rx I", WORD, "RAP1 Tx I",
		WORD, "RAP1 fwd.P", WORD, "RAP1 refl. P", WORD, "RAP1 RSSI", WORD, "RAP1 dopplerV",
		BYTE, "REP2", BYTE, "RBP2", BYTE, "RCP2", WORD, "RAP2_T", WORD, "RAP2 Rx I", WORD, "RAP2 Tx I",
		WORD, "RAP2 fwd.P", WORD, "RAP2 refl. P", WORD, "RAP2 RSSI", WORD, "RAP2 dopplerV",
		BYTE, "ADP1", BYTE, "ADP2",
		BYTE, "deployStatusVector_SP_ZpXp", BYTE, "deployStatusVector_SP_ZpXm",
		BYTE, "deployStatusVector_MAB_ZpXp", BYTE, "deployStatusVector_MAB_ZpXm",
		BYTE, "deployStatusVector_MAB_ZpYp", BYTE, "deployStatusVector_MAB_ZpYm",
		BYTE, "ADP3", BYTE, "ADP4",
		BYTE, "deployStatusVector_SP_ZmYp", BYTE, "deployStatusVector_SP_ZmYm",
		BYTE, "deployStatusVector_MAB_ZmXp", BYTE, "deployStatusVector_MAB_ZmXm",
		BYTE, "deployStatusVector_MAB_ZmYp", BYTE, "deployStatusVector_MAB_ZmYm",
	};

	/**
	 * Four words take 8 bytes and four curves 4 × 20 × 2 = 160, so a payload frame is 5 + 168 =
	 * 173 bytes.
	 */
	private static final Object[] PAYLOAD = {
		WORD, "TFSC_ZpXp_T", WORD, "TFSC_ZpXm_T", WORD, "TFSC_ZmYm_T", WORD, "TFSC_ZmYp_T",
		CURVE, "IVcurve_ZpXp", CURVE, "IVcurve_ZpXm", CURVE, "IVcurve_ZmYm", CURVE, "IVcurve_ZmYp",
	};

	public int seq;
	public int attbootcounter;

	private AX25Frame frame;
	private Type type;
	private HashMap<String, Object> fields = new HashMap<String, Object>();

	/** Throws an EOFException when the frame is shorter than the layout of its type. */
	public Telemetry(AX25Frame frame, SettingsControl settings, GUI gui) throws IOException {
		this.frame = frame;
		int[] data = frame.getData();
		// The cast keeps the low eight bits and readUnsignedByte restores them, so 200 becomes
		// byte -56 and is read back as 200.
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			bytes[i] = (byte) data[i];
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));

		// Any frame shorter than these five header bytes already throws EOFException here.
		int typeid = in.readUnsignedByte();
		seq = in.readUnsignedShort();
		attbootcounter = in.readUnsignedShort();

		Object[] layout = {};
		// The ids are read from the settings on every frame; if both are set equal, housekeeping
		// wins because it is checked first.
		if (typeid == protocolId(settings, "housekeeping")) {
			type = Type.Housekeeping;
			layout = HOUSEKEEPING;
		} else if (typeid == protocolId(settings, "payload")) {
			type = Type.Payload;
			layout = PAYLOAD;
		} else {
			type = Type.Unknown;
		}

		// f steps over kind-name pairs, and fields must be read in table order because each read
		// advances the stream.
		for (int f = 0; f < layout.length; f += 2) {
			String name = (String) layout[f + 1];
			switch ((Integer) layout[f]) {
			case BYTE:
				fields.put(name, new TelemetryValue(in.readUnsignedByte()));
				break;
			case WORD:
				fields.put(name, new TelemetryValue(in.readUnsignedShort()));
				break;
			case TEXT:
				byte[] text = new byte[TEXTLENGTH];
				in.readFully(text);
				// trim drops leading and trailing characters up to the space, NUL bytes included,
				// so the bytes 'A', 'B', 0, 0 give "AB".
				fields.put(name, new TelemetryStringValue(new String(text, StandardCharsets.US_ASCII).trim()));
				break;
			case CURVE:
				TelemetryIVElement[] curve = new TelemetryIVElement[CURVEPOINTS];
				for (int i = 0; i < CURVEPOINTS; i++) {
					// Java evaluates arguments left to right, so the first byte of each pair is
					// the voltage and the second the current.
					curve[i] = new TelemetryIVElement(in.readUnsignedByte(), in.readUnsignedByte());
				}
				fields.put(name, new TelemetryIVCurve(curve));
				break;
			}
		}
	}

	/**
	 * The cast fails unless the setting holds an Integer, which load keeps true by parsing saved
	 * text to the type of the Integer default.
	 */
	private static int protocolId(SettingsControl settings, String name) {
		return (Integer) settings.getGroups().get("Protocol").getSettings().get(name).getValue();
	}

	public Type getType() {
		return type;
	}

	/** A TelemetryValue, TelemetryStringValue or TelemetryIVCurve, or null for an unknown name. */
	public Object getField(String name) {
		return fields.get(name);
	}

	public AX25Frame getFrame() {
		return frame;
	}
}
