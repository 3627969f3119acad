package app.packet;

public class IntField extends ShortField {
	public int intValue;

	// Also reads a big-endian int from bytes 2..5 when present.
	@Override
	public ShortField parse(byte[] body) {
		if (body == null  || body.length < 2) {
			return null;
		} else if (body.length >= 6) {
			intValue = (((body[2] & 0xFF) << 24) + ((body[3] & 0xFF) << 16) + ((body[4] & 0xFF) << 8) + (body[5] & 0xFF));
		}
		return super.parse(body);
	}
}
