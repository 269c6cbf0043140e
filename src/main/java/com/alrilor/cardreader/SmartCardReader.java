/*
 * Relays framed requests between a USB accessory link (UsbAoa) and a serial port opened through
 * ComAdapter on /dev/ttyUSB0 at 115200. Open prepares both ends, and the OpenUsbAccessory callback
 * then starts two threads. ReadThread copies length-prefixed chunks from the accessory into a
 * shared cache. ReadCacheThread drains that cache, splits it into frames (0x02, a 4-byte
 * big-endian data length, the data, an XOR checksum, 0x03) and posts each frame to the handler.
 * The handler writes the frame to the serial port, waits up to 5000 ms for one framed reply and
 * sends that reply, or an error frame, back over the accessory.
 */
package com.alrilor.cardreader;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.alrilor.NDKMethod.ComAdapter;
import com.alrilor.driver.utils.HexDump;
import com.alrilor.driver.utils.LocalByteBuffer;

import java.util.Arrays;

public class SmartCardReader {

	/**
	 * A Handler built without a Looper runs on the thread that created this object, so each serial
	 * round trip below blocks that thread for up to 5000 ms.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Once Close has cleared both flags, frames still queued are dropped instead of being
			// sent to a closed port.
			if (!isRead && !isReadCache) {
				byteBufCache.clear();
				return;
			}
			byte[] read = (byte[]) msg.obj;
            Log.i("SmartCardReader", "read = " + HexDump.dumpHexString(read));
			// A zero handle means the serial port was never created or has been closed, so the
			// request gets an error frame that echoes its byte 7.
			if (comPtr == 0) {
				byte[] errArray = CreateErrorCommand(read[7]);
				Send(errArray);
				return;
			}
			int i = ComAdapter.Write(comPtr, read, read.length, 7);
			if (i != 0) {
				byte[] errArray = CreateErrorCommand(read[7]);
				Send(errArray);
				return;
			}
			// The 5000 ms limit counts the time since boot, time blocked in reads included.
			long startMillis = SystemClock.elapsedRealtime();
			// ProtocolAnalysisCom returns null on any read error or malformed frame, so the loop
			// retries until 5000 ms have passed; the time is taken before each read, so a read
			// that starts at 4999 ms still runs to its end.
			for (;;) {
				long millis = SystemClock.elapsedRealtime() - startMillis;
				byte[] resp = ProtocolAnalysisCom();
				if (resp == null) {
					if (millis < 5000) {
						continue;
					}
					byte[] errArray = CreateErrorCommand(read[7]);
					Send(errArray);
					return;
				}
				// If the reply cannot be sent, one error frame is attempted in its place; either
				// way the request is finished.
				if (Send(resp) != 0) {
					byte[] errArray = CreateErrorCommand(read[7]);
					Send(errArray);
				}
				return;
			}
		}

	};
	/**
	 * Opening the accessory starts the reader threads, and unplugging it or an error closes
	 * everything.
	 */
	private AuthOnClickListener authOnClickListener = new AuthOnClickListener() {
		@Override
		public void OpenUsbAccessory() {
			StartReceptionThread();
		}

		@Override
		public void PullOutUsbAccessory() {
			Close();
		}

        @Override
        public void Error() {
            Close();
        }
    };
	private UsbAoa usbAoa;
	/**
	 * isRead keeps ReadThread looping, and isReadCache keeps ReadCacheThread looping and lets the
	 * handler relay; Open sets both, and Close clears both. comPtr is the native serial handle,
	 * with 0 meaning none.
	 */
	private boolean isRead;
	private boolean isReadCache;
	private LocalByteBuffer byteBufCache;
	private long comPtr;
    private ReadThread readThread;
	
	public SmartCardReader() {
        byteBufCache = new LocalByteBuffer(1024);
		usbAoa = new UsbAoa();
		usbAoa.setAuthOnClickListener(authOnClickListener);
		isRead = false;
		isReadCache = false;
	}
	
	/**
	 * Builds a 10-byte frame with 3 data bytes (0x11, 0x11, byCmd), a checksum over bytes 0 to 7
	 * and the 0x03 end byte.
	 */
	private byte[] CreateErrorCommand(byte byCmd) {
		byte[] errArray = new byte[10];
		errArray[0] = 2;
		errArray[1] = 0;
		errArray[2] = 0;
		errArray[3] = 0;
		errArray[4] = 3;
		errArray[5] = 0x11;
		errArray[6] = 0x11;
		errArray[7] = byCmd;
		errArray[8] = xor8(errArray, 0, 8);
		errArray[9] = 3;
		return errArray;
	}
	
	/**
	 * XORs len bytes starting at start; for example, 02 00 00 00 03 gives 01.
	 */
	private byte xor8(byte[] buf, int start, int len) {
		byte check = 0;
		for (int i = 0; i < len; i++) {
			check ^= buf[start + i];
		}
		return check;
	}
	
	/**
	 * Validates the frame at the start of inBuf and copies it to outBuf, ignoring any bytes after
	 * it. Returns 7 plus the data length. Returns 0 while inBuf holds only the frame's start, -1
	 * for a bad start byte or length, -2 for a checksum mismatch, and -3 for a missing 0x03.
	 */
	private int ProtocolAnalysis(byte[] inBuf, byte[] outBuf) {
		// Callers pass non-empty input, because the start byte is read before any length check.
		byte[] temp = new byte[1];
		System.arraycopy(inBuf, 0, temp, 0, 1);
		if (!Arrays.equals(temp, new byte[]{2})) {
			return -1;
		}
		if (outBuf.length < 7) {
			return -1;
		}
		if (inBuf.length < 7) {
			return 0;
		}
		System.arraycopy(temp, 0, outBuf, 0, temp.length);
		
		temp = new byte[4];
		System.arraycopy(inBuf, 1, temp, 0, temp.length);		
		// The length is big-endian, so 00 00 00 03 gives 3; a set top bit makes it negative, and
		// such a frame is rejected.
		int dataLen = ((temp[0] & 0xFF) << 24) | ((temp[1] & 0xFF) << 16) | ((temp[2] & 0xFF) << 8) | ((temp[3] & 0xFF));
		// The data must fit in outBuf after the 7 envelope bytes, which allows at most 1017 bytes
		// for a 1024-byte outBuf.
		if (dataLen < 0 || dataLen > outBuf.length - 7) {
			return -1;
		}
		// A frame needs 7 + dataLen bytes, so with a length of 3, nine buffered bytes return 0 and
		// the caller waits for more.
		if (dataLen > inBuf.length - 7) {
			return 0;
		}
		System.arraycopy(temp, 0, outBuf, 1, temp.length);
		
		temp = new byte[dataLen];
		System.arraycopy(inBuf, 5, temp, 0, temp.length);
		System.arraycopy(temp, 0, outBuf, 5, temp.length);

		temp = new byte[1];
		System.arraycopy(inBuf, 5 + dataLen, temp, 0, 1);

		// The checksum covers the start byte, the length bytes and the data that have already been
		// copied into outBuf.
		if (temp[0] != xor8(outBuf, 0, 5 + dataLen)) {
			return -2;
		}
		System.arraycopy(temp, 0, outBuf, 5 + dataLen, 1);

        temp = new byte[1];
        System.arraycopy(inBuf, 5 + dataLen + 1, temp, 0, 1);
		if (!Arrays.equals(temp, new byte[]{3})) {
			return -3;
		}
		System.arraycopy(temp, 0, outBuf, 5 + dataLen + 1, 1);
		return 7 + dataLen;
	}
	
	/**
	 * Every call creates two new threads, and both run until Close clears their flags.
	 */
	private void StartReceptionThread() {
        readThread = new ReadThread();
        readThread.start();
		new ReadCacheThread().start();
	}

    /**
     * Reads a 2-byte big-endian chunk length and then that many bytes; a header of 00 0A, for
     * example, reads 10 bytes. FF FF means nothing is available and leads to a 500 ms pause, and
     * 00 00 triggers Close.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            byte[] temp;
            int len;
            while (isRead) {
                temp = new byte[2];
                // After a failed read the loop sleeps and starts again with a new header.
                if (usbAoa.Read(temp, 0, 2) < 0) {
                    SystemClock.sleep(500);
                    continue;
                }
                if (((temp[0] & 0xFF) == 0xFF) && ((temp[1] & 0xFF) == 0xFF)) {
                    SystemClock.sleep(500);
                    continue;
                }
                if (((temp[0] & 0xFF) == 0) && ((temp[1] & 0xFF) == 0)) {
                    // Closed on the handler's thread, so the serial port is not torn down while a
                    // request still uses it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Close();
                        }
                    });
                    continue;
                }
                len = ((temp[0] & 0xFF) << 8) | ((temp[1] & 0xFF));
                Log.i("SmartCardReader", "ReadThread ---> len = " + len);
                temp = new byte[len];
                if (usbAoa.Read(temp, 0, len) < 0) {
                    SystemClock.sleep(500);
                    continue;
                }
                Log.i("SmartCardReader", "ReadThread ---> data = " + HexDump.dumpHexString(temp));
                WriteCacheData(temp);
            }
            // Bytes left in the cache are discarded when the loop stops.
            ClearCacheData();
        }
    }

    /**
     * This and the other two synchronized cache methods keep the two threads from touching
     * byteBufCache at the same time.
     */
    private synchronized void WriteCacheData(byte[] data) {
        byteBufCache.writeBytes(data);
    }
	
	/**
	 * Polls the cache without sleeping. Each drain is added to the start of a frame kept from the
	 * last one, and parsed frame by frame from its first byte.
	 */
	private class ReadCacheThread extends Thread {
		@Override
		public void run() {
			super.run();
			byte[] rest = new byte[0];
			while (isReadCache) {
				byte[] temp = ReadCacheData();
				if (temp == null) {
					continue;
				}
				// Adds the new bytes after the leftover partial frame, so a frame that spans two
				// drains can still be parsed.
				byte[] all = Arrays.copyOf(rest, rest.length + temp.length);
				System.arraycopy(temp, 0, all, rest.length, temp.length);
				temp = all;
				int len;
				// For example, 25 bytes holding a 10-byte frame followed by 15 bytes of a frame
				// that declares 10 data bytes: the first frame is posted, and the second returns 0
				// because it needs 17 bytes, so it is kept.
				do {
					byte[] outBuf = new byte[1024];
					len = ProtocolAnalysis(temp, outBuf);
					if (len > 0) {
						android.os.Message msg = handler.obtainMessage();
						// The message carries its own copy of exactly len bytes, because outBuf is
						// created again on each pass.
						msg.obj = new byte[len];
						System.arraycopy(outBuf, 0, msg.obj, 0, len);
						handler.sendMessage(msg);
						temp = Arrays.copyOfRange(temp, len, temp.length);
					}
				} while (len > 0 && temp.length > 0);
				// A frame not all there yet waits for the next drain; a bad one is dropped.
				rest = len == 0 ? temp : new byte[0];
			}
			ClearCacheData();
		}
	}
	
	/**
	 * Takes everything that is readable at once, and returns null when the cache is empty or the
	 * read fails.
	 */
	private synchronized byte[] ReadCacheData() {
        byte[] buf = null;
        int readSize = byteBufCache.readableBytes();
		if (readSize > 0) {
            buf = new byte[readSize];
            if (byteBufCache.readBytes(buf) < 0) {
                buf = null;
            }
		}
		return buf;
	}
	
	private synchronized void ClearCacheData() {
        byteBufCache.clear();
	}
	
	/**
	 * Returns -1 if the accessory fails to open, -2 if no native handle is created and -3 if the
	 * serial port fails to open. On -2 or -3 the accessory stays open and both flags stay true.
	 */
	public int Open(Context context) {
		if (usbAoa.Open(context) < 0) {
			return -1;
		}
		isRead = true;
		isReadCache = true;
		
		comPtr = ComAdapter.nativeCreate();
		if (comPtr <= 0) {
			return -2;
		}
		if (ComAdapter.Open(comPtr, "/dev/ttyUSB0", 115200) != 0) {
			return -3;
		}
		return 0;
	}
	
	/**
	 * Does nothing and returns -1 unless usbAoa reports its port state as 1. Setting comPtr to 0
	 * makes later requests answer with error frames.
	 */
	public int Close() {
        Log.i("SmartCardReader", "usbAoa.getIsOpenPort() = " + usbAoa.getIsOpenPort());
		if (usbAoa.getIsOpenPort() != 1) {
			return -1;
		}
		isRead = false;
		isReadCache = false;
		usbAoa.Close();
		if (comPtr != 0) {
			ComAdapter.Clear(comPtr);
			ComAdapter.Close(comPtr);
			ComAdapter.nativeDestroy(comPtr);
			comPtr = 0;
		}
		return 0;
	}
	
	/**
	 * Returns the result of usbAoa.Write, and the handler treats any non-zero value as a failure.
	 */
	private int Send(byte[] writeBuf) {
		return usbAoa.Write(writeBuf);
	}
	
	
	/**
	 * Reads one frame from the serial port field by field, using the same layout as
	 * ProtocolAnalysis. It returns null on any failed read, a wrong start or end byte, a length
	 * above 4089, or a checksum mismatch, and bytes already read are consumed either way.
	 */
	private byte[] ProtocolAnalysisCom() {
		byte[] outRecvComBuf = null;
		byte[] recevComAllByteBuffer = new byte[4096];
		byte[] temp = new byte[1];
		int ret;
		ret = ComAdapter.Read(comPtr, temp, 1, 7);
		if (ret != 0) {
			return null;
		}
		if (!Arrays.equals(temp, new byte[]{2})) {
			return null;
		}
		System.arraycopy(temp, 0, recevComAllByteBuffer, 0, temp.length);
		
		temp = new byte[4];
		ret = ComAdapter.Read(comPtr, temp, 4, 7);
		if (ret != 0) {
			return null;
		}
		int dataLen = ((temp[0] & 0xFF) << 24) | ((temp[1] & 0xFF) << 16) | ((temp[2] & 0xFF) << 8) | ((temp[3] & 0xFF));
		if (dataLen < 0 || dataLen > recevComAllByteBuffer.length - 7) {
			return null;
		}
		System.arraycopy(temp, 0, recevComAllByteBuffer, 1, temp.length);
		
		temp = new byte[dataLen];
		ret = ComAdapter.Read(comPtr, temp, temp.length, 7);
		if (ret != 0) {
			return null;
		}
		System.arraycopy(temp, 0, recevComAllByteBuffer, 5, temp.length);

		temp = new byte[1];
		ret = ComAdapter.Read(comPtr, temp, 1, 7);
		if (ret != 0) {
			return null;
		}

		if (temp[0] != xor8(recevComAllByteBuffer, 0, 5 + dataLen)) {
			return null;
		}
		System.arraycopy(temp, 0, recevComAllByteBuffer, 5 + dataLen, 1);

        temp = new byte[1];
		ret = ComAdapter.Read(comPtr, temp, 1, 7);
		if (ret != 0) {
			return null;
		}
		if (!Arrays.equals(temp, new byte[]{3})) {
			return null;
		}
		System.arraycopy(temp, 0, recevComAllByteBuffer, 5 + dataLen + 1, 1);
		// The result is trimmed to exactly 7 + dataLen bytes from the 4096-byte working buffer.
		outRecvComBuf = new byte[7 + dataLen];
		System.arraycopy(recevComAllByteBuffer, 0, outRecvComBuf, 0, 7 + dataLen);
		return outRecvComBuf;
	}

}
