/*
 * Gets an asynchronous read's status code, its data and a message.
 */
package com.alrilor.BusinessLogic;

public interface OnPbocReadInfoListener {
    void onPbocReadInfoListener(int code, String data, String msg);
}
