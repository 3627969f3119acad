/*
 * Frames messages between 0xF6 marker bytes and byte-stuffs the contents so the marker cannot
 * appear inside them. wrap escapes the body and its length with escape, then places them between
 * startMarker and endMarker. unescapeAt reverses the stuffing between the first and last byte, and
 * extractPayload cuts off the leading three bytes and the trailing marker.
 */
package app.packet;

import app.power.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class FrameCodec {
	public byte startMarker = (byte) 0xF6;
	public byte endMarker = (byte) 0xF6;

	// Keeps the first and last byte; in between, 0xF5 0x01 becomes 0xF6 and 0xF5 followed by any other byte becomes 0xF5.
	public byte[] unescapeAt(byte[] buffer, int pos) {
		if (buffer.length == 0) {
			return new byte[0];
		}
		List<Byte> arrayList = new ArrayList<Byte>();
		arrayList.add(buffer[0]);
		for (int i = 1; i < buffer.length - 1; i++) {
			byte b = (byte) buffer[i];
			// Only indexes from pos onward are unescaped, and earlier 0xF5 pairs are copied
			// unchanged. The i++ below consumes the pair's second byte.
			if(i >= pos && i < pos + buffer.length - 1) {
				if (b == (byte) 0xF5) {
					if (buffer[i + 1] == (byte) 0x01) {
						b = (byte) 0xF6;
					}
					arrayList.add(b);
					i++;
					continue;
				}
			}
			arrayList.add(b);
		}
		arrayList.add(buffer[buffer.length -1]);
		byte[] bb = new byte[arrayList.size()];
		for (int i = 0; i < bb.length; i++) {
			bb[i] = arrayList.get(i);
		}
		return bb;
	}

	public byte[] escape(byte[] body) {
		return escapeRange(body, 0, body.length);
	}

	public byte[] escapeRange(byte[] buffer, int start, int len) {
		List<Byte> arrayList = new ArrayList<Byte>();
		int j = 0;
		for (int i = 0;i < buffer.length; i++, j++) {
			byte b = buffer[i];
			arrayList.add(b);
			// Bytes outside [start, start + len) are copied raw. j is the output index of the
			// current byte, so set() replaces the right element even after earlier expansions. For
			// example, {0x10, 0xF6} becomes {0x10, 0xF5, 0x01}.
			if(i >= start && i < start + len) {
				if (b == (byte) 0xF6) {
					arrayList.set(j, (byte)0xF5);
					arrayList.add((byte)0x01);
					j++;
				} else if (b == (byte) 0xF5) {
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

	// Frame: start marker, escaped length, escaped body, end marker.
	public byte[] wrap(byte[] bb) {
		byte[] body = escape(bb);
		// The length counts the escaped body bytes, not the raw ones. A one-byte body {0xF6}
		// escapes to two bytes, so the length written is 2.
		byte[] len = escape(ByteUtils.shortToBytes((short)body.length));
		byte[] cc = new byte[body.length + len.length];
		System.arraycopy(len, 0, cc, 0, len.length);
		System.arraycopy(body, 0, cc, len.length, body.length);
		bb = new byte[cc.length + 2];
		bb[0] = startMarker;
		bb[bb.length -1] = endMarker;
		for (int i = 1; i <= cc.length; i++) {
			bb[i] = cc[i - 1];
		}
		return bb;
	}
	
	public byte[] extractPayload(byte[] buffer) {
		// Drops the three leading bytes and the last byte. Input shorter than four bytes yields an
		// empty array.
		byte[] bb = new byte[Math.max(0, buffer.length - 3 - 1)];
		for (int i = 0; i < bb.length; i++) {
			bb[i] = buffer[i + 3];
		}
		return bb;
	}

}
