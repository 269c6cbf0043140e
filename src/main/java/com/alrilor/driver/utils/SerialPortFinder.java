/*
 * Reads the kernel's tty driver table and keeps each line whose last field is serial. For each
 * such line it adds every /dev entry whose path starts with that line's device root. The result is
 * an empty array when /dev cannot be listed; on a read error the paths found so far are returned.
 * A path matched by two roots appears twice.
 */
package com.alrilor.driver.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the serial devices under /dev of every serial driver that /proc/tty/drivers lists.
 */
public class SerialPortFinder {

    private static final String TAG = "SerialPortFinder";

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        File[] devices = new File("/dev").listFiles();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // name, device root, major, minor range, type: for example
                // "serial               /dev/ttyS       4 64-111 serial"
                String[] fields = line.trim().split(" +");
                if (fields.length < 5 || !"serial".equals(fields[fields.length - 1]) || devices == null) {
                    continue;
                }
                // Counted from the end: in the example the fields are serial, /dev/ttyS, 4, 64-111
                // and serial, so the root is /dev/ttyS.
                String root = fields[fields.length - 4];
                for (File device : devices) {
                    // A bare prefix test: /dev/ttyS takes /dev/ttyS0 and /dev/ttyS12 alike.
                    if (device.getAbsolutePath().startsWith(root)) {
                        paths.add(device.getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getAllDevicesPath " + e);
        }
        return paths.toArray(new String[0]);
    }
}
