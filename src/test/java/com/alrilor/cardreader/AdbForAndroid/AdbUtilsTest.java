package com.alrilor.cardreader.AdbForAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The ADB link serves a PC's client on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AdbUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private final AdbInfoListener listener = new AdbInfoListener() {
        @Override
        public void receiveInfo(AdbReceiveData data) {
            heard.add("data " + new String(data.getData(), 0, data.getDataLen(), StandardCharsets.UTF_8));
        }

        @Override
        public void connectState(boolean state) {
            heard.add("connected " + state);
        }

        @Override
        public void adbExit() {
            heard.add("exit");
        }
    };

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Socket connect(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("the server did not start");
    }

    private static String read(InputStream in, int length) throws IOException {
        byte[] bytes = in.readNBytes(length);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void withAdbOffInitAnswersMinusOneAndTheLinkIsFreedAll() throws IOException {
        assertEquals(-1, AdbUtils.getInstance().init(context, listener, freePort()));
        assertEquals(0, AdbUtils.getInstance().freeAdbSource());
    }

    @Test
    public void aClientExchangesDataUntilTheLinkIsFreed() throws Exception {
        // Android answers Secure's adb_enabled from Global; Robolectric keeps the two apart.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        int port = freePort();
        assertEquals(0, AdbUtils.getInstance().init(context, listener, port));

        Socket first = connect(port);
        waitFor(() -> heard.contains("connected true"));
        first.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> heard.contains("data hello"));
        AdbUtils.getInstance().sendData("answer".getBytes(StandardCharsets.UTF_8));
        assertEquals("answer", read(first.getInputStream(), 6));

        // A second client is served once the first one leaves.
        Socket second = connect(port);
        first.close();
        waitFor(() -> heard.contains("exit"));
        waitFor(() -> Collections.frequency(new ArrayList<>(heard), "connected true") == 2);
        second.getOutputStream().write("again".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> heard.contains("data again"));

        byte[] goodbye = "Android端程序已退出...".getBytes();
        assertEquals(0, AdbUtils.getInstance().freeAdbSource());
        assertEquals(new String(goodbye), read(second.getInputStream(), goodbye.length));
        assertEquals(-1, second.getInputStream().read());
        second.close();
    }
}
