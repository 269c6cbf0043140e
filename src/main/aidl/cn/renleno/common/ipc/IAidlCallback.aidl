package cn.renleno.common.ipc;

import android.os.Bundle;

interface IAidlCallback {
    void response(String action, in Bundle data);
}
