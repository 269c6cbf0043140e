/*
 * Sends an update file from storage to a card reader over a serial port on a background thread,
 * using BasicOper for the open, handshake and transfer calls. StartUpgrade stores the file path,
 * port and baud rate in fields. Type 1 then runs the firmware path: an access handshake,
 * dc_DfuBegin, and packet lengths chosen by each device reply. Type 2 runs the filetype path, with
 * dc_WordStockBegin and a fixed packet length. Each worker reports progress and outcome as
 * numbered messages to mHandler, which turns them into listener calls on the thread that built
 * this object. Device replies are '|'-separated strings whose first field is "0000" on success.
 */
package com.alrilor.NDKMethod;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alrilor.driver.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FirmwareUpgrade {
    private String TAG = "固件升级---------------->";

    private String pathName;
    private String serialPath;
    private int baudRate;
    // 0:串口  1:USB
    private int mUpdateType = 0;

    // filetype  0-模块程序固件(升级模块MCU程序固件)
    // filetype  1-读卡器国家标准(升级读卡器国家标准)
    // filetype  2-福建省内社保(升级福建内陆社保)
    // filetype  3-商户号文件(升级商户号文件)
    // filetype  4-授权文件(升级字库授权文件)
    // filetype  5-字库文件(升级字库文件,用于福建以外地区不支持社保的字库型号(如:天地通)
    // filetype  6-明华字库(读卡器是明华字库型号使用)
    private int filetype = 2;

    /**
     * Called from mHandler without a null check, so the constructor must receive a non-null
     * listener before any message arrives.
     */
    private FirmwareUpgradeResultInterface firmwareUpgradeResultInterface;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, so
     * listener callbacks run there in the order the worker sent them, and creating the object on a
     * thread without a Looper throws.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 5 carries the file length in obj, codes 6 and 7 carry values in arg1 and arg2.
            // The other listed codes go straight to updataResult, and unlisted codes are ignored.
            switch (msg.what){
                case 0:
                    firmwareUpgradeResultInterface.updataResult(0);
                    break;

                case 1:
                    firmwareUpgradeResultInterface.updataResult(1);
                    break;

                case 2:
                    firmwareUpgradeResultInterface.updataResult(2);
                    break;
                case 3:
                    firmwareUpgradeResultInterface.updataResult(3);
                    break;
                case 4:
                    firmwareUpgradeResultInterface.updataResult(4);
                    break;
                case 5:
                    // msg.obj holds a Long because the workers autobox UpdateFile.length() into
                    // it, so this unboxing cast matches.
                    long len = (Long) msg.obj;

                    firmwareUpgradeResultInterface.fileSize(len);
                    break;
                case 6:
                    // arg1 is the packet number counted from 1, and arg2 is packageLen, the length
                    // from the begin reply, in both workers.
                    int packageLen = msg.arg1;
                    int updateLen = msg.arg2;
                    firmwareUpgradeResultInterface.updataProcess(packageLen, updateLen);
                    break;
                case 7:
                    // arg1 is the number of the packet whose device reply was not "0000".
                    int num = msg.arg1;
                    firmwareUpgradeResultInterface.errorPackageNum(num);
                    break;
                case 8:
                    firmwareUpgradeResultInterface.updataResult(8);
                    break;
                case 9:
                    firmwareUpgradeResultInterface.updataResult(9);
                    break;
                case 10:
                    firmwareUpgradeResultInterface.updataResult(10);
                    break;
                case 11:
                    firmwareUpgradeResultInterface.updataResult(11);
                    break;
                case 12:
                    firmwareUpgradeResultInterface.updataResult(12);
                    break;
                case 13:
                    firmwareUpgradeResultInterface.updataResult(13);
                    break;
                case 14:
                    firmwareUpgradeResultInterface.updataResult(14);
                    break;
            }
        }
    };
    /**
     * Latest reply from BasicOper, written only by the worker threads; begin and process replies
     * carry a length as their second field.
     */
    String ret;

    public FirmwareUpgrade(FirmwareUpgradeResultInterface firmwareUpgradeResultInterface) {
        this.firmwareUpgradeResultInterface = firmwareUpgradeResultInterface;
    }

    public void StartUpgrade(String pathName) {
        // Uses /dev/ttyHSL1 at 115200 baud and the type 1 firmware path through the three-argument
        // overload.
        StartUpgrade(pathName, "/dev/ttyHSL1", 115200);
    }
    /**
     * Sends the file of the given filetype (see the filetype field) on the type 2 path.
     */
    public void StartUpgrade(int filetype,String pathName) {
        // Stored on the instance before the worker starts, so it also applies to later type 2
        // calls that don't set it; only the type 2 worker sends it, while type 1 always passes 0.
        this.filetype = filetype;
        StartUpgrade(2,pathName, "/dev/ttyHSL1", 115200);
    }

    public void StartUpgrade(String pathName,String serialPath,int baudRate) {
            StartUpgrade(1, pathName, serialPath, baudRate);
    }

    /**
     * Stores path, port and baud in fields that the worker reads through FirmwareUpgrade.this; a
     * type other than 1 or 2 stores them and starts no thread.
     */
    public void StartUpgrade(int type,String pathName,String serialPath,int baudRate){
        this.pathName = pathName;
        this.serialPath = serialPath;
        this.baudRate = baudRate;
        if(type == 1){
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        int openRet = -1;
                        if (mUpdateType == 0) {
                            openRet = BasicOper.dc_open("COM", null, FirmwareUpgrade.this.serialPath, FirmwareUpgrade.this.baudRate);
                        } else if (mUpdateType == 1) {
                        }

                        // A dc_open result of zero or more counts as success and reports 2 then 0;
                        // a negative result reports 10 and ends the worker.
                        if (openRet >= 0) {
                            mHandler.sendEmptyMessage(2);
                            mHandler.sendEmptyMessage(0);
                        } else {
                            mHandler.sendEmptyMessage(10);
                            Log.d(TAG, "dc_open  ret = " + openRet);
                            return;
                        }

                        // Calls dc_DfuAccess three times with no early exit; only the third reply
                        // is judged, and code 9 ends the worker when that reply does not start
                        // with "0000".
                        int timeCount = 0;
                        while (timeCount < 3) {
                            timeCount++;
                            ret = BasicOper.dc_DfuAccess();
                            Log.d(TAG, "dc_DfuAccess " + timeCount + "ret = " + ret);
                            if (!ret.startsWith("0000") && timeCount == 3) {
                                Log.d(TAG, "通知设备进入升级状态失败");
                                mHandler.sendEmptyMessage(9);
                                return;
                            }
                        }

                        // Code 13 follows the handshake; on the serial branch the worker then
                        // sleeps 2000 ms, while the USB branch exits the device, reports 1 and
                        // sleeps 5000 ms.
                        mHandler.sendEmptyMessage(13);
                        if (mUpdateType == 0) {
                            Thread.sleep(2000);
                        } else if (mUpdateType == 1) {
                            BasicOper.dc_exit();
                            mHandler.sendEmptyMessage(1);
                            Thread.sleep(1000 * 5);
                        }

                        // Code 2 is sent again; then storage must be mounted (else code 3) and the
                        // file must exist (else code 4) before the stream opens.
                        mHandler.sendEmptyMessage(2);
                        // 文件系统挂载状态
                        if (!Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            mHandler.sendEmptyMessage(3);
                            return;
                        }
                        File UpdateFile = new File(FirmwareUpgrade.this.pathName);
                        if (!UpdateFile.exists()) {
                            mHandler.sendEmptyMessage(4);
                            return;
                        }

                        Log.d(TAG, "UpdateFile name = " + UpdateFile.getName()
                                + " , mUpdateFile len = " + UpdateFile.length());

                        // If opening still fails, the FileNotFoundException is only printed below,
                        // and the listener gets no final code.
                        FileInputStream inputStream = new FileInputStream(UpdateFile);

                        // Code 5 passes the file length before the transfer begins, and the
                        // handler reads it as a Long.
                        Message msg2 = Message.obtain();
                        msg2.what = 5;
                        msg2.obj = UpdateFile.length();
                        mHandler.sendMessage(msg2);

                        // 模块升级初始化，0:模块程序固件(升级模块MCU程序固件)
                        ret = BasicOper.dc_DfuBegin(0, UpdateFile.length());
                        Log.w(TAG, "dc_DfuBegin 1 ret = " + ret);

                        // The first field is the status and the second is the first packet length;
                        // begin is tried up to three times, and after the third failure the stream
                        // closes and code 12 ends the worker.
                        String[] strArr = ret.split("\\|", -1);
                        if (!strArr[0].equals("0000")) {
                            ret = BasicOper.dc_DfuBegin(0, UpdateFile.length());
                            Log.w(TAG, "dc_DfuBegin 2 ret = " + ret);
                            strArr = ret.split("\\|", -1);
                            if (!strArr[0].equals("0000")) {
                                ret = BasicOper.dc_DfuBegin(0, UpdateFile.length());
                                Log.w(TAG, "dc_DfuBegin 3 ret = " + ret);
                                strArr = ret.split("\\|", -1);
                                if (!strArr[0].equals("0000")) {
                                    Log.w(TAG, "开启下载 dc_DfuBegin 失败");
                                    inputStream.close();
                                    mHandler.sendEmptyMessage(12);
                                    return;
                                }
                            }
                        }
                        // If a success reply lacks a numeric second field, parseInt or the array
                        // access throws an unchecked exception that no catch block handles, ending
                        // the thread without a final code.
                        int packageLen = Integer.parseInt(strArr[1]);
                        Log.w(TAG, "读卡器请求第一包数据长度= " + packageLen);

                        // 读卡器每次应答中请求的下一包长度
                        int requestLen = packageLen;
                        byte[] bufferTmp;
                        int i = 1;
                        // Each pass reads exactly requestLen bytes and sends them, and the reply's
                        // second field sets the next length; zero or less ends the loop. For a
                        // 1000-byte file with begin reply "0000|512", process replies "0000|488"
                        // and then "0000|0" give passes of 512 and 488 bytes and leave i at 3.
                        do {
                            Log.w(TAG, "读卡器请求第" + i + "包数据长度= " + packageLen);

                            Message msg3 = Message.obtain();
                            msg3.what = 6;
                            msg3.arg1 = i;
                            msg3.arg2 = packageLen;
                            mHandler.sendMessage(msg3);

                            bufferTmp = new byte[requestLen];
                            // A short read, including end of file, only logs and breaks, and code
                            // 11 still follows after the loop.
                            if (inputStream.read(bufferTmp) != requestLen) {
                                LogUtil.e(TAG, "缓存数据和要求不一致！ " + packageLen);
                                break;
                            }
                            ret = BasicOper.dc_DfuPocess(0, bufferTmp);
                            String[] ret_strArr = ret.split("\\|", -1);
                            if (ret_strArr[0].equals("0000")) {
                                requestLen = Integer.parseInt(ret_strArr[1]);
                                i++;
                            } else {
                                // A status other than "0000" reports code 7 with the packet number
                                // and breaks, after which code 11 is still sent.
                                Log.e(TAG, "第" + i + "包传输发生错误！" + packageLen);
                                Message msg4 = Message.obtain();
                                msg4.what = 7;
                                msg4.arg1 = i;

                                mHandler.sendMessage(msg4);
                                break;
                            }
                        } while (requestLen > 0);
                        // Reached after any break or when the device asks for zero bytes, so code
                        // 11 alone does not tell a completed transfer from a stopped one.
                        inputStream.close();

                        mHandler.sendEmptyMessage(11);
                    } catch (FileNotFoundException e1) {
                        // The three caught exceptions are only printed, so the listener receives
                        // no further code.
                        e1.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }else if(type == 2){
            // Unlike type 1, there is no access handshake or pause, a successful open reports only
            // 2, and the transfer uses dc_WordStockBegin and dc_WordStockPocess.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        int openRet = -1;
                        if (mUpdateType == 0) {
                            openRet = BasicOper.dc_open("COM",null,FirmwareUpgrade.this.serialPath,FirmwareUpgrade.this.baudRate);
                        } else if (mUpdateType == 1) {
                        }

                        if (openRet < 0) {
                            mHandler.sendEmptyMessage(10);
                            Log.d(TAG, "dc_open  ret = " + openRet);
                            return;
                        }

                        mHandler.sendEmptyMessage(2);
                        if (!Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            mHandler.sendEmptyMessage(3);
                            return;
                        }
                        File UpdateFile = new File(FirmwareUpgrade.this.pathName);
                        if (!UpdateFile.exists()) {
                            mHandler.sendEmptyMessage(4);
                            return;
                        }

                        Log.d(TAG, "UpdateFile name = " + UpdateFile.getName()
                                + " , mUpdateFile len = " + UpdateFile.length());

                        FileInputStream inputStream = new FileInputStream(UpdateFile);

                        Message msg2 = Message.obtain();
                        msg2.what = 5;
                        msg2.obj = UpdateFile.length();
                        mHandler.sendMessage(msg2);

                        // 按 filetype 开启文件下载
                        ret = BasicOper.dc_WordStockBegin(filetype, UpdateFile.length());
                        Log.w(TAG, "dc_DfuBegin 1 ret = " + ret);

                        // Same three-try begin as type 1, ending with code 12 after the third
                        // status other than "0000".
                        String[] strArr = ret.split("\\|", -1);
                        if (!strArr[0].equals("0000")) {
                            ret = BasicOper.dc_WordStockBegin(filetype, UpdateFile.length());
                            Log.w(TAG, "dc_DfuBegin 2 ret = " + ret);
                            strArr = ret.split("\\|", -1);
                            if (!strArr[0].equals("0000")) {
                                ret = BasicOper.dc_WordStockBegin(filetype, UpdateFile.length());
                                Log.w(TAG, "dc_DfuBegin 3 ret = " + ret);
                                strArr = ret.split("\\|", -1);
                                if (!strArr[0].equals("0000")) {
                                    Log.w(TAG, "开启下载 dc_DfuBegin 失败");
                                    inputStream.close();
                                    mHandler.sendEmptyMessage(12);
                                    return;
                                }
                            }
                        }
                        // Here the begin reply's length fixes every packet's size, and process
                        // replies are checked only for their status.
                        int packageLen = Integer.parseInt(strArr[1]);
                        Log.w(TAG, "读卡器请求第一包数据长度= " + packageLen);

                        byte[] bufferTmp;
                        int j = 1;//计算当前发送的包是第几次（从第一次开始）
                        // The packet total is the file length divided by packageLen, rounded up:
                        // 1000 bytes at 512 gives 1 + 1 = 2, and 1024 gives exactly 2. A zero
                        // packageLen throws ArithmeticException, which is not caught.
                        long len = UpdateFile.length()/packageLen + (UpdateFile.length()%packageLen==0?0:1);//总包数
                        do {
                            Log.w(TAG, "读卡器请求第" + j + "包数据长度= " + packageLen);

                            Message msg3 = Message.obtain();
                            msg3.what = 6;
                            msg3.arg1 = j;
                            msg3.arg2 = packageLen;
                            mHandler.sendMessage(msg3);
                            // 本包之前尚未发送的剩余长度
                            long bufferLen = UpdateFile.length()-(packageLen*(j - 1));
                            if(bufferLen >= packageLen){
                                bufferTmp = new byte[packageLen];
                            }else{
                                bufferTmp = new byte[(int) bufferLen];
                            }
                            // A short read only logs and breaks, and code 11 still follows.
                            if (inputStream.read(bufferTmp) != bufferTmp.length) {
                                LogUtil.e(TAG, "缓存数据和要求不一致！ " + packageLen);
                                break;
                            }
                            // A file that fits in one packet sends -1 as the packet number;
                            // otherwise packets are numbered from 1, and every call also carries
                            // the full file length.
                            if(len == 1){
                               ret  = BasicOper.dc_WordStockPocess(filetype, -1, UpdateFile.length(), bufferTmp);
                            }else{
                                ret = BasicOper.dc_WordStockPocess(filetype, j, UpdateFile.length(), bufferTmp);
                            }

                            String[] ret_strArr = ret.split("\\|", -1);
                            if (ret_strArr[0].equals("0000")) {
                                j++;
                            } else {
                                Log.e(TAG, "第" + j + "包传输发生错误！" + packageLen);
                                Message msg4 = Message.obtain();
                                msg4.what = 7;
                                msg4.arg1 = j;

                                mHandler.sendMessage(msg4);
                                break;
                            }
                            // Counts down the packets left, so the loop stops once the last
                            // computed packet has gone.
                            len--;
                        } while (len != 0);
                        inputStream.close();
                        mHandler.sendEmptyMessage(11);
                    } catch (FileNotFoundException e1) {
                        // Only FileNotFoundException and IOException are caught, since this worker
                        // never sleeps, and both are only printed.
                        e1.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }


    }
}
