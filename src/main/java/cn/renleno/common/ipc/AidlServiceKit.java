/*
 * Binds a remote service chosen by action and package, keeps the IAidlCommon proxy it hands back
 * on connection, and forwards listener and request calls to that proxy. Binding is asynchronous,
 * so init must run first, and calls succeed only once the listener's initComplete has run. Before
 * that, after a disconnect, or after unBindService, each call throws RemoteException through
 * service().
 */
package cn.renleno.common.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Binds a service that serves IAidlCommon, found by its action in the given package, and passes
 * each call on to it.
 */
public class AidlServiceKit {

    /**
     * Null until connected and again after a disconnect or unbind; every forwarding call reads it
     * through service().
     */
    private IAidlCommon mAidlCommon;
    private ServiceConnection mServiceConnection;

    public interface OnInitStateListener {
        void initComplete();
    }

    public void init(Context context, String packageName, String action, final OnInitStateListener listener) {
        Intent intent = new Intent(action);
        // The package makes the intent explicit, which bindService requires for services on
        // current Android.
        intent.setPackage(packageName);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mAidlCommon = IAidlCommon.Stub.asInterface(service);
                if (listener != null) {
                    // Runs on each connection, so a service that restarts and reconnects calls
                    // initComplete again.
                    listener.initComplete();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mAidlCommon = null;
            }
        };
        // The result is not checked: if nothing matches, initComplete never runs and every call
        // keeps throwing.
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void addListener(IAidlCallback callback) throws RemoteException {
        service().addListener(callback);
    }

    public void removeListener(IAidlCallback callback) throws RemoteException {
        service().removeListener(callback);
    }

    public void request(String action) throws RemoteException {
        request(action, null);
    }

    public void request(String action, Bundle data) throws RemoteException {
        service().request(action, data);
    }

    public void unBindService(Context context) {
        // Cleared here because unbindService does not deliver onServiceDisconnected.
        mAidlCommon = null;
        context.unbindService(mServiceConnection);
    }

    /**
     * Until the service is connected, or after it is gone, a call fails as a remote call does.
     */
    private IAidlCommon service() throws RemoteException {
        if (mAidlCommon == null) {
            throw new RemoteException("service not connected");
        }
        return mAidlCommon;
    }
}
