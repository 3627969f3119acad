/*
 * Checks the packet codec, the frame codec and the checksum by building bytes with each encoder
 * and reading them back with the matching parsers. The packet and the frame are given bodies that
 * contain their own marker bytes. A round trip therefore passes only if those bytes are escaped on
 * the way out and restored on the way in.
 */
package app.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The codecs of the cloud/client packets (0xFE) and of the gateway frames (0xF6), and the frame checksum. */
public class CodecTest {
    /**
     * Casts value to byte before comparing, so 0xFE matches the signed byte -2 that Java stores
     * for it.
     */
    private static int count(byte[] bytes, int value) {
        int n = 0;
        for (byte b : bytes) if (b == (byte) value) n++;
        return n;
    }

    @Test
    public void packetBuildsEscapedParsesBackAndACorruptOneIsRefused() {
        byte[] token = {(byte) 0xFE, 1, 2, 3};
        byte[] payload = {0, 0, (byte) 0xFE, (byte) 0xFD, 7, 8, 9};
        byte[] packet = PacketCodec.getInstance().buildPacketWithKey((short) 1364, 0x5D00, token, (short) 217, payload);

        assertEquals((byte) 0xFE, packet[0]);
        assertEquals((byte) 0xFE, packet[packet.length - 1]);
        // The token and the payload each hold an 0xFE, yet only the two ends may carry it, so both
        // inner ones must have been escaped.
        assertEquals(2, count(packet, 0xFE));
        assertEquals(0, PacketUtil.verifyChecksum(packet));
        assertArrayEquals(payload, PacketUtil.getBody(packet));
        assertArrayEquals(token, PacketUtil.getHeaderToken(packet));
        assertEquals(217, PacketUtil.getSequence(packet));

        // Flipping one bit six bytes from the end must turn verifyChecksum's 0 into 1.
        packet[packet.length - 6] ^= 0x40;
        assertEquals(1, PacketUtil.verifyChecksum(packet));
    }

    @Test
    public void frameWrapsAndUnwraps() {
        FrameCodec codec = new FrameCodec();
        byte[] body = {(byte) 0xF7, (byte) 0xF6, (byte) 0xF5, 0x10};
        byte[] frame = codec.wrap(body);

        // start, length 6 (the escaped body), F7, F5 01, F5 00, 10, end
        assertArrayEquals(new byte[]{(byte) 0xF6, 0, 6, (byte) 0xF7, (byte) 0xF5, 1, (byte) 0xF5, 0, 0x10, (byte) 0xF6}, frame);
        // unescapeAt starts at index 1, past the leading 0xF6; the F7 needs no escape and comes
        // back as it was sent.
        assertArrayEquals(body, codec.extractPayload(codec.unescapeAt(frame, 1)));
    }

    @Test
    public void checksumIsTheValueLeftInSendReset() {
        byte[] reset = {(byte) 0xF7, (byte) 0xFF, 0, 0, 0, 2, 0, 1};
        assertEquals((short) 0x61A6, ChecksumUtil.computeChecksum(reset, reset.length));
    }
}
