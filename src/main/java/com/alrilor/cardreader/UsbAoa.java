/*
 * Connects to a USB accessory through Android's accessory API and gives byte read and write access
 * to it. Open polls for an attached accessory on a background thread, then hands the first one
 * found to a Handler. The Handler registers a broadcast receiver and either opens the descriptor
 * at once or asks the user for permission, and the permission reply arrives at the receiver, which
 * opens it or reports Error. isOpenPort tracks the state (0 closed, 1 open, 2 searching), and
 * Close stops a search, closes the streams and the descriptor and unregisters the receiver. Read
 * and Write return negative codes instead of throwing.
 */
package com.alrilor.cardreader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 实现UsbAoa数据传输通道打开、关闭、读、写操作
 */
public class UsbAoa {

    //用户USB连接授权弹框回调接口
    private AuthOnClickListener authOnClickListener;
    //UsbManager用于访问USB端口并发现硬件实例连接的USB配件
    private UsbManager usbManager;
    //ParcelFileDescriptor用以操作文件描述符（fd），fd是程序打开或者创建文件返回的一个非负整数
    private ParcelFileDescriptor parcelFileDescriptor;
    //用以读取已连接的USB设备返回的数据
    private FileInputStream fileInputStream;
    //用以向已连接的USB设备发送数据
    private FileOutputStream fileOutputStream;
    //用以添加访问USB设备的动作
    private static final String ACTION_USB_PERMISSION = "com.alrilor.ccline.action.USB_PERMISSION";
    //以获取上下文对象
    private Context context;
    //标记是否进入查找已连接USB设备的循环
    private boolean isGetUsbAccessories;
    //用以保存USB设备信息
    private UsbAccessory usbAccessory;
    //USB广播接收器，用以监听设备插拔信息
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver only reports unplugging or loss of power; the streams stay open until
            // Close is called.
            if (Intent.ACTION_POWER_DISCONNECTED.equals(action) || UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                Log.i("UsbAoa", action);
                authOnClickListener.PullOutUsbAccessory();
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                // The streams open only once the user granted access. Otherwise the listener
                // hears Error.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    OpenPort();
                } else {
                    authOnClickListener.Error();
                }
            }
        }
    };
    /**
     * handleMessage()中处理循环搜索USB设备后的结果
     * 搜索到设备：显示对话框，提示用户授权USB设备连接，获取fd
     * 未搜索到设备：调用授权回调接口Error()，提示搜索USB设备超时。
     */
    private Handler handler = new Handler() {
        // Handler() binds to the looper of the thread that constructs this object, so this runs
        // there rather than on the search thread.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            usbAccessory = (UsbAccessory) msg.obj;
            // A null accessory means the search timed out or was stopped by Close.
            if (usbAccessory == null) {
                authOnClickListener.Error();
            } else {
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
                filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                // Registered only when an accessory was found, which is why Close unregisters only
                // while usbAccessory is set.
                context.registerReceiver(mUsbReceiver, filter);
                // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the reply, and
                // setPackage keeps the broadcast inside this app.
                PendingIntent mPermissionIntent = PendingIntent
                        .getBroadcast(context, 0, new Intent(
                                ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                if (!usbManager.hasPermission(usbAccessory)) {
                    usbManager.requestPermission(usbAccessory, mPermissionIntent);
                } else {
                    // Already permitted, so the port opens now on this thread with no broadcast.
                    OpenPort();
                }
            }
        }

    };

    /**
     * Opens the streams and sets state 1 (open), or tells the listener Error when they do not open.
     */
    private void OpenPort() {
        if (OpenFileStream() == 0) {
            isOpenPort = 1;
            //用户授权完成，确认连接USB设备
            authOnClickListener.OpenUsbAccessory();
        } else {
            authOnClickListener.Error();
        }
    }

    /**
     * 获取fd 等待获取fd线程结束，Write()和Read()可以向USB设备发送和接收数据了
     */
    private int OpenFileStream() {
        // Returns -1 without a UsbManager, -2 without an accessory, -3 when openAccessory gives no
        // descriptor, and 0 once both streams exist.
        int iRet = -1;
        if (usbManager == null) {
            return -1;
        } else if (usbAccessory == null) {
            return -2;
        } else {
            parcelFileDescriptor = usbManager.openAccessory(usbAccessory);
            if (parcelFileDescriptor == null) {
                return -3;
            }
            FileDescriptor fileDescriptor = parcelFileDescriptor
                    .getFileDescriptor();
            // Both streams share the one descriptor, which stays owned by parcelFileDescriptor and
            // is closed in Close after them.
            fileInputStream = new FileInputStream(fileDescriptor);
            fileOutputStream = new FileOutputStream(fileDescriptor);
            iRet = 0;
        }
        return iRet;
    }

    /**
     * 关闭端口，并清除fd缓冲
     */
    public int Close() {
        int iRet = 0;
        // Stops a running search at its next pass, which then posts a null accessory, so the
        // listener hears Error.
        isGetUsbAccessories = false;
        isOpenPort = 0;
        try {
            if (fileOutputStream != null) {
                Log.i("UsbAoa", "fileOutputStream.close() ---> IN");
                fileOutputStream.close();
                Log.i("UsbAoa", "fileOutputStream.close() ---> OUT");
            }
            if (fileInputStream != null) {
                Log.i("UsbAoa", "fileInputStream.close() ---> IN");
                fileInputStream.close();
                Log.i("UsbAoa", "fileInputStream.close() ---> OUT");
            }
            if (parcelFileDescriptor != null) {
                Log.i("UsbAoa", "parcelFileDescriptor.close() ---> IN");
                parcelFileDescriptor.close();
                Log.i("UsbAoa", "parcelFileDescriptor.close() ---> OUT");
            }
            // Unregistering a receiver that is not registered throws, so clearing usbAccessory
            // below keeps a second Close from trying again.
            if (context != null && usbAccessory != null) {
                context.unregisterReceiver(mUsbReceiver);
            }
            usbAccessory = null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("UsbAoa", "Close e = " + e.toString());
            iRet = -1;
            // An IOException skips the remaining closes, yet the receiver is still released and
            // the method returns -1.
            if (context != null && usbAccessory != null) {
                context.unregisterReceiver(mUsbReceiver);
            }
            usbAccessory = null;
        }
        return iRet;
    }

    /**
     * Written by the search thread as well as by Open, OpenPort and Close.
     */
    private int isOpenPort = 0;

    /**
     * 获取并返回USB连接状态
     */
    public int getIsOpenPort() {
        Log.i("UsbAoa", "isOpenPort = " + isOpenPort);
        return isOpenPort;
    }

    /**
     * 启动授权、连接设备线程，打开设备连接
     *
     * @param context 当前Activity
     */
    public int Open(Context context) {
        Log.i("UsbAoa", "Open ---> isOpenPort = " + isOpenPort);
        // Returns -2 when already open and -3 while a search runs, so a second Open does not start
        // another search. -1 means no UsbManager, and 0 means a search started.
        if (isOpenPort == 1) {
            return -2;
        } else if (isOpenPort == 2) {
            return -3;
        }
        isGetUsbAccessories = true;
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return -1;
        } else {
            new Thread() {

                public void run() {
                    super.run();
                    UsbAccessory[] usbAccessories = null;
                    // Time is the time since boot in milliseconds, sleep included.
                    long startTime = SystemClock.elapsedRealtime();
                    isOpenPort = 2;
                    do {
                        usbAccessories = usbManager.getAccessoryList();
                        if (usbAccessories == null) {
                            // Polls every 500 ms, so with the 300000 ms limit below about 600
                            // polls run before giving up.
                            SystemClock.sleep(500);
                            Log.i("UsbAoa", "usbAccessories == null");
                        }
                        long afterTimeMillis = SystemClock
                                .elapsedRealtime();
                        long time = afterTimeMillis - startTime;
                        if (usbAccessories != null) {
                            break;
                        }
                        // Close clears this flag to end the search early.
                        if (!isGetUsbAccessories) {
                            break;
                        }

                        if (time > 1000 * 60 * 5) {
                            break;
                        }
                    } while (true);

                    // The search is over whether or not something was found; OpenPort later sets 1
                    // on success.
                    isOpenPort = 0;

                    //将循环搜索到的设备放入Hander
                    Message msg = handler.obtainMessage();
                    if (usbAccessories != null) {
                        // Only the first accessory in the list is used.
                        msg.obj = usbAccessories[0];
                    } else {
                        msg.obj = null;
                    }
                    handler.sendMessage(msg);
                }
            }.start();
            return 0;
        }
    }

    /**
     * Read matches an exception's full toString text against these two strings to tell a closed or
     * disconnected channel from other errors.
     */
    private static final String ServerNoExistence = "java.io.IOException: read failed: EIO (I/O error)";
    private static final String StreamClosed = "java.io.IOException: Stream Closed";

    /**
     * 读返回数据
     *
     * @param readBuffer 接收返回数据的缓冲区
     */
    public int Read(byte[] readBuffer) {
        // Blocks until data arrives. Returns the byte count, -1 when no stream is open or at end
        // of stream, -2 for the two known messages and -3 for any other I/O error.
        int nCount = 0;
        if (fileInputStream == null) {
            nCount = -1;
        } else {
            try {
                Log.i("UsbAoa", "Read ---> IN");
                nCount = fileInputStream.read(readBuffer);
                Log.i("UsbAoa", "Read ---> result = " + nCount);
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("UsbAoa", "Read ---> e = " + e.toString());
                if (e.toString().equals(ServerNoExistence) || e.toString().equals(StreamClosed)) {
                    //服务未开启、设备断开
                    nCount = -2;
                } else {
                    //其他异常
                    nCount = -3;
                }
            }
        }
        return nCount;
    }

    /**
     * 读返回数据
     *
     * @param readBuffer 接收返回数据的缓冲区
     */
    public int Read(byte[] readBuffer, int readOffset, int readLength) {
        // Same as Read(byte[]) but fills at most readLength bytes from readOffset, and every I/O
        // error gives -2.
        int nCount = 0;
        if (fileInputStream == null) {
            nCount = -1;
        } else {
            try {
                Log.i("UsbAoa", "Read ---> IN");
                nCount = fileInputStream.read(readBuffer, readOffset, readLength);
                Log.i("UsbAoa", "Read ---> result = " + nCount);
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("UsbAoa", "Read ---> e = " + e.toString());
                nCount = -2;
            }
        }
        return nCount;
    }

    /**
     * 向USB设备发送数据
     *
     * @param writeBuffer 需要发送的数据缓冲区
     */
    public int Write(byte[] writeBuffer) {
        // Returns -1 before the port opens, -2 when the write fails and 0 once all bytes are
        // written.
        if (fileOutputStream == null) {
            return -1;
        } else {
            try {
                fileOutputStream.write(writeBuffer);
            } catch (IOException e) {
                e.printStackTrace();
                return -2;
            }
            return 0;
        }
    }

    /**
     * 用户授权选择框回调接口
     */
    public void setAuthOnClickListener(AuthOnClickListener authOnClickListener) {
        // Must be set before Open, since the receiver and handler call it without a null check.
        this.authOnClickListener = authOnClickListener;
    }

}
