/*
 * Holds one firmware image prepared for sending. loadData records the start address, the exclusive
 * end address and the byte length, sums the bytes into a checksum, and splits the data into
 * 256-byte blocks that getBlock returns by index. The updater reads the type, the addresses and
 * the block count to build its header packets, so loadData must run before any of those values or
 * blocks are read.
 */
package com.eltarix.sdk.PrinterUpdate;

public class FirmwareData {

    private int address; // 起始地址
    private int endAddress; // 结束地址
    private int length;
    /**
     * Sum of all image bytes taken as unsigned values; an int holds it without overflow for images
     * shorter than about 8.4 million bytes.
     */
    private int checksum;
    private byte type;
    private String version;
    private String fileType;
    private String softwareVersion;
    private int blockCount;
    /**
     * One array per 256-byte chunk; it stays null until loadData runs, so calling getBlock before
     * that throws NullPointerException.
     */
    private byte[][] blocks;

    public FirmwareData() {
        address = 0;
        endAddress = 0;
        length = 0;
        checksum = 0;
        type = 0x00;
        version = "";
        fileType = "";
        softwareVersion = "";
        blockCount = 0;
        blocks = null;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(int endAddress) {
        this.endAddress = endAddress;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    /**
     * Returns the stored array itself, and index must lie in 0..blockCount-1.
     */
    public byte[] getBlock(int index) {
        return blocks[index];
    }

    /**
     * Returns 0 on every path shown, and startUpdate compares the result against 0.
     */
    public int loadData(int address, byte[] data) {
        this.address = address;
        this.length = data.length;
        this.endAddress = address + length;

        // Ceiling division: 600 bytes gives 600/256 = 2, plus 1, so 3 blocks.
        if (length % 256 != 0) {
            blockCount = length / 256 + 1;
        }
        else {
            blockCount = length / 256;
        }

        checksum = 0;
        int wByte = 0;
        for (int i = 0; i < this.length; i++) {
            // Java bytes are signed, so negative values are shifted up by 256; for example
            // (byte)0xFF reads as -1 and adds 255.
            wByte = data[i];
            if (wByte < 0) {
                wByte = 256 + wByte;
            }
            checksum += wByte;
        }

        blocks = new byte[blockCount][];

        // Every block except the last is a full 256 bytes copied from offset i*256.
        for (int i = 0; i < blockCount - 1; i++) {
            blocks[i] = new byte[256];
            for (int j = 0; j < 256; j++) {
                blocks[i][j] = data[i * 256 + j];
            }
        }

        // The last block is full only when the length is an exact multiple of 256; otherwise it
        // holds the remainder, for example 600 % 256 = 88 bytes taken from offset 512.
        if (length % 256 == 0) {
            blocks[blockCount - 1] = new byte[256];

            for (int i = 0; i < 256; i++) {
                blocks[blockCount - 1][i] = data[(blockCount - 1) * 256 + i];
            }
        }
        else {
            blocks[blockCount - 1] = new byte[(this.length % 256)];

            for (int i = 0; i < this.length % 256; i++) {
                blocks[blockCount - 1][i] = data[(blockCount - 1) * 256 + i];
            }
        }

        return 0;
    }

}
