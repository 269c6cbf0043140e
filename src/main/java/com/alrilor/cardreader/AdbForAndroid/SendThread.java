/*
 * Writes one byte array to a PC connection and flushes it, as a task run on AdbUtils' executor. A
 * write failure is only printed, so the caller's future still completes normally.
 */
package com.alrilor.cardreader.AdbForAndroid;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SendThread extends Thread {
    private byte[] info;
    private Socket socket;
    private DataOutputStream outputStream;

    private static final String TAG = "SendThread_Log";

    public SendThread(byte[] info, Socket socket, DataOutputStream outputStream) {
        this.info = info;
        this.socket = socket;
        this.outputStream = outputStream;
    }

    @Override
    public void run() {
        // Does nothing, since the object is built without a target Runnable.
        super.run();
        sendDatas();
    }

    private void sendDatas() {
        try {
            outputStream.write(info);
            Log.d("SendData", "sendData: " + info.toString());
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
