/*
 * Checks, without Android, that frames built by PrinterPacket parse back, that FirmwareData splits
 * an image into blocks, and that VersionInfo reads keyed text.
 */
package com.eltarix.sdk.PrinterUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PrinterPacketTest {

	@Test
	public void aBuiltFrameParsesBackToItsPayloadAndCommand() {
		byte[] payload = new byte[300];
		payload[299] = (byte) 0xfe;
		byte[] frame = PrinterPacket.buildFrame((byte) 4, payload, 300);
		assertEquals(313, frame.length);
		assertEquals(0x01, frame[2]);
		// The bytes 01 32 read as 306. The StandInPrinter shadow takes the frame size as 7 + 306 =
		// 313.
		assertEquals(0x32, frame[3]);
		assertArrayEquals(payload, PrinterPacket.parseFrame(frame));
		// A parsed frame's command byte becomes the status.
		assertEquals(4, PrinterPacket.getStatus());
	}

	@Test
	public void badFramesAreRefusedAndLeaveTheStatus() {
		PrinterPacket.setStatus((byte) 9);
		byte[] frame = PrinterPacket.buildFrame((byte) 2, new byte[] { 1, 2 }, 2);
		frame[12]++;
		assertNull(PrinterPacket.parseFrame(frame));
		assertNull(PrinterPacket.parseFrame(new byte[12]));
		byte[] other = PrinterPacket.buildFrame((byte) 2, new byte[0], 0);
		other[0] = 0x1c;
		assertNull(PrinterPacket.parseFrame(other));
		// An altered byte, a 12-byte array and a changed first byte all give null and leave the
		// status at 9.
		assertEquals(9, PrinterPacket.getStatus());
		// A length larger than the payload yields an empty frame.
		assertEquals(0, PrinterPacket.buildFrame((byte) 2, new byte[1], 2).length);
	}

	@Test
	public void loadDataSplitsIntoBlocksWithAnUnsignedChecksum() {
		FirmwareData data = new FirmwareData();
		byte[] image = new byte[600];
		image[599] = (byte) 0xff;
		data.loadData(0x8008000, image);
		assertEquals(3, data.getBlockCount());
		assertEquals(88, data.getBlock(2).length);
		// 0xff adds 255, not -1.
		assertEquals(255, data.getChecksum());
		assertEquals(0x8008000 + 600, data.getEndAddress());
	}

	@Test
	public void versionInfoTakesTheKnownKeys() {
		VersionInfo info = new VersionInfo();
		info.parse("PR:B1,AN:app:2,SV:77,XX:1".getBytes());
		assertEquals("B1", info.productModel);
		assertEquals("未知", info.applicationName);
		assertEquals("77", info.serialVersion);
	}
}
