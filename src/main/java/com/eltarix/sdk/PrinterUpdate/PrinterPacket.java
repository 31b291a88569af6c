/*
 * Builds and checks the framed packets exchanged with the printer during an update, and keeps the
 * status byte of the last frame that parsed. Callers send a buildFrame result, pass the reply to
 * parseFrame, and only then read getStatus, because that static value is shared by all callers and
 * changes only when a parse succeeds.
 */
package com.eltarix.sdk.PrinterUpdate;

public class PrinterPacket {

    private static byte lastStatus = 0x0;

    public static byte getStatus() {
        return lastStatus;
    }

    public static void setStatus(byte lastStatus) {
        PrinterPacket.lastStatus = lastStatus;
    }

    public static byte[] buildFrame(byte command, byte[] data, int len) {
        if (len > data.length) {
            return new byte[0];
        }
        // Layout: 0x1B 0x10, inner length 6+len big-endian, two zero bytes, then command, 0x00,
        // two zero bytes, len big-endian, the payload, and a one-byte checksum; a 9-byte payload
        // gives 22 bytes with byte 3 = 15 and byte 11 = 9.
        byte[] frame = new byte[len + 6 + 7];
        frame[0] = 0x1b;
        frame[1] = 0x10;
        frame[2] = (byte) ((6 + len) / 256);
        frame[3] = (byte) ((6 + len) % 256);
        byte[] buf = new byte[len + 6];
        buf[0] = command;
        buf[1] = 0x00;
        buf[4] = (byte) (len / 256);
        buf[5] = (byte) (len % 256);
        for (int i = 0; i < len; i++) {
            buf[i + 6] = data[i];
        }
        for (int i = 0; i < buf.length; i++) {
            frame[i + 6] = buf[i];
        }
        // The checksum is the sum of every earlier byte, wrapping modulo 256.
        byte checksum = 0x0;
        for (int i = 0; i < frame.length - 1; i++) {
            checksum += frame[i];
        }
        frame[frame.length - 1] = checksum;
        return frame;
    }

    public static byte[] parseFrame(byte[] frame) {
        int len = frame.length;
        // A reply must be 13 to 320 bytes long, start with 0x1B 0x10 and end with the same
        // wrapping sum; any failure returns null and leaves the status unchanged.
        if ((frame.length < 13) || (frame.length > (300 + 20))) {
            return null;
        }
        if (frame[0] != 0x1b || frame[1] != 0x10) {
            return null;
        }
        byte checksum = 0x0;
        for (int i = 0; i < len - 1; i++) {
            checksum = (byte) (checksum + frame[i]);
        }
        if (checksum != frame[len - 1]) {
            return null;
        }
        // Payload length comes from bytes 10-11 and must fit both the 300-byte cap and the frame.
        int pkgdatalength = (frame[10] & 0xFF) * 256 + (frame[11] & 0xFF);
        if (pkgdatalength > 300 || pkgdatalength > len - 13) {
            return null;
        }
        // Byte 6 is the command position, so the status is the command the printer answered.
        PrinterPacket.lastStatus = frame[6];

        byte[] data = new byte[pkgdatalength];
        for (int i = 0; i < pkgdatalength; i++) {
            data[i] = frame[i + 12];
        }

        return data;
    }

    /**
     * Big-endian: 0x08008000 becomes 08 00 80 00.
     */
    public static void writeInt(byte[] buf, int offset, int data) {
        buf[offset + 0] = (byte) (data >> 24);
        buf[offset + 1] = (byte) (data >> 16);
        buf[offset + 2] = (byte) (data >> 8);
        buf[offset + 3] = (byte) (data >> 0);
    }
}
