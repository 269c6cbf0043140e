package cn.renleno.common.ipc;

import android.os.Bundle;

import cn.renleno.common.ipc.IAidlCallback;

interface IAidlCommon {
    void addListener(IAidlCallback callback);

    void removeListener(IAidlCallback callback);

    void request(String action, in Bundle data);

    Bundle doAction(String action, in Bundle data);
}
