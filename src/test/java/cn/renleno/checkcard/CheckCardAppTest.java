/*
 * Drives screen and service together, with a fresh AppHost for each case. The ReaderSlot stands
 * for the device through attach and detach, and for the card through insert, insertLines and pull.
 * Views are pressed through click, and runUntil polls until mTvCardInfo or a Reports list reaches
 * the expected state. Other clients reach the service by calling onBind directly or through
 * AidlServiceKit, and register Reports to hear its broadcasts. Saved settings are checked both in
 * the varset preferences and in the next number shown. tearDown's shutDown keeps one case's thread
 * and card out of the next.
 */
package cn.renleno.checkcard;

import static com.alrilor.HostLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import cn.renleno.common.ipc.AidlServiceKit;
import cn.renleno.common.ipc.BundleKit;
import cn.renleno.common.ipc.IAidlCallback;
import cn.renleno.common.ipc.IAidlCommon;
import cn.renleno.common.ipc.contants.Action;

import com.alrilor.NDKMethod.BasicOper;

import com.alrilor.HostLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MainActivity and CheckCardService as the host joins them, on the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckCardAppTest {

    /**
     * Exact texts of mTvCardInfo; the two read prefixes end in two spaces, and each test appends
     * the number.
     */
    private static final String WAITING = "正在读卡...请插卡";
    private static final String READ_4442 = "已读到4442卡，卡号为：  ";
    private static final String READ_SS = "已读到社保卡，卡号为：  ";

    /**
     * Replaced in the restart case, so tearDown shuts down whichever host is current.
     */
    private AppHost host;

    /** Another client's callback: what the service reports, in order. */
    private static class Reports extends IAidlCallback.Stub {
        /**
         * Filled by response and read by the test thread, hence the synchronized list and the
         * volatile last.
         */
        final List<String> actions = Collections.synchronizedList(new ArrayList<>());
        volatile Bundle last;

        @Override
        public void response(String action, Bundle data) {
            actions.add(action);
            last = data;
        }

        int count(Action action) {
            // Copies first, since frequency iterates, and iterating a synchronized list needs its
            // lock.
            return Collections.frequency(new ArrayList<>(actions), action.toString());
        }
    }

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
    }

    @After
    public void tearDown() throws IOException {
        host.shutDown();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // performClick runs the listener at once; idle runs what it posted before the test reads
        // the screen.
        HostLooper.idle();
    }

    private static String info(Activity activity) {
        return AppHost.text(activity.getWindow().getDecorView(), R.id.mTvCardInfo);
    }

    /**
     * Gives false on timeout, so the assertTrue around it fails instead of hanging.
     */
    private static boolean shows(Activity activity, String text, long timeoutMillis) {
        return runUntil(() -> info(activity).equals(text), timeoutMillis);
    }

    private IAidlCommon otherClient(Reports reports) throws Exception {
        // Calling onBind directly skips ServiceConnection; asInterface on this local binder
        // returns the Stub itself, so calls run in-process.
        IAidlCommon common = IAidlCommon.Stub.asInterface(host.service.onBind(new Intent(AppHost.SERVICE_ACTION)));
        common.addListener(reports);
        return common;
    }

    @Test
    public void startOpensTheReaderReopensALostOneAndWaitsForACard() throws Exception {
        MainActivity activity = host.launch().get();
        click(activity, R.id.btnStart);
        // Start disables itself on the click, before any reader exists.
        assertFalse(activity.findViewById(R.id.btnStart).isEnabled());
        assertTrue(runUntil(() -> info(activity).startsWith("设备打开中..."), 3000));

        // The device appears only after the opening text shows, and the service picks it up on a
        // later try.
        host.reader.attach();
        assertTrue(shows(activity, WAITING, 4000));

        // With no card in, the no-card report goes out once, not every poll.
        Reports reports = new Reports();
        otherClient(reports);
        // A false condition turns runUntil into a plain 2500 ms wait while the looper runs.
        runUntil(() -> false, 2500);
        // This listener joined after the single no-card report, so it hears none while the slot
        // stays empty.
        assertEquals(0, reports.count(Action.CARD_READ_CARD_NONE));

        // A card of another type is reported as no card, on every poll.
        host.reader.insertLines("type=0004");
        // A count of two or more shows the report repeats on each poll while the other-type card
        // stays in.
        assertTrue(runUntil(() -> reports.count(Action.CARD_READ_CARD_NONE) >= 2, 4000));
        assertEquals(WAITING, info(activity));

        // A reader that is lost is opened again, and the screen says so.
        host.reader.detach();
        assertTrue(runUntil(() -> info(activity).startsWith("设备打开中..."), 3000));
        host.reader.attach();
        assertTrue(shows(activity, WAITING, 4000));
    }

    @Test
    public void a4442CardShowsItsNumberWithOneToast() throws Exception {
        host.reader.attach();
        // Inserted before Start, so the first poll already finds the card.
        host.reader.insert("4442.card");
        MainActivity activity = host.launch().get();
        click(activity, R.id.btnStart);
        // 4000 ms leaves room for opening the device plus one poll.
        assertTrue(shows(activity, READ_4442 + "88012345", 4000));

        // The same card is read again on the next polls, without another toast.
        runUntil(() -> false, 2200);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("4442卡读取成功，卡号为  88012345", ShadowToast.getTextOfLatestToast());

        // Pulled and inserted again, the number raises a toast again.
        host.reader.pull();
        // Pulling the card brings back WAITING; the reinserted card then counts as new and toasts
        // a second time.
        assertTrue(shows(activity, WAITING, 3000));
        host.reader.insert("4442.card");
        assertTrue(shows(activity, READ_4442 + "88012345", 3000));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aSocialSecurityCardShowsTheNumberOfTheSavedType() throws Exception {
        host.reader.attach();
        host.reader.insert("sscard.card");
        MainActivity activity = host.launch().get();
        click(activity, R.id.btnStart);
        // With nothing saved, the default type shows the card's longer number.
        assertTrue(shows(activity, READ_SS + "110101199001011234", 4000));
        assertEquals("社保卡读取成功，卡号为  110101199001011234", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.mRbCardNo);
        // Saving while reading switches the type at once; the next poll shows the other number
        // without a restart.
        click(activity, R.id.mBtnSaveCardSet);
        assertTrue(shows(activity, READ_SS + "A12345678", 3000));
        assertEquals("社保卡读取成功，卡号为  A12345678", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopEndsTheThreadAndClosesTheReaderAndStartReadsAgain() throws Exception {
        host.reader.attach();
        host.reader.insert("4442.card");
        MainActivity activity = host.launch().get();
        click(activity, R.id.btnStart);
        assertTrue(shows(activity, READ_4442 + "88012345", 4000));

        click(activity, R.id.btnStop);
        // The click sets the stopped text at once; the thread ends later, which is why the wait
        // for it is separate.
        assertEquals("已停止读卡", info(activity));
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
        assertFalse(activity.findViewById(R.id.btnStop).isEnabled());
        assertTrue(runUntil(() -> !host.pollingThreadRunning(), 3000));
        // Asks the reader library directly; the test takes a 1001| answer as the reader having
        // been closed by the service's thread.
        assertTrue(BasicOper.dc_CheckCard().startsWith("1001|"));

        click(activity, R.id.btnStart);
        assertTrue(shows(activity, READ_4442 + "88012345", 4000));
        // Two toasts in all: the same card toasts again on each Start.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void savedSettingsReachTheServiceAndTheNextScreenAndService() throws Exception {
        MainActivity activity = host.launch().get();
        ((EditText) activity.findViewById(R.id.mEditOffset)).setText("44");
        ((EditText) activity.findViewById(R.id.mEditLength)).setText("4");
        click(activity, R.id.mRbCardNo);
        // Saving writes offset, length and type to varset, and the values reach the service before
        // Start.
        click(activity, R.id.mBtnSaveCardSet);
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());

        SharedPreferences varSet = RuntimeEnvironment.getApplication().getSharedPreferences("varset", Context.MODE_PRIVATE);
        assertEquals(44, varSet.getInt("card_offset", 0));
        assertEquals(4, varSet.getInt("card_length", 0));
        // 2 is the value that choosing mRbCardNo saves.
        assertEquals(2, varSet.getInt("card_type", 0));

        host.reader.attach();
        host.reader.insert("4442.card");
        click(activity, R.id.btnStart);
        // The default offset 40 and length 8 give 88012345, one digit per byte. Offset 44 skips
        // four of those bytes and length 4 keeps the next four, giving 2345.
        assertTrue(shows(activity, READ_4442 + "2345", 4000));

        // A new screen shows the stored values.
        MainActivity next = host.launch().get();
        assertEquals("44", AppHost.text(next.getWindow().getDecorView(), R.id.mEditOffset));
        assertEquals("4", AppHost.text(next.getWindow().getDecorView(), R.id.mEditLength));
        assertTrue(next.<android.widget.RadioButton>findViewById(R.id.mRbCardNo).isChecked());

        // Blank fields save 40 and 8.
        ((EditText) next.findViewById(R.id.mEditOffset)).setText("");
        ((EditText) next.findViewById(R.id.mEditLength)).setText("");
        click(next, R.id.mBtnSaveCardSet);
        assertEquals(40, varSet.getInt("card_offset", 0));
        assertEquals(8, varSet.getInt("card_length", 0));
        // The first screen shows the full number again, so a save from the second screen reached
        // the same service.
        assertTrue(shows(activity, READ_4442 + "88012345", 3000));

        // A number too large for the reader saves nothing.
        ((EditText) next.findViewById(R.id.mEditOffset)).setText("99999999999");
        click(next, R.id.mBtnSaveCardSet);
        // 99999999999 is above the int maximum 2147483647; the toast follows and nothing is
        // written.
        assertEquals("起始位置和长度须为整数！", ShadowToast.getTextOfLatestToast());
        assertEquals(40, varSet.getInt("card_offset", 0));
    }

    @Test
    public void aNewServiceStartsFromTheSavedSettingsAndKeepsItsTypeForAnUnknownOne() throws Exception {
        // commit writes synchronously, so the new service sees type 2 when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("varset", Context.MODE_PRIVATE).edit()
                .putInt("card_type", 2).commit();
        // Shut down before replacing, so only the new service polls; tearDown then shuts down the
        // new host.
        host.shutDown();
        host = new AppHost();
        host.reader.attach();
        host.reader.insert("sscard.card");

        Reports reports = new Reports();
        IAidlCommon common = otherClient(reports);
        // 3 is the type this case treats as unknown; the report's numType 2 shows the saved type
        // was kept.
        common.request(Action.CARD_CONFIRM_NUM_TYPE.toString(), BundleKit.setValue(3));
        // A null Bundle is sent with start, as AidlServiceKit.request(action) does.
        common.request(Action.CARD_CHECK_TASK_START.toString(), null);
        assertTrue(runUntil(() -> reports.count(Action.CARD_READ_SS_SUCCESS) > 0, 4000));
        assertEquals(2, reports.last.getInt("numType"));
        // The same number the mRbCardNo type showed on screen in the social security card case.
        assertEquals("A12345678", reports.last.getString("cardNum"));
        assertEquals("张三", reports.last.getString("name"));
    }

    @Test
    public void backFinishesTheScreenAndUnbinds() {
        MainActivity activity = host.launch().get();
        // Launching binds once through the screen's ServiceConnection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        click(activity, R.id.mImgBack);
        assertTrue(activity.isFinishing());
        // Back finishes the screen and also removes its binding.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void anotherAppBoundThroughTheKitGetsTheSameReports() throws Exception {
        host.reader.attach();
        host.reader.insert("4442.card");
        MainActivity activity = host.launch().get();

        AidlServiceKit kit = new AidlServiceKit();
        boolean[] connected = {false};
        kit.init(RuntimeEnvironment.getApplication(), "cn.renleno.checkcard", AppHost.SERVICE_ACTION, () -> connected[0] = true);
        // idle runs the posted onServiceConnected; before it runs, the kit's calls would throw
        // RemoteException.
        HostLooper.idle();
        assertTrue(connected[0]);

        Reports reports = new Reports();
        // Added before Start, so the first report heard is the device-opening one.
        kit.addListener(reports);
        click(activity, R.id.btnStart);
        assertTrue(runUntil(() -> reports.count(Action.CARD_READ_4442_SUCCESS) > 0, 4000));
        assertEquals(Action.CARD_DEVICE_OPENING.toString(), reports.actions.get(0));
        // The 4442 success Bundle holds the number under BundleKit's default key, so getValue
        // reads it.
        assertEquals("88012345", BundleKit.getValue(reports.last, ""));
        assertTrue(shows(activity, READ_4442 + "88012345", 1000));

        kit.removeListener(reports);
        // Counted after removeListener; the stop request must add nothing to this list.
        int heard = reports.actions.size();
        kit.request(Action.CARD_CHECK_TASK_STOP.toString());
        assertTrue(runUntil(() -> !host.pollingThreadRunning(), 3000));
        assertEquals(heard, reports.actions.size());

        IAidlCommon common = IAidlCommon.Stub.asInterface(host.service.onBind(new Intent(AppHost.SERVICE_ACTION)));
        // doAction is the synchronous call; for the start action it answers with an empty string.
        assertTrue(common.doAction(Action.CARD_CHECK_TASK_START.toString(), null).isEmpty());
        // Unbinds last, so the kit's connection does not stay bound into the next case.
        kit.unBindService(RuntimeEnvironment.getApplication());
    }
}
