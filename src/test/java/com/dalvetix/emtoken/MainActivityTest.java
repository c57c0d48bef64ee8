/*
 * Drives MainActivity end to end under Robolectric. Each test starts the activity from the
 * launcher intent and plays the scanner by answering the started activity with a SCAN_RESULT
 * extra. It then reads rows, dialogs, toasts and the clipboard. Helpers idle the main looper or
 * move its clock on, so posted work and delayed ticks run before each assertion. Calling start() a
 * second time in one test builds a new activity over the same files and keystore, which is how the
 * tests check what was saved. Expected codes come from TotpGenerator applied to the same URIs.
 */
package com.dalvetix.emtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetix.emtoken.helper.OtpAccount;
import com.dalvetix.emtoken.helper.TotpGenerator;
import com.dalvetix.emtoken.stubs.AndroidKeyStoreStub;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * ALICE and BOB are otpauth URIs with an issuer, and CAROL uses the emToken scheme with none.
     * The tests show that CAROL's row shows em_tot while ALICE's row hides it.
     */
    static final String ALICE = "otpauth://totp/alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example";
    static final String BOB = "otpauth://totp/bob?secret=GEZDGNBVGY3TQOJQ&issuer=Second";
    static final String CAROL = "emToken://totp/carol?secret=MFRGGZDFMZTWQ2LK";

    /**
     * Puts a fresh in-memory AndroidKeyStore in place before each test, so key pairs from earlier
     * tests are gone.
     */
    @Rule
    public final TestRule keyStore = AndroidKeyStoreStub.rule();

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * can be read at once.
     */
    static MainActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.dalvetix.emtoken");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one tick of the ticker, again if the clock's second changed meanwhile; gives that second. */
    static long tick() {
        long second;
        do {
            // The wall-clock second is read before and after the one-second advance. If the two
            // differ, the ticker may have drawn either second, so the advance repeats until both
            // reads agree and the returned second is the one shown.
            second = System.currentTimeMillis() / 1000;
            later(1000);
        } while (second != System.currentTimeMillis() / 1000);
        return second;
    }

    /**
     * Moves the looper clock on by millis and runs what falls due in that span, such as the ticker
     * or the long-press timeout.
     */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the scan button and answers as the scanner would. */
    static Intent scan(Activity activity, int fab, String result) {
        // fabScan1 sits on the empty-store prompt and fabScan beside the list. If the click
        // started no activity for result, the next line fails.
        activity.findViewById(fab).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers RESULT_OK with the scanned text to the activity's result handling, as the
        // scanner activity would on return.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", result));
        idle();
        return started;
    }

    static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    static View row(MainActivity activity, int position) {
        // getChildAt counts only the children on screen, so the adapter position is shifted by the
        // first visible one. For example, position 2 with position 1 at the top gives child 1.
        return list(activity).getChildAt(position - list(activity).getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Touches the window at the centre of a row, and lifts it after holdMillis. */
    static void press(MainActivity activity, int position, long holdMillis) {
        // The centre of the issuer text lies inside the row, so the touch lands on that row.
        View view = row(activity, position).findViewById(R.id.tvIssuer);
        View window = activity.getWindow().getDecorView();
        int[] at = new int[2];
        // The decor view takes window coordinates, so the point is measured in the window rather
        // than in the row.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Both events share the down time, so they form one gesture. act holds for 1500 ms, past
        // the platform's long-press timeout, which gives a long press; a hold of 0 gives a tap.
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        later(holdMillis);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click or long-click work posted after the up event run before the caller
        // asserts.
        later(1000);
    }

    /** Long-presses the first row and taps an item of the action mode. */
    static void act(MainActivity activity, int item) {
        // Only row 0 is ever selected. The long press opens the action mode whose menu item is
        // then clicked by its id.
        press(activity, 0, 1500);
        activity.findViewById(item).performClick();
        idle();
    }

    static String clipboard(MainActivity activity) {
        // Fails when nothing has been copied, as getPrimaryClip then has no clip to read.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Computed at the moment of the call, so it matches the row only while the 30-second period is
     * unchanged.
     */
    static String code(String uri) throws Exception {
        return TotpGenerator.currentCode(new OtpAccount(uri).getSecretBytes());
    }

    /**
     * Rows show the six digits in two groups of three, so "123456" becomes "123 456".
     */
    static String spaced(String code) {
        return code.substring(0, 3) + " " + code.substring(3);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void opensWithScanPromptWhenNothingIsStored() {
        MainActivity activity = start();
        assertEquals("emToken Authenticator", ((TextView) activity.findViewById(R.id.toolbar_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llScanQR).getVisibility());
        assertNotNull(activity.findViewById(R.id.fabScan1).getAnimation());
        assertEquals(View.GONE, activity.findViewById(R.id.clScan).getVisibility());
    }

    @Test
    public void scanningAddsAccountWithItsCurrentCode() throws Exception {
        MainActivity activity = start();
        // The first scan comes from the prompt, and the returned intent shows that the scanner
        // activity was the one asked for.
        Intent started = scan(activity, R.id.fabScan1, ALICE);
        assertEquals(CaptureActivityAnyOrientation.class.getName(), started.getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.llScanQR).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clScan).getVisibility());
        assertEquals(1, list(activity).getCount());
        // The row's code text is filled by the ticker, so one tick runs before it is read.
        tick();
        View row = row(activity, 0);
        assertEquals("Example", text(row, R.id.tvIssuer));
        assertEquals("alice@example.com", text(row, R.id.textViewLabel));
        assertEquals(spaced(code(ALICE)), text(row, R.id.textViewOTP));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.em_tot).getVisibility());
    }

    @Test
    public void tickerKeepsCodesAndPieCurrent() throws Exception {
        MainActivity activity = start();
        // The same flow with CAROL is followed by a tick, and its second decides the pie's
        // expected sweep.
        scan(activity, R.id.fabScan, CAROL);
        long second = tick();
        View row = row(activity, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.em_tot).getVisibility());
        assertEquals(spaced(code(CAROL)), text(row, R.id.textViewOTP));
        View pie = row.findViewById(R.id.determinate_progress_indicator4);
        Canvas canvas = new Canvas(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        pie.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        // The oval is drawn first and is not an arc, so arc 0 is the wedge. At second 45, 45 mod
        // 30 is 15, which gives 15/30 of 360, or 180 degrees.
        assertEquals(360f * (second % 30) / 30, drawn.getDrawnArc(0).sweepAngle, 0.01);
    }

    @Test
    public void sameAccountScannedTwiceIsRefused() {
        MainActivity activity = start();
        scan(activity, R.id.fabScan1, ALICE);
        scan(activity, R.id.fabScan, ALICE);
        // The refusal message joins the issuer and username with no separator between them.
        assertEquals("Already contain Examplealice@example.com", shadowOf(alert()).getMessage().toString());
        assertEquals(1, list(activity).getCount());
    }

    @Test
    public void badScanResultsAreRefused() {
        // Three refused inputs: a hotp URI, a secret that decodes to a single space, and text that
        // is not a URI. Each one gets a fresh activity.
        for (String bad : new String[]{"otpauth://hotp/alice?secret=JBFHX9CSUMMI2IFV",
                "otpauth://totp/alice?secret=%20&issuer=Example", "no url at all"}) {
            MainActivity activity = start();
            scan(activity, R.id.fabScan1, bad);
            assertEquals(bad, "Invalid QR Code.", shadowOf(alert()).getMessage().toString());
            assertEquals(0, list(activity).getCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.llScanQR).getVisibility());
        }
    }

    @Test
    public void accountsSurviveRestartEncrypted() throws Exception {
        MainActivity activity = start();
        scan(activity, R.id.fabScan1, ALICE);
        // Reading the file as ISO-8859-1 maps each byte to one char, so any plain copy of the
        // base32 secret would appear as that substring.
        byte[] stored = Files.readAllBytes(new File(activity.getFilesDir(), "secrets.dat").toPath());
        assertFalse(new String(stored, "ISO-8859-1").contains("JBFHX9CSUMMI2IFV"));
        // The restarted activity must decrypt the file with the key kept in the keystore to show
        // the row again.
        MainActivity restarted = start();
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.clScan).getVisibility());
        assertEquals("alice@example.com", text(row(restarted, 0), R.id.textViewLabel));
    }

    @Test
    public void longPressCopiesCodeAndTapMovesSelection() throws Exception {
        MainActivity activity = start();
        // The copied codes were made at the scans and are checked against the codes of now, so the scans and
        // presses keep clear of a period's end.
        while (System.currentTimeMillis() % 30000 > 25000) Thread.sleep(100);
        scan(activity, R.id.fabScan1, ALICE);
        scan(activity, R.id.fabScan, BOB);
        // A long press copies row 0's code, opens the action mode titled with its username, and
        // marks the row by showing its created date.
        press(activity, 0, 1500);
        assertEquals(code(ALICE), clipboard(activity));
        assertEquals("Verification code copied to clipboard.", ShadowToast.getTextOfLatestToast());
        assertEquals("alice@example.com", ((TextView) activity.findViewById(android.support.v7.appcompat.R.id.action_bar_title)).getText().toString());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.tvCreatedDate).getVisibility());
        // A tap while the action mode is open copies that row's code and moves the date mark to
        // it.
        press(activity, 1, 0);
        assertEquals(code(BOB), clipboard(activity));
        assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.tvCreatedDate).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.tvCreatedDate).getVisibility());
        // A tap on the list container clears the mark.
        activity.findViewById(R.id.clScan).performClick();
        idle();
        assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.tvCreatedDate).getVisibility());
    }

    @Test
    public void deleteAsksFirstAndRemovesOnlyWhenConfirmed() {
        MainActivity activity = start();
        scan(activity, R.id.fabScan1, ALICE);
        // Delete asks first. Cancelling leaves the account on screen and in storage, which the
        // fresh start checks.
        act(activity, R.id.action_delete);
        assertEquals("Remove Example: alice@example.com ?", shadowOf(alert()).getTitle().toString());
        click(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, list(activity).getCount());
        assertEquals(1, list(start()).getCount());
        act(activity, R.id.action_delete);
        // Confirming empties the list, brings back the prompt and clears storage, so a new start
        // shows no list.
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llScanQR).getVisibility());
        assertEquals(View.GONE, start().findViewById(R.id.clScan).getVisibility());
    }

    @Test
    public void renameStoresNewIssuerAndUsername() {
        MainActivity activity = start();
        scan(activity, R.id.fabScan1, ALICE);
        // The edit dialog opens filled with the current issuer and username, and confirming shows
        // and stores the new values.
        act(activity, R.id.action_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView issuer = dialog.findViewById(R.id.etIssuer), username = dialog.findViewById(R.id.etUsername);
        assertEquals("Example", issuer.getText().toString());
        assertEquals("alice@example.com", username.getText().toString());
        issuer.setText("Work");
        username.setText("alice");
        click((AlertDialog) dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Work", text(row(activity, 0), R.id.tvIssuer));
        assertEquals("alice", text(row(activity, 0), R.id.textViewLabel));
        assertEquals("Work", text(row(start(), 0), R.id.tvIssuer));
    }

    @Test
    public void rowDeleteIconRemovesThatRow() {
        MainActivity activity = start();
        scan(activity, R.id.fabScan1, ALICE);
        scan(activity, R.id.fabScan, BOB);
        scan(activity, R.id.fabScan, CAROL);
        // The row's own delete icon removes BOB at once, with no confirmation dialog, leaving
        // ALICE and CAROL.
        row(activity, 1).findViewById(R.id.ivDelete).performClick();
        idle();
        assertEquals(2, list(activity).getCount());
        assertEquals("carol", text(row(activity, 1), R.id.textViewLabel));
        assertEquals(2, list(start()).getCount());
    }

    @Test
    public void draggedRowMovesAndOrderIsKept() {
        MainActivity activity = start();
        scan(activity, R.id.fabScan1, ALICE);
        scan(activity, R.id.fabScan, BOB);
        scan(activity, R.id.fabScan, CAROL);
        ((DragSortListView) list(activity)).moveItem(0, 2);
        idle();
        MainActivity restarted = start();
        for (MainActivity shown : new MainActivity[]{activity, restarted}) {
            assertEquals("bob", text(row(shown, 0), R.id.textViewLabel));
            assertEquals("carol", text(row(shown, 1), R.id.textViewLabel));
            assertEquals("alice@example.com", text(row(shown, 2), R.id.textViewLabel));
        }
    }

    @Test
    public void infoShowsVersionAndClosesOnTap() {
        MainActivity activity = start();
        activity.findViewById(R.id.ivInfo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Version - 1.0.7", ((TextView) dialog.findViewById(R.id.tvAppVersion)).getText().toString());
        // Tapping textView4 in the info dialog dismisses it.
        dialog.findViewById(R.id.textView4).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void scannerActivityStarts() {
        // Only checks that the scanner activity can be built through setup without throwing.
        assertNotNull(Robolectric.buildActivity(CaptureActivityAnyOrientation.class).setup().get());
    }
}
