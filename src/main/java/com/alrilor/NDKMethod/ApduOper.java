package com.alrilor.NDKMethod;

import android.content.Context;

/**
 * Holds no state: every method forwards to a static BasicOper call and returns that result
 * unchanged, so several instances behave the same as one.
 */
public class ApduOper {
    public ApduOper() {
    }

    /**
     * 关闭读卡器设备并释放内存
     * @return 函数调用状态 0为成功
     */
    public int dc_exit() {
        return BasicOper.dc_exit();
    }

    /**
     * apdu 指令交互
     * @param icdev 模块id
     * @param hexCmd 指令体
     * @return 返回值字符串 hex 字符串
     */
    public String dc_io_control(int icdev, String hexCmd) {
        return BasicOper.dc_fingerprint_io_control_hex(icdev, hexCmd);
    }

    /**
     * 初始化设备
     * @param type USB  COA
     * @param context USB 需要用的上下文
     * @param port COA 端口地址
     * @param buad COA 波特率
     */
    public int dc_open(String type, Context context, String port,int buad) {
        return BasicOper.dc_open(type, context, port, buad);
    }
}
