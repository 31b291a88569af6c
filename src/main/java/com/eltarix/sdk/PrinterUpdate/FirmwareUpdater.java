/*
 * Drives a printer firmware update over a PrintPort on a background thread and reports to the
 * caller through an Android Handler. startUpdate packs the image into a FirmwareData at flash
 * address 0x8008000 and starts a thread that runs runUpdate, which calls sendFirmware and then
 * disconnects the port. sendFirmware walks a fixed sequence (raw handshake, 0x02, a 0x03 header,
 * one 0x04 per block, 0x02, 0x07), with each frame built and checked by PrinterPacket, whose
 * static status byte shows which command the printer answered. The updating flag stops a second
 * startUpdate on the same object while a transfer runs.
 */
package com.eltarix.sdk.PrinterUpdate;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eltarix.sdk.PrintPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirmwareUpdater {

    private final static String TAG = "UpdatePrinter";

    private boolean updating; // 正在升级时，不能对相同的升级类的对象执行升级操作
    private byte[] image; // 升级文件的数据
    private FirmwareData data; // 发送达打印机的升级包说明信息和升级包数据
    private PrintPort port;
    private Handler handler;
    private int flashAddress;
    /**
     * Last percentage sent to the handler with message what = 1.
     */
    private int progress;

    /**
     * The image is kept as given and is only split into blocks when startUpdate runs.
     */
    public FirmwareUpdater(PrintPort port, byte[] image, Handler handler) {
        progress = 0;// 升级文件写入Flash的进度
        flashAddress = 0x8008000;
        updating = false; //正在升级状态，为true时不能升级
        data = new FirmwareData();

        this.image = image;

        this.handler = handler;
        this.port = port;
    }

    /**
     * Runs on the worker thread; it disconnects the port and clears updating whatever code
     * sendFirmware returns, so after a failed update the object can start again.
     */
    private int runUpdate() {
        int err = sendFirmware(data);
        Log.e(TAG,"the err is"+String.valueOf(err));
        port.disconnect();

        updating = false;
        return err;
    }

    /**
     * Firmware的升级过程
     */
    private int sendFirmware(FirmwareData firmware) {
        // Return codes: 0 finished, 6 failed before the header, 7 header rejected or unreadable, 8
        // a block failed, 10 the closing 0x02 failed. Handler messages: 1 progress with an Integer
        // percent, 2 failure, 3 start acknowledged, 0x44 finished.
        byte[] revdata = null;
        byte[] para = null;
        try {
        	// This 5-byte handshake is sent raw, without PrinterPacket framing, and is followed by
        	// a one-second pause before the first framed command.
        	byte[] handshake = new byte[5];
            handshake[0] = 0x10;
            handshake[1] = (byte) 0xFF;
            handshake[2] = (byte) 0xE0;
            handshake[3] = (byte) 0xAA; 
            handshake[4] = (byte) 0xAA;
            
            port.portSendCmd(handshake);
			Thread.sleep(1000);
        
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //隐含判断，发送升级命令
        for (int i = 0; i < 10; i++) {
            // Up to ten 0x02 attempts: a missing or unparsable reply aborts with 6 at once, while
            // a reply with another status just tries again. If all ten replies have the wrong
            // status, the code still goes on to the next step.
            revdata = sendCommand((byte) 0x2);
            if(revdata == null)
            {
        		updating = false;
        		handler.sendEmptyMessage(2);
        		return 6;
            }
            para = PrinterPacket.parseFrame(revdata);
            if(para == null)
            {
        		updating = false;
        		handler.sendEmptyMessage(2);
        		return 6;
            }
            // getStatus reflects the frame parsed just before, so it must be read after
            // parseFrame.
            if (PrinterPacket.getStatus() == 0x02) {
				if(PrintPort.isDebug){
					Log.e(this.TAG, "the length of  0x02  the revdata is:"
							+ String.valueOf(para.length)+ "，the revdata is:" + toHexString(para));
                }
        		handler.sendEmptyMessage(3);
                break;
            }
        }
      //**************第三步，发送升级包头**************************
        revdata = sendCommand((byte) 0x2);
        if (revdata != null) {
            para = PrinterPacket.parseFrame(revdata);
            if (para != null) {
                if (PrinterPacket.getStatus() == 0x02) {
                	if(PrintPort.isDebug){
                		Log.e(this.TAG, "the length of  0x02  the revdata is:"
    							+ String.valueOf(para.length)+ "，the revdata is:" + toHexString(para));
                    }
                    // 9-byte header: firmware type, then the start address and the exclusive end
                    // address as big-endian ints at offsets 1 and 5; for the application image the
                    // start is 0x08008000.
                    byte[] data = new byte[9];
                    data[0] = firmware.getType();
                    PrinterPacket.writeInt(data, 1, firmware.getAddress());
                    PrinterPacket
                            .writeInt(data, 5, firmware.getEndAddress());
                    
                    //**********第四步，发送固件信息包头**************
                    revdata = sendCommand((byte) 0x3, data);
                    if (revdata != null) {
                        para = PrinterPacket.parseFrame(revdata);
                        if (para != null) {
                        	if(PrintPort.isDebug){
                        		Log.e(this.TAG,
                    					"the length of  0x03  the revdata is:"
    											+ String.valueOf(para.length)+ "，the revdata is:" + toHexString(para));
                            }
                            // The reply's status byte carries the command it answers, so 0x03
                            // means the header was accepted.
                            if (PrinterPacket.getStatus() == 0x03) {
                            	//*******第五步，发送数据包******************
                                byte[] command = new byte[7];
                                // Block header: type, a 4-byte big-endian block index and a 2-byte
                                // block length; a final 88-byte block gives bytes 5 and 6 as 0x00
                                // and 0x58.
                                command[0] = firmware.getType();

                                for (int i = 0; i < firmware.getBlockCount(); i++) {
                                    System.out.println("_________________");
                                    PrinterPacket.writeInt(command, 1, i); // 写入block号
                                    command[5] = (byte) (firmware.getBlock(i).length / 256);
                                    command[6] = (byte) (firmware.getBlock(i).length % 256);

                                    // Header and block are joined into one payload of 7 + block
                                    // length bytes, at most 263.
                                    byte[] cmdData = new byte[command.length
                                            + firmware.getBlock(i).length];
                                    for (int k = 0; k < command.length; k++) {
                                        cmdData[k] = command[k];
                                    }
                                    for (int j = 0; j < firmware.getBlock(i).length; j++) {
                                        cmdData[j + command.length] = firmware
                                                .getBlock(i)[j];
                                    }

                                    revdata = sendCommand((byte) 0x4, cmdData);
                                    if (revdata != null) {
                                        para = PrinterPacket
                                                .parseFrame(revdata);
                                        if (para != null) {
                                        	if(PrintPort.isDebug){
                                        		Log.e(this.TAG,
                    										"the length of  0x04  the revdata is:"
    															+ String.valueOf(para.length)+ "，the revdata is:" + toHexString(para));
                                            }
                                            // Any status other than 0x04 stops the transfer with
                                            // code 8, and no block is resent.
                                            if (PrinterPacket.getStatus() != 0x04) {
                                            	handler.sendEmptyMessage(2);
                                                updating = false;
                                                return 8;
                                            }
                                            Message signal = new Message();
                                            // Integer division on the index of the block just
                                            // sent: with 3 blocks the messages carry 0, 33 and 66,
                                            // never 100, and completion is reported separately by
                                            // 0x44.
                                            progress = (100 * i / (firmware
                                                    .getBlockCount()));
                                            signal.what = 1;
                                            signal.obj = progress;
                                            handler.sendMessage(signal);
                                        } else {
                                        	 updating = false;
                                            return 8;
                                        }
                                    } else {
                                    	updating = false;
                                        return 8;
                                    }
                                    System.out.println("+++++++++++++++++++");

                                }

                                //第六步，重新填写id head数据
                                data[0] = firmware.getType();
                                PrinterPacket.writeInt(data, 1, firmware.getAddress());
                                PrinterPacket.writeInt(data, 5, firmware.getEndAddress());

                                // **************第七步，发送结束head**************************
                                revdata = sendCommand((byte) 0x2);
                                // The closing 0x02 must be answered with status 0x02, otherwise
                                // the method returns 10.
                                if (revdata != null) {
                                    para = PrinterPacket.parseFrame(revdata);
                                    if (para != null) {
                                    		if(PrinterPacket.getStatus()!=0x02){
                                    			handler.sendEmptyMessage(2);
                                                updating = false;
                                                return 10;
                                    		}
                                    } else {
                                    	updating = false;
                                        return 10;
                                    }
                                } else {
                                	updating = false;
                                    return 10;
                                }
                                // The reply to 0x07 is not checked; the update counts as finished
                                // once this command has been sent and the read has returned.
                                revdata = sendCommand((byte) 0x7);
                              //第八步，完成升级
        						handler.sendEmptyMessage(0x44);
                                progress = (int) (progress + 0.01);

                                return 0;
                            } else {
                            	handler.sendEmptyMessage(2);
                                updating = false;
                                return 7;
                            }
                        } else {
                        	if(PrintPort.isDebug){
                        		Log.e(this.TAG, "para = DataAnalyze isSuccess = false;");
                            }
                        	updating = false;
                            return 7;
                        }
                    } else {
                    	if(PrintPort.isDebug){
                    		Log.e(this.TAG, "revdata = sendComm isSuccess = false;");
                        }
                    	updating = false;
                        return 7;
                    }

                } else {
                	handler.sendEmptyMessage(2);
                    updating = false;
                    return 6;
                }
            } else {
            	updating = false;
                return 6;
            }
        } else {
        	updating = false;
            return 6;
        }

    }


    /**
     * Combines the two nibbles of check: the result's high nibble is high|low and its low nibble
     * is high&low, so 0x12 gives 0x30.
     */
    private byte expectedReply(byte check) {
        int low = (check & 0x0F);
        int high = (check >> 4);
        return (byte) ((high | low) << 4 | high & low);
    }

    /**
     * 发送无命令帧，应用在发送命令0x02, 0x07的地方。
     */
    private byte[] sendCommand(byte command) {
        // Empty payload, so the frame is the bare 13 bytes; only this overload flushes the port
        // before sending, while 0x03 and 0x04 go out without a flush.
        byte[] data = new byte[0];
        port.flush();
        return sendCommand(command, data);
    }

    /**
     * 发送有命令帧，应用在发送命令0x03, 0x04的地方。
     */
    private byte[] sendCommand(byte command, byte[] data) {
        // The whole array is framed, so buildFrame's length check always passes here.
        byte[] frame = PrinterPacket.buildFrame(command, data, data.length);
        this.port.portSendCmd(frame);
        if (command == 0x03) { // 发送0x03命令后，等待2秒再读取
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Blocks the calling thread in readData with 10 * 1000 as its argument; callers treat a
        // null result as failure and pass anything else to parseFrame.
        return port.readData(10 * 1000);
    }

    /**
     * 将字节流转化成字符串，以0x开头，逗号分隔。
     */
    public static String toHexString(byte[] data) {
        // Masking with 0xFF turns negative bytes into 0..255, so {10, -1} gives "0x0A,0xFF," with
        // a trailing comma; an empty array gives an empty string.
        String s = "";
        for (int i = 0, n; i < data.length; i++) {
            n = data[i] & 0x000000FF;
            String text = Integer.toHexString(n).toUpperCase();
            if (text.length() == 1)
                text = "0" + text;
            text = "0x" + text + ",";
            s += text;
        }
        return s;
    }

    /**
     * 开始升级操作前的检查预处理
     */
    public void startUpdate() {
        // A second call while a transfer runs returns without doing anything.
        if (updating) {
            return;
        }
        // 设置地址（应用程序的升级，从0x8008000这个地址开始写入。
        flashAddress = 0x8008000; // 存储器块的起始地址。

        // With a null image nothing happens and updating stays false.
        if (image != null) {
            updating = true;
            // 设置文件类型。
            data.setFileType("APP ");
            data.setSoftwareVersion("未知");
            data.setType((byte) 0x00);

            // 加载升级包，整理数据
            if (data.loadData(flashAddress, image) != 0) {
                updating = false;
                return;
            }

            // This one-second pause blocks the caller before the worker thread starts.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The transfer runs on a new thread, and runUpdate's return value is dropped, so
            // results reach the caller only through handler messages.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runUpdate();
                }
            }).start();
        }
    }



    /**
     * Reads the whole file into an array sized from File.length(); returns null if opening or
     * reading throws, for example when the file does not exist.
     */
    public byte[] readFile(String fileName) {
        byte[] buffer;
        int len = 0;
        InputStream is = null;
        File file = new File(fileName);
        buffer = new byte[(int) file.length()];
        byte[] content = new byte[(int) file.length()];
        int i = 0;
        try {
            is = new FileInputStream(fileName);
            // 读取长度为0时停止，避免空文件时死循环
            while ((len = is.read(buffer)) > 0) {
                // Each chunk is appended at offset i; more bytes than the length measured at the
                // start would make arraycopy throw, which the catch turns into null.
                System.arraycopy(buffer, 0, content, i, len);

                i += len;
            }
        } catch (Exception e) {
            e.printStackTrace();
            content = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();

                }
            }
        }
        return content;
    }

}
