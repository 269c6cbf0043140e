/*
 * Three no-argument callbacks; SmartCardReader implements them to start its reader threads or to
 * close.
 */
package com.alrilor.cardreader;

public interface AuthOnClickListener {

    void OpenUsbAccessory();

    void PullOutUsbAccessory();

    void Error();

}
