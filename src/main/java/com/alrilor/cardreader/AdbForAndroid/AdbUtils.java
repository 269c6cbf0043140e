/*
 * Exchanges bytes with a PC over ADB through one shared instance. init starts a ServerThread on
 * the executor when ADB debugging is on. sendData queues a SendThread for the connection that
 * server last accepted. freeAdbSource waits for the last send, then closes the server and the
 * stream and drops the instance.
 */
package com.alrilor.cardreader.AdbForAndroid;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Describe: 通过ADB链接实现安卓与PC数据交互
 */
public class AdbUtils {

    private Socket mSocket = null;
    private DataOutputStream outputStream;

    private static String TAG = "INITSERVER_LOG";

    /**
     * Runs both the server loop and every send, so one of the five core threads stays busy for as
     * long as the server runs.
     */
    private ExecutorService es = Executors.newScheduledThreadPool(5);
    /**
     * Holds only the future of the most recent send, replaced on each sendData call.
     */
    private Future<?> lastSend;
    public static AdbUtils instance = null;
    public static ServerThread mServer = null;

    public static AdbUtils getInstance() {
        if (instance == null) {
            instance = new AdbUtils();
        }
        return instance;
    }

    /*********************************************
     * 得到一个Socket
     *********************************************/
    private Socket getSocket() {
        mSocket = ServerThread.getSocket();
        return mSocket;
    }

    /*********************************************
     * 服务未创建时输出日志
     *********************************************/
    private void setServer() {
        if (mServer == null) {
            Log.d(TAG, "serServer: ");
        }
    }

    /*********************************************
     * 初始化服务
     *********************************************/
    public int init(Context context, AdbInfoListener listener, int port) {
        // Returns -1 without starting anything when ADB debugging is off. A 0 means only that the
        // server was queued: the port is bound later on the executor, and a failure there is only
        // logged.
        boolean isOpen = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
        if (isOpen) {
            mServer = new ServerThread(listener,port);
            es.submit(mServer);
            setServer();
        } else {
            Log.e("TAG", "调试模式未打开");
            return -1;
        }
        return 0;
    }

    /*********************************************
     * 向PC发送数据
     *********************************************/
    public void sendData(byte[] data) {
        // Nothing is sent while no PC has ever connected.
        if (getSocket() == null) {
            return;
        }
        try {
            // A new wrapper is made per call and the field keeps the latest. Closing that one in
            // freeAdbSource closes the socket's output stream and, with it, the socket.
            outputStream = new DataOutputStream(getSocket().getOutputStream());
            lastSend = es.submit(new SendThread(data, getSocket(), outputStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*********************************************
     * 释放资源
     *********************************************/
    public int freeAdbSource() {
        // Sends a final notice to the PC and waits until it is written, before shutting down.
        byte[] data = "Android端程序已退出...".getBytes();
        getInstance().sendData(data);
        try {
            if (getInstance().lastSend != null) {
                getInstance().lastSend.get();
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "freeAdbSource: ...");
        try {
            // mServer is null when init did not start the server.
            if (mServer != null) {
                mServer.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            es = null;
            if (mServer != null) {
                mServer.close();
            }
            mServer = null;
            // Dropping the instance makes the next getInstance build a fresh object with its own
            // executor.
            instance = null;
        } catch (IOException e) {
            // Only outputStream.close can land here, since ServerThread.close catches its own
            // IOException.
            return -1;
        }
        return 0;
    }
}
