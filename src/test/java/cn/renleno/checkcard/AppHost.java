package cn.renleno.checkcard;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;


import cn.renleno.checkcard.service.CheckCardService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part and no more: it creates CheckCardService, hands its binder to
 * bindService as Android would, attaches the reader stand-in and launches MainActivity.
 */
public class AppHost {

    public static final String SERVICE_ACTION = "cn.renleno.checkcard.checkcardservice";

    public final CheckCardService service;
    /** The reader stand-in's slot: the card file that "reader.card" names. */
    public final Path slot;

    public AppHost() throws IOException {
        service = Robolectric.buildService(CheckCardService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("cn.renleno.checkcard", CheckCardService.class.getName()),
                service.onBind(new Intent(SERVICE_ACTION)));
        slot = Files.createTempFile("slot", ".card");
        Files.delete(slot);
    }

    /** Plugs in the reader, with an empty slot. */
    public void attachReader() {
        System.setProperty("reader.card", slot.toString());
    }

    public void detachReader() {
        System.clearProperty("reader.card");
    }

    /** Inserts a sample card from stubs/reader/cards, or swaps the one inserted. */
    public void insert(String sampleCard) throws IOException {
        Files.copy(Paths.get("stubs/reader/cards", sampleCard), slot, StandardCopyOption.REPLACE_EXISTING);
    }

    public void pull() throws IOException {
        Files.deleteIfExists(slot);
    }

    public ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for at most timeoutMillis; gives the outcome. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            idle();
        }
        return condition.getAsBoolean();
    }

    public boolean pollingThreadRunning() {
        return ReflectionHelpers.getField(service, "mThread") != null;
    }

    /** Ends what the service runs, and waits until its polling thread has closed the reader. */
    public void shutDown() throws IOException {
        service.onDestroy();
        runUntil(() -> !pollingThreadRunning(), 5000);
        detachReader();
        pull();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the screen shows, a line a view. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(describe(group.getChildAt(i)));
            }
        } else if (view instanceof TextView && view.getId() != View.NO_ID) {
            TextView textView = (TextView) view;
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
