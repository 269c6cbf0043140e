/*
 * Holds BarcodeCallBack, whose Receive method is handed a code string.
 */
package com.alrilor.references;

public class DCCallBack {

    public interface BarcodeCallBack {
        void Receive(String code);
    }
}
