/*
 * Builds one Robolectric host for a test. The constructor creates CheckCardService and registers
 * its binder, so a bindService to its component gets that very object. launch starts MainActivity
 * and drains the looper, and shutDown destroys the service, waits for its thread and empties the
 * slot. text and describe read views for assertions and printing. Each case needs its own AppHost
 * and a shutDown at its end.
 */
package cn.renleno.checkcard;

import static com.alrilor.HostLooper.idle;
import static com.alrilor.HostLooper.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;


import cn.renleno.checkcard.service.CheckCardService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.alrilor.ReaderSlot;

import java.io.IOException;

/**
 * The Android host's part and no more: it creates CheckCardService, hands its binder to
 * bindService as Android would, holds the reader stand-in's slot and launches MainActivity.
 */
public class AppHost {

    public static final String SERVICE_ACTION = "cn.renleno.checkcard.checkcardservice";

    public final CheckCardService service;
    public final ReaderSlot reader = new ReaderSlot();

    public AppHost() throws IOException {
        service = Robolectric.buildService(CheckCardService.class).create().get();
        // onBind runs once here, so every client binding this component shares one binder and one
        // service state.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("cn.renleno.checkcard", CheckCardService.class.getName()),
                service.onBind(new Intent(SERVICE_ACTION)));
    }

    public ActivityController<MainActivity> launch() {
        // setup() runs create, start and resume; idle() then runs what they posted, such as the
        // connection callback.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public boolean pollingThreadRunning() {
        // Reads the private mThread field by reflection; renaming that field in the service makes
        // this throw.
        return ReflectionHelpers.getField(service, "mThread") != null;
    }

    /** Ends what the service runs, and waits until its polling thread has closed the reader. */
    public void shutDown() throws IOException {
        service.onDestroy();
        // The result of the 5000 ms wait is ignored, so the slot is emptied even if the thread
        // outlives it.
        runUntil(() -> !pollingThreadRunning(), 5000);
        reader.detach();
        reader.pull();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the screen shows, a line a view. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, so lines follow layout order; a group adds no line of its own.
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(describe(group.getChildAt(i)));
            }
        } else if (view instanceof TextView && view.getId() != View.NO_ID) {
            TextView textView = (TextView) view;
            // Example: id mTvCardInfo showing X prints as "mTvCardInfo: X", followed by any flags.
            out.append(view.getResources().getResourceEntryName(view.getId())).append(": ").append(textView.getText());
            if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
                out.append(" (selected)");
            }
            if (!view.isEnabled()) {
                out.append(" (disabled)");
            }
            out.append('\n');
        }
        return out.toString();
    }
}
