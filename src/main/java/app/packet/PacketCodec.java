/*
 * Builds and parses packets delimited by 0xFE: an 18-byte header, a payload and a 2-byte checksum,
 * opened by a start byte and a 2-byte length and closed by an end byte. buildFrame assembles the
 * unescaped frame, and buildPacket then byte-stuffs everything between the two delimiters with
 * escapeRange. Readers such as PacketUtil undo that with unescapeRange before slicing with the
 * extract methods at fixed offsets. The instance from getInstance is shared, and buildFrame writes
 * its sessionId field on each call.
 */
package app.packet;

import app.power.ByteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PacketCodec implements Serializable {
	public static PacketCodec getInstance() {
		// Double-checked locking: because the field is volatile, threads that skip the lock after
		// the outer check still see the instance written inside it.
		if (instance == null) {
			synchronized(PacketCodec.class) {
				if (instance == null) {
					instance = new PacketCodec();
				}
			}
		}
		return instance;
	}

	public static volatile PacketCodec instance;
	public byte startByte = (byte) 0xFE;
	/**
	 * Written as the first two bytes of every header, and buildHeader emits exactly 18 bytes to
	 * match.
	 */
	public short headerSize = 18;
	public short sessionId = 0x0554;
	public byte endByte = (byte) 0xFE;

	// Reverses escapeRange: 0xFD 0x01 becomes 0xFE, 0xFD followed by any other byte becomes 0xFD.
	public byte[] unescapeRange(byte[] buffer, int start, int len) {
		List<Byte> arrayList = new ArrayList<Byte>();
		for (int i = 0;i < buffer.length; i++) {
			byte b = (byte) buffer[i];
			// The range stops one short of start + len so that buffer[i + 1] stays inside it.
			// PacketUtil passes (1, length - 1), which leaves the first and last byte untouched.
			if (i >= start && i < start + len - 1) {
				if (b == (byte) 0xFD) {
					if (buffer[i + 1] == (byte) 0x01) {
						b = (byte) 0xFE;
					}
					arrayList.add(b);
					// Skips the pair's second byte, so each 0xFD pair shrinks to one byte.
					i++;
					continue;
				}
			}
			arrayList.add(b);
		}
		byte[] bb = new byte[arrayList.size()];
		for (int i = 0; i < bb.length; i++) {
			bb[i] = arrayList.get(i);
		}
		return bb;
	}

	public final byte[] randomPrefix() {
		// Creates a new Random on each call; the prefix is 0x01 followed by three random bytes.
		Random r = new Random();
		byte[] bb = new byte[3];
		r.nextBytes(bb);
		return new byte[]{0x01
				,bb[0]
				,bb[1]
				,bb[2]
		};
	}

	public final byte[] escape(byte[] body) {
		return escapeRange(body, 0, body.length);
	}

	// Within the range, 0xFE becomes 0xFD 0x01 and 0xFD becomes 0xFD 0x00.
	public final byte[] escapeRange(byte[] buffer, int start, int len) {
		List<Byte> arrayList = new ArrayList<Byte>();
		// j is the output index of the current byte, so set() replaces it even after earlier
		// expansions. For example, {0x10, 0xFE, 0x20} becomes {0x10, 0xFD, 0x01, 0x20}.
		int j = 0;
		for (int i = 0;i < buffer.length; i++, j++) {
			byte b = buffer[i];
			arrayList.add(b);
			if(i >= start && i < start + len) {
				if (b == (byte) 0xFE) {
					arrayList.set(j, (byte)0xFD);
					arrayList.add((byte)0x01);
					j++;
				} else if (b == (byte) 0xFD) {
					arrayList.add((byte)0x00);
					j++;
				}
			}
		}
		byte[] bb = new byte[arrayList.size()];
		for (int i = 0; i < bb.length; i++) {
			bb[i] = arrayList.get(i);
		}
		return bb;
	}

	public short checksum(byte[] buffer, int offset, int len) {
		return ChecksumUtil.computeChecksum(buffer, len);
	}

	/**
	 * sessionId is passed on as the sequence field. The header time is always the current epoch
	 * second.
	 */
	public byte[] buildPacket(short sessionId, int dst, short cmdId, byte[] payload) {
		byte[] buffer = buildFrame(sessionId, dst, cmdId, payload);
		// Escapes from index 1 through length - 2, so the start and end bytes stay raw while the
		// length, header, payload and checksum are stuffed.
		return escapeRange(buffer, 1, buffer.length - 2);
	}

	// Like buildPacket, but the 4-byte addon replaces the random prefix in the header.
	public byte[] buildPacketWithKey(short sessionId, int dst, byte[] addon, short cmdId, byte[] payload) {
		byte[] buffer = buildFrameWithKey(sessionId, dst, addon, cmdId, payload);
		return escapeRange(buffer, 1, buffer.length - 2);
	}

	public final byte[] buildHeader(int timeTag, short seq, int dst, short cmdId) {
		byte[] bb1 = shortToBytes(headerSize);
		byte[] bb2 = randomPrefix();
		byte[] bb3 = shortToBytes(seq);
		byte[] bb4 = intToBytes(dst);
		byte[] bb5 = intToBytes(timeTag);
		byte[] bb6 = shortToBytes(cmdId);
		// Layout by offset: 0 header size, 2 prefix, 6 sequence, 8 destination, 12 time, 16
		// command id.
		return new byte[] {
				bb1[0], bb1[1]
				,bb2[0], bb2[1], bb2[2], bb2[3]
				,bb3[0], bb3[1]
				,bb4[0], bb4[1], bb4[2], bb4[3]
				,bb5[0], bb5[1], bb5[2], bb5[3]
				,bb6[0], bb6[1]
		};
	}

	public byte[] buildFrame(short sessionId, int dst, short cmdId, byte[] payload) {
		// The shared instance keeps the last sequence passed by any caller.
		this.sessionId = sessionId;
		int timestamp = (int) (System.currentTimeMillis() / 1000L);
		byte[] bb8 = buildHeader(timestamp, sessionId, dst, cmdId);
		int length = bb8.length + payload.length;
		byte[] bb0 = new byte[length];
		for (int i = 0; i < bb8.length; i++) {
			bb0[i] = bb8[i];
		}
		for (int i = bb8.length, j = 0; i < length; i++, j++) {
			bb0[i] = payload[j];
		}
		// The checksum covers the header plus the payload only.
		short sum = checksum(bb0, 0, bb0.length);
		byte[] bb9 = new byte[bb0.length + 2]; // 2 checksum
		for (int i = 0; i < bb0.length; i++) {
			bb9[i] = bb0[i];
		}
		byte[] bb2 = shortToBytes(sum);
		bb9[bb0.length] = bb2[0];
		bb9[bb0.length + 1] = bb2[1];

		bb0 = escape(bb9);
		// dataLen is the size of bb9 after escaping, while the loops below append bb9 unescaped;
		// buildPacket escapes the frame afterwards. For example, a 4-byte payload with no 0xFE or
		// 0xFD gives a 24-byte bb9 and a 28-byte frame.
		short dataLen = (short) bb0.length;
		List<Byte> arrayList = new ArrayList<Byte>();
		arrayList.add(startByte);
		byte[] bb3 = shortToBytes(dataLen);
		for (int i = 0; i < bb3.length; i++) {
			arrayList.add(bb3[i]);
		}
		for(int i = 0; i < bb9.length; i++) {
			arrayList.add(bb9[i]);
		}
		arrayList.add(endByte);
		bb0 = new byte[arrayList.size()];
		for (int i = 0; i < bb0.length; i++) {
			bb0[i] = arrayList.get(i);
		}

		return bb0;
	}
	
	public byte[] buildFrameWithKey(short sessionId, int dst, byte[] addon, short cmdId, byte[] payload) {
		this.sessionId = sessionId;
		int timestamp = (int) (System.currentTimeMillis() / 1000L);
		byte[] bb8 = buildHeader(timestamp, sessionId, dst, cmdId);
		// addon must have at least four bytes. It overwrites the random prefix at header offsets 2
		// to 5 before the checksum is taken, so the checksum covers it.
		bb8[2] = addon[0];
		bb8[3] = addon[1];
		bb8[4] = addon[2];
		bb8[5] = addon[3];
		int length = bb8.length + payload.length;
		byte[] bb0 = new byte[length];
		for (int i = 0; i < bb8.length; i++) {
			bb0[i] = bb8[i];
		}
		for (int i = bb8.length, j = 0; i < length; i++, j++) {
			bb0[i] = payload[j];
		}
		short sum = checksum(bb0, 0, bb0.length);
		byte[] bb9 = new byte[bb0.length + 2]; // 2 checksum
		for (int i = 0; i < bb0.length; i++) {
			bb9[i] = bb0[i];
		}
		byte[] bb2 = shortToBytes(sum);
		bb9[bb0.length] = bb2[0];
		bb9[bb0.length + 1] = bb2[1];

		bb0 = escape(bb9);
		short dataLen = (short) bb0.length;
		List<Byte> arrayList = new ArrayList<Byte>();
		arrayList.add(startByte);
		byte[] bb3 = shortToBytes(dataLen);
		for (int i = 0; i < bb3.length; i++) {
			arrayList.add(bb3[i]);
		}
		for(int i = 0; i < bb9.length; i++) {
			arrayList.add(bb9[i]);
		}
		arrayList.add(endByte);
		bb0 = new byte[arrayList.size()];
		for (int i = 0; i < bb0.length; i++) {
			bb0[i] = arrayList.get(i);
		}

		return bb0;
	}

	public final byte[] intToBytes(int n) {
		return ByteUtils.intToBytes(n);
	}

	public short readChecksum(byte[] body) {
		// Reads the two bytes before the end byte as a big-endian short, which is where the
		// checksum sits in an unescaped frame.
		return (short) (((body[body.length - 3] & 0xFF) << 8) + (body[body.length - 2] & 0xFF));
	}

	public byte[] extractBody(byte[] buffer) {
		// Skips 21 bytes (start byte, length and header) and drops the last 3 (checksum and end
		// byte). A 28-byte frame yields a 4-byte body, and a frame under 24 bytes yields an empty
		// one.
		int len = Math.max(0, buffer.length - 3 - 21);
		byte[] body = new byte[len];
		for (int i = 0; i < len; i++) {
			body[i] = (byte) buffer[i + 3 + 18];
		}
		return body;
	}

	public byte[] extractHeader(byte[] buffer) {
		byte[] bb = new byte[18];
		// The result is 18 bytes long; if the buffer is short, the remaining bytes stay zero.
		for (int i = 0; i < bb.length && i + 3 < buffer.length; i++) {
			bb[i] = buffer[i + 3];
		}
		return bb;
	}

	public byte[] extractPayload(byte[] buffer) {
		// Returns the header plus the payload, the same span buildFrame checksums; its length is
		// the frame length minus 6.
		byte[] bb = new byte[Math.max(0, buffer.length - 3 - 3)];
		for (int i = 0; i < bb.length; i++) {
			bb[i] = buffer[i + 3];
		}
		return bb;
	}

	public final byte[] shortToBytes(short n) {
		return ByteUtils.shortToBytes(n);
	}

}
