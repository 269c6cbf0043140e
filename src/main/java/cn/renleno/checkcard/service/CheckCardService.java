/*
 * Runs a background reader that polls a USB card device once a second and broadcasts each state to
 * the callbacks registered by bound clients. Clients send start, stop and setting actions through
 * AidlBinder.request. Start creates one CheckCardThread if none exists; stop interrupts it, and
 * the thread clears mThread itself when its loop ends. The offset, length and number type live in
 * atomic fields: loaded from preferences in onCreate, replaced by requests, and read by the thread
 * on each pass. Results go through readCardStateResponse, which posts to the main thread so
 * broadcasts never overlap.
 */
package cn.renleno.checkcard.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.renleno.checkcard.Constants;
import cn.renleno.common.ipc.BundleKit;
import cn.renleno.common.ipc.IAidlCallback;
import cn.renleno.common.ipc.IAidlCommon;
import cn.renleno.common.ipc.contants.Action;

import com.alrilor.NDKMethod.BasicOper;
import com.alrilor.NDKMethod.EGovernment;
import com.alrilor.entitys.SSCard;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance holds the callback list, the reader thread and the current read settings for all
 * bound clients.
 */
public class CheckCardService extends Service {

    private static final String TAG = CheckCardService.class.getSimpleName();

    /**
     * RemoteCallbackList drops a callback whose client process has died, so stale listeners are
     * not called.
     */
    private RemoteCallbackList<IAidlCallback> mRemoteCallbackList = new RemoteCallbackList<>();
    /**
     * Main-thread handler used to run every broadcast, keeping callback calls off the reader
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is written by binder threads and cleared by the reader thread when it
     * exits.
     */
    private volatile CheckCardThread mThread;

    /**
     * Start from the constants and are overwritten from preferences in onCreate, so saved settings
     * win from the first read.
     */
    private AtomicInteger mAtomicOffset = new AtomicInteger(Constants.DEFAULT_NUM_OFFSET);
    private AtomicInteger mAtomicLength = new AtomicInteger(Constants.DEFAULT_NUM_LENGTH);
    private AtomicInteger mAtomicNumType = new AtomicInteger(Constants.DEFAULT_NUM_TYPE);

    /**
     * Saved settings are loaded here, before any client can bind and start a read.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "CheckCardService onCreate");

        SharedPreferences varSet = getSharedPreferences("varset", Context.MODE_PRIVATE);
        mAtomicOffset.set(varSet.getInt("card_offset", Constants.DEFAULT_NUM_OFFSET));
        mAtomicLength.set(varSet.getInt("card_length", Constants.DEFAULT_NUM_LENGTH));
        mAtomicNumType.set(varSet.getInt("card_type", Constants.DEFAULT_NUM_TYPE));
    }

    /**
     * A new binder is returned for each bind, but every instance works on the same service fields.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new AidlBinder();
    }

    /**
     * Interrupting the reader makes its loop end and its finally block call dc_exit to release the
     * device.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "CheckCardService onDestroy");

        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Routes client actions to the service state; doAction returns an empty Bundle for any action.
     */
    private class AidlBinder extends IAidlCommon.Stub {

        @Override
        public void addListener(IAidlCallback callback) throws RemoteException {
            mRemoteCallbackList.register(callback);
        }

        @Override
        public void removeListener(IAidlCallback callback) throws RemoteException {
            mRemoteCallbackList.unregister(callback);
        }

        /**
         * Start is ignored while a reader exists, so repeated start requests never create a second
         * thread. Stop only signals the thread; mThread stays set until the thread's run finishes.
         */
        @Override
        public synchronized void request(String action, Bundle data) throws RemoteException {
            if (Action.CARD_CHECK_TASK_START.toString().equals(action)) {
                // 开始读卡任务
                if (mThread == null) {
                    mThread = new CheckCardThread();
                    mThread.start();
                }
            } else if (Action.CARD_CHECK_TASK_STOP.toString().equals(action)) {
                // 停止读卡任务
                if (mThread != null) {
                    mThread.interrupt();
                }
            } else if (Action.CARD_CONFIRM_NUM_TYPE.toString().equals(action)) {
                // 确认数据类型 社保号 1  | 卡号 2
                Integer numType = BundleKit.getValue(data, 0);
                // Values other than 1 or 2 are ignored, so the type is always one of those two.
                if (numType != null && (numType == 1 || numType == 2)) {
                    mAtomicNumType.set(numType);
                }
            } else if (Action.CARD_SET_4442_OFFSET.toString().equals(action)) {
                // 设置4442起始位置
                Integer offset = BundleKit.getValue(data, 0);
                // Offset and length take any non-null integer with no range check and pass
                // unchanged into the next 4442 read.
                if (offset != null) {
                    mAtomicOffset.set(offset);
                }
            } else if (Action.CARD_SET_4442_LENGTH.toString().equals(action)) {
                // 设置4442读取长度
                Integer length = BundleKit.getValue(data, 0);
                if (length != null) {
                    mAtomicLength.set(length);
                }
            }
        }

        @Override
        public Bundle doAction(String action, Bundle data) throws RemoteException {
            return new Bundle();
        }
    }

    /**
     * Source-only annotation marking the ints readCardStateResponse accepts; each value maps to
     * one Action there.
     */
    @IntDef({
            ReadCardState.STATE_DEVICE_OPENING,
            ReadCardState.STATE_4442_SUCCESS,
            ReadCardState.STATE_SS_SUCCESS,
            ReadCardState.STATE_CARD_NONE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReadCardState {

        /**
         * 设备打开中...
         */
        int STATE_DEVICE_OPENING = -101;

        /**
         * 4442卡读取成功，卡号为...
         */
        int STATE_4442_SUCCESS = 1;

        /**
         * 社保卡读取成功，卡号为...
         */
        int STATE_SS_SUCCESS = 2;

        /**
         * 读卡中...请插卡
         */
        int STATE_CARD_NONE = -100;
    }

    /**
     * Runs the device open, the poll loop and the release in order on its own thread.
     */
    private class CheckCardThread extends Thread {
        /**
         * Volatile so a stop request from another thread is seen by the loop at its next check.
         */
        private volatile boolean iskeepRun = true;
        /**
         * Limits "no card" broadcasts: true after a read or USB retry, so the next empty poll
         * reports once, then false suppresses repeats each second.
         */
        private boolean isPermitResponseCardNone = true;

        /**
         * The flag is cleared before the thread is interrupted, so an interrupted sleep is caught
         * and the loop test then ends the loop.
         */
        @Override
        public void interrupt() {
            iskeepRun = false;
            super.interrupt();
        }

        @Override
        public void run() {
            try {
                // Clients see "device opening" before usbOpen, which may block while the device
                // opens.
                readCardStateResponse(ReadCardState.STATE_DEVICE_OPENING, null);
                usbOpen();

                // Each pass checks for a card, handles one result, then sleeps one second.
                while (iskeepRun) {
                    String resultCheckCard = BasicOper.dc_CheckCard();
                    // The -1 limit keeps trailing empty fields, e.g. "0000|" gives ["0000", ""],
                    // so index 1 exists whenever the reply has a "|"; a reply without one throws
                    // on index 1, ending the loop through the outer catch and releasing the
                    // device.
                    String[] resultCheckCardArr = resultCheckCard.split("\\|", -1);
                    Log.e(TAG, "dc_卡类型  code = " + resultCheckCardArr[0] + " 卡类型 msg = " + resultCheckCardArr[1]);

                    // Only "0000" leads to a card read; the second field then chooses the card
                    // kind.
                    if ("0000".equals(resultCheckCardArr[0])) {

                        // —— 4442卡 ——

                        if ("0008".equals(resultCheckCardArr[1])) {
                            Log.e(TAG, "dc_Check_4442 success");
                            // Settings are read at this point, so a save sent while reading
                            // applies from the next 4442 card read.
                            String result = BasicOper.dc_read_4442_hex(mAtomicOffset.get(), mAtomicLength.get());
                            String[] resultArr = result.split("\\|", -1);
                            if (resultArr[0].equals("0000")) {
                                Log.e(TAG, "dc_read_4442_hexxxxx success " + resultArr[1] + ", " + hexStr2Str(resultArr[1]));
                                // The hex text is converted to characters before sending, e.g.
                                // "3132" is sent as "12".
                                readCardStateResponse(ReadCardState.STATE_4442_SUCCESS, BundleKit.setValue(hexStr2Str(resultArr[1])));
                            } else {
                                Log.e(TAG, "dc_read_4442_hexxxxx error " + "code = " + resultArr[0] + " error msg = " + resultArr[1]);
                            }

                            isPermitResponseCardNone = true;
                        } else if ("001E".equals(resultCheckCardArr[1])) {

                            // —— 社保卡 ——

                            boolean bCardPowerOn = false;
                            // Power-on and power-off both use slot 1; power-off is only called
                            // after a successful power-on.
                            String result = EGovernment.EgAPP_SI_CardPowerOn(1);
                            String[] resultArr = result.split("\\|", -1);
                            if (resultArr[0].equals("0000")) {
                                bCardPowerOn = true;
                                Log.e(TAG, "EgAPP_SI_CardPowerOn success");
                            } else {
                                Log.e(TAG, "EgAPP_SI_CardPowerOn error " + "code = " + resultArr[0] + " error msg = " + resultArr[1]);
                            }

                            if (bCardPowerOn) {
                                SSCard ssCard = EGovernment.EgAPP_SI_ReadSSCardInfo();
                                if (ssCard != null) {
                                    Log.e(TAG, "EgAPP_SI_ReadSSCardInfo " + ssCard.getCardNum());

                                    // Type 1 sends the social-security number, any other value the
                                    // card number, under the same "cardNum" key.
                                    int numType = mAtomicNumType.get();
                                    String cardNum;
                                    if (numType == 1) {
                                        cardNum = ssCard.getSSNum();
                                    } else {
                                        cardNum = ssCard.getCardNum();
                                    }

                                    String name = ssCard.getName();
                                    String sex = ssCard.getSex();
                                    // The "age" entry carries the birthday string from the card,
                                    // and "balance" is always "-1".
                                    String age = ssCard.getBirthday();
                                    String balance = "-1";

                                    // 将信息回调出去
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("numType", numType);
                                    bundle.putString("cardNum", cardNum);
                                    bundle.putString("name", name);
                                    bundle.putString("sex", sex);
                                    bundle.putString("age", age);
                                    bundle.putString("balance", balance);

                                    readCardStateResponse(ReadCardState.STATE_SS_SUCCESS, bundle);
                                } else {
                                    Log.e(TAG, "EgAPP_SI_ReadSSCardInfo 读取社保卡信息失败");
                                }
                            }

                            if (bCardPowerOn) {
                                EGovernment.EgAPP_SI_CardPowerOff(1);
                            }

                            isPermitResponseCardNone = true;
                        } else {
                            // An unrecognised card kind reports "no card" on every pass, whatever
                            // the flag holds.
                            readCardStateResponse(ReadCardState.STATE_CARD_NONE, null);
                            isPermitResponseCardNone = false;
                        }
                    } else if ("1001".equals(resultCheckCardArr[0])) {
                        // USB尚未打开成功, 重新打开
                        usbOpen();

                        Log.e(TAG, "USB打开重试");
                        // Resetting the flag lets the first empty poll after the retry report "no
                        // card" again.
                        isPermitResponseCardNone = true;
                        readCardStateResponse(ReadCardState.STATE_DEVICE_OPENING, null);
                    } else {
                        // Any other result code counts as no card, reported once until a read or
                        // USB retry re-arms the flag.
                        if (isPermitResponseCardNone) {
                            readCardStateResponse(ReadCardState.STATE_CARD_NONE, null);
                            isPermitResponseCardNone = false;
                        }
                    }

                    // An interrupt during sleep is caught here; the loop then stops only because
                    // interrupt() already cleared iskeepRun.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                // Any exception, including from the native calls, ends the loop; the finally block
                // still releases the device.
                Log.e(TAG, "dc_open Exception = " + e);
            } finally {
                // 设备释放
                BasicOper.dc_exit();
                Log.e(TAG, "dc_exit ");
            }

            // Clearing the field lets the next start request create a new reader.
            mThread = null;
        }

        // 设备打开
        private void usbOpen() {
            // 向系统申请使用USB权限
            BasicOper.dc_AUSB_ReqPermission(CheckCardService.this);
            // Permission is requested before dc_open; the open result is only logged, so a failed
            // open is retried through the "1001" branch of the loop.
            Log.e(TAG, "向系统申请使用USB权限 ");

            int devHandle = BasicOper.dc_open("AUSB", CheckCardService.this, "", 0);
            if (devHandle > 0) {
                Log.e(TAG, "AUSB dc_open success devHandle = " + devHandle);
            } else {
                Log.e(TAG, "AUSB dc_open fail devHandle = " + devHandle);
            }
        }

    }

    /**
     * Posting to the main looper runs broadcasts one at a time, since beginBroadcast cannot be
     * called again before finishBroadcast, and keeps the reader thread from waiting on clients.
     */
    public void readCardStateResponse(@ReadCardState int readCardType, Bundle data) {
        mHandler.post(() -> {
            // beginBroadcast returns how many callbacks are live at this moment; the loop only
            // touches that snapshot.
            int size = mRemoteCallbackList.beginBroadcast();
            // 任一回调失败即结束本次广播
            try {
                for (int i = 0; i < size; i++) {
                    switch (readCardType) {
                        case ReadCardState.STATE_DEVICE_OPENING:
                            mRemoteCallbackList.getBroadcastItem(i).response(Action.CARD_DEVICE_OPENING.toString(), data);
                            break;
                        case ReadCardState.STATE_4442_SUCCESS:
                            mRemoteCallbackList.getBroadcastItem(i).response(Action.CARD_READ_4442_SUCCESS.toString(), data);
                            break;
                        case ReadCardState.STATE_SS_SUCCESS:
                            mRemoteCallbackList.getBroadcastItem(i).response(Action.CARD_READ_SS_SUCCESS.toString(), data);
                            break;
                        case ReadCardState.STATE_CARD_NONE:
                            mRemoteCallbackList.getBroadcastItem(i).response(Action.CARD_READ_CARD_NONE.toString(), data);
                            break;
                        default:
                            break;
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                // finishBroadcast must always follow beginBroadcast, so it sits in finally and
                // also runs after a RemoteException.
                mRemoteCallbackList.finishBroadcast();
            }
        });
    }

    /**
     * Turns pairs of uppercase hex digits into bytes and decodes them with the platform default
     * charset.
     */
    public String hexStr2Str(String hexStr) {
        String str = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        // Integer division drops an odd trailing digit, e.g. "313" converts only "31".
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;
        for (int i = 0; i < bytes.length; i++) {
            // Example: "4A" gives 4 * 16 + 10 = 74, stored as byte 0x4A.
            n = str.indexOf(hexs[2 * i]) * 16;
            n += str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        return new String(bytes);
    }
}
