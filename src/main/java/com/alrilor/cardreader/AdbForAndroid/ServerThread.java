/*
 * Accepts connections one at a time on a loopback port and passes what each peer sends to an
 * AdbInfoListener. For each accepted connection, run reports connectState(true), then reads up to
 * 1024 bytes at a time into receiveInfo until an I/O error, which reports adbExit and returns to
 * accept. The current connection sits in a static field that AdbUtils reads to send replies, and
 * close releases the streams, the sockets and the listener so run can end.
 */
package com.alrilor.cardreader.AdbForAndroid;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Describe: Adb端口通信的主线程
 */
public class ServerThread extends Thread {


    private AdbInfoListener adbInfoListener;
    private DataInputStream inputStream;
    private static Socket socket = null;
    private ServerSocket serverSocket = null;
    private static final String TAG = "ServerThread_Lod";

    boolean isLoop = true ;

    private  int port = 9000 ;

    public ServerThread(AdbInfoListener adbInfoListener ,int port){
        this.adbInfoListener = adbInfoListener;
        this.port = port ;
    }
    @Override
    public void run() {
        super.run();
        try {
            // getByName(null) gives the loopback address, so only connections made on the device
            // itself, such as ones forwarded by ADB, reach it. 50 is the backlog of pending
            // connections.
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName(null));
            // One AdbReceiveData object is reused for every message, and each read sets its length
            // and a fresh buffer.
            AdbReceiveData bytes = new AdbReceiveData(0, null);
            int len;
            //服务器应该始终保持运行状态
            while (isLoop) {
                try {
                    socket = serverSocket.accept();
                    Log.v(TAG, "从连接队列中取出一个连接:" + socket.getRemoteSocketAddress().toString());

                    if (socket != null) {
                        adbInfoListener.connectState(true);
                    } else {
                        adbInfoListener.connectState(false);
                    }
                    // Leaves only through an IOException. The urgent byte written each pass makes
                    // a broken connection throw here even while the peer sends nothing.
                    while (true) {
                        //发送紧急数据
                        socket.sendUrgentData(0xFF);
                        inputStream = new DataInputStream(socket.getInputStream());
                        byte[] readBuffer = new byte[1024];
                        //读取PC端传递过来的数据
                        len = inputStream.read(readBuffer);
                        if (len != -1) {
                            Log.d(TAG, "receive data:" + new String(readBuffer, 0, len).trim());
                            // len is 1 to 1024 here, while the buffer keeps its full 1024 bytes,
                            // so receivers must use the length.
                            bytes.setDataLen(len);
                            bytes.setData(readBuffer);
                            adbInfoListener.receiveInfo(bytes);
                        }
                    }
                } catch (IOException e) {
                    // Any I/O failure reports adbExit and goes back to accept. Once close() has
                    // cleared the listener, the server is closed and the thread ends.
                    if (adbInfoListener == null) {
                        break;
                    }
                    adbInfoListener.adbExit();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "error: 设置Android Socket端口失败！");
        }
    }

    public static Socket getSocket() {
        return socket;
    }

    /**
     * 关闭服务
     */
    public int close() {
        try {
            if (inputStream != null) {
                inputStream.close();
                Log.v(TAG, "Receive inputStream is close.");
            }
            if (serverSocket != null) {
                serverSocket.close();
                Log.v(TAG, "ServerSocket is close.");
            }
            if (socket != null) {
                socket.close();
                Log.v(TAG, "Socket connect is close.");
            }
            if (adbInfoListener != null) {
                adbInfoListener = null;
                Log.v(TAG, "AdbInfoListener is null.");
            }
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }


    /**
     * Clearing the flag stops the outer loop only after the current accept or session ends with an
     * error.
     */
    public void setIsLoop(boolean isloop){
        isLoop = isloop ;
    }

}
