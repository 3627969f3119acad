package app.packet;

public class ShortField {
	public short value;

	public short getValue() {
		return value;
	}

	public ShortField() {

	}

	// Reads a big-endian short from the first two bytes.
	public ShortField parse(byte[] body) {
		// Returns null and leaves value unchanged when fewer than two bytes are given.
		if (body != null && body.length >= 2) {
			value = (short)(((body[0] & 0xFF) << 8) + (body[1] & 0xFF));
			return this;
		}
		return null;
	}

}
