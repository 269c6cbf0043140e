package com.alrilor.cardreader.AdbForAndroid;

/**
 * Describe:ADB数据监听
 */
public interface AdbInfoListener {
    //接收PC发来的数据
    void receiveInfo(AdbReceiveData adbReceiveData);

    //连接状态回调
    void connectState(boolean state);

    //连接断开的回调
    void adbExit();


}
