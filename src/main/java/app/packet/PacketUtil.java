/*
 * Reads fields out of a received packet. Each method first undoes the 0xFE stuffing between the
 * first and last byte using the shared PacketCodec, then checks a minimum length, then slices the
 * result at fixed offsets. Depending on the method, a failure yields 0, null or 1.
 */
package app.packet;

import app.power.ByteUtils;

public class PacketUtil {
	public static short getSequence(byte[] packet) {
		if (packet == null || packet.length <= 0) {
			return 0;
		}
		PacketCodec codec = PacketCodec.getInstance();
		byte[] body = codec.unescapeRange(packet, 1, packet.length - 1);
		// The 21 bytes cover the start byte, the length and the 18-byte header; the value is taken
		// from offsets 19 and 20.
		if (body.length < 21) {
			return 0;
		}
		byte[] seq = new byte[2];
		seq[0] = body[19];
		seq[1] = body[20];
		return ByteUtils.bytesToShort(seq);
	}

	public static byte[] getToken(byte[] packet) {
		if (packet == null || packet.length <= 0) {
			return null;
		}
		PacketCodec codec = PacketCodec.getInstance();
		byte[] body = codec.unescapeRange(packet, 1, packet.length - 1);
		// 24 bytes is the smallest frame with an empty body. The token needs a body of six or more
		// bytes, which means a frame of at least 30 bytes.
		if (body.length < 24) {
			return null;
		}
		byte[] response = codec.extractBody(body);
		if (response.length >= 6) {
			return new byte[]{response[2], response[3], response[4], response[5]};
		} else {
			return null;
		}
	}

	public static byte[] getBody(byte[] packet) {
		if (packet == null || packet.length <= 0) {
			return null;
		}
		PacketCodec codec = PacketCodec.getInstance();
		byte[] body = codec.unescapeRange(packet, 1, packet.length - 1);
		if (body.length < 24) {
			return null;
		}
		return codec.extractBody(body);
	}

	public static byte[] getHeader(byte[] packet) {
		if (packet == null || packet.length <= 0) {
			return null;
		}
		PacketCodec codec = PacketCodec.getInstance();
		byte[] body = codec.unescapeRange(packet, 1, packet.length - 1);
		if (body.length < 21) {
			return null;
		}
		return codec.extractHeader(body);
	}

	public static byte[] getHeaderToken(byte[] packet) {
		if (packet == null || packet.length <= 0) {
			return null;
		}
		PacketCodec codec = PacketCodec.getInstance();
		byte[] body = codec.unescapeRange(packet, 1, packet.length - 1);
		if (body.length < 21) {
			return null;
		}
		// Header bytes 2 to 5 are where buildHeader puts the random prefix, or where
		// buildFrameWithKey puts the addon.
		byte[] response = codec.extractHeader(body);
		if (response.length >= 6) {
			return new byte[]{response[2], response[3], response[4], response[5]};
		} else {
			return null;
		}
	}

	// Returns 0 if the checksum matches, 1 otherwise.
	public static int verifyChecksum(byte[] packet) {
		if (packet == null || packet.length <= 0) {
			return 1;
		}
		PacketCodec codec = PacketCodec.getInstance();
		byte[] body = codec.unescapeRange(packet, 1, packet.length - 1);
		if (body.length < 6) {
			return 1;
		}
		byte[] payload = codec.extractPayload(body);
		short checksum = codec.readChecksum(body);
		// Compares the stored checksum with one recomputed over the header plus the payload.
		int result = checksum == ChecksumUtil.computeChecksum(payload, payload.length) ? 0 : 1;
		return result;
	}

	public static int readValue(ShortField field, byte[] packet) {
		if (packet == null || packet.length <= 0 || field == null) {
			return 1;
		}
		PacketCodec codec = PacketCodec.getInstance();
		byte[] body = codec.unescapeRange(packet, 1, packet.length - 1);
		if (body.length < 24) {
			return 1;
		}
		byte[] payload = codec.extractPayload(body);
		short checksum = codec.readChecksum(body);
		boolean match = checksum == ChecksumUtil.computeChecksum(payload, payload.length);
		if (match) {
			byte[] res = codec.extractBody(body);
			// parse fills the passed field in place; an IntField also sets intValue, but only the
			// short value is returned. A parsed value of 1 cannot be told apart from the failure
			// result.
			ShortField result = field.parse(res);
			if (result != null) {
				return result.getValue();
			}
		}
		return 1;
	}
}
