/*
 * Base for the app tests. start seeds the activity's preferences, launches MainActivity and, for a
 * signed-in user, waits for the startup balance check. The helpers then act through the current
 * screen in content_frame: tapping, selecting, filling dialogs and reading shown text. Background
 * work is awaited by polling waitFor, which runs main-looper tasks on each round. MainActivity's
 * static account fields are reset before each test, because they outlive any single activity.
 */
package app.bay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.fourseasonscarwash.MainActivity;
import ca.tech1st.fourseasonscarwash.R;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as a user does: MainActivity started by Robolectric, screens driven through their
 * views, the wash server stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set by start; the helpers below need start to have run first.
     */
    MainActivity activity;

    @Before
    public void resetAccount() {
        MainActivity.message = "";
        MainActivity.balanceChecked = false;
    }

    /**
     * Starts the app with a stored site and, when userId isn't null, a signed-in user.
     */
    void start(int site, String userId) {
        // The activity's own preferences, as getPreferences names them.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
        // Written before the activity is built, so HomeFragment reads the site and user in its
        // first onCreateView.
        editor.putInt("site", site);
        if (userId != null) {
            editor.putString("userId", userId).putBoolean("loggedIn", true);
        }
        // commit writes synchronously, so the values are in place before the activity starts.
        editor.commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        if (userId != null) {
            // A signed-in start makes HomeFragment run a balance check, since balanceChecked was
            // reset; waiting here keeps that reply from landing in the middle of a test.
            waitFor(() -> MainActivity.balanceChecked);
        }
    }

    void grantCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    CameraSource cameraSource() {
        // Works only on a screen with a field named cameraSource.
        return ReflectionHelpers.getField(screen(), "cameraSource");
    }

    /**
     * The screen's own barcode processor, which its detector hands each frame's detections to.
     */
    @SuppressWarnings("unchecked")
    Detector.Processor<Barcode> barcodeProcessor() throws Exception {
        // Finds the processor by its field type rather than by name and returns the first field
        // that matches.
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                return (Detector.Processor<Barcode>) field.get(cameraSource().detector);
            }
        }
        throw new AssertionError("Detector holds no processor");
    }

    /**
     * The teller's QR code, as a working barcode engine reports it.
     */
    static Detector.Detections<Barcode> tellerCode() {
        // Reported under key 0 with default frame metadata.
        Barcode teller = new Barcode();
        teller.rawValue = "tech1stautoteller";
        teller.displayValue = "tech1stautoteller";
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, teller);
        return new Detector.Detections<>(items, new Frame.Metadata(), true);
    }

    void scanTellerCode() throws Exception {
        // Hands the detections straight to the screen's processor, with no camera frame involved.
        barcodeProcessor().receiveDetections(tellerCode());
        idle();
    }

    SharedPreferences preferences() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    void idle() {
        // Advances the main looper clock by 50 ms, running tasks posted in that time, such as
        // runOnUiThread work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    void waitFor(BooleanSupplier condition) {
        // The 20-second limit is in wall-clock time; each round runs main-looper tasks, checks the
        // condition, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The message names the current screen and last toast to show where the flow
                // stopped.
                fail("timed out; screen " + screen().getClass().getSimpleName() + ", toast " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void open(Fragment screen) {
        activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, screen).commit();
        idle();
    }

    Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    <T extends Fragment> T waitForScreen(Class<T> type) {
        waitFor(() -> type.isInstance(screen()));
        return type.cast(screen());
    }

    <T extends View> T view(int id) {
        // Looks only inside the current screen's view, not in dialogs or the activity.
        return screen().getView().findViewById(id);
    }

    /**
     * Taps a control, which must be clickable as a user sees it.
     */
    void tap(int id) {
        View control = view(id);
        // Hidden buttons, such as those openOnClick sets to alpha 0, fail here instead of being
        // clicked unseen.
        assertTrue("not clickable: " + control, control.isClickable() && control.getAlpha() > 0);
        control.performClick();
        idle();
    }

    void select(int spinnerId, String label) {
        Spinner spinner = view(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches the item's toString exactly; a missing label fails the test.
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        fail(label + " not offered");
    }

    AlertDialog waitForDialog(String title) {
        // Waits until the newest dialog is a showing AlertDialog with exactly this title.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(shadowTitle(ShadowDialog.getLatestDialog())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String shadowTitle(Dialog dialog) {
        // Reads the appcompat alert title view; a dialog without one gives null and never matches.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Opens a code screen's dialog and uses the code in it.
     */
    void enterCode(int buttonId, String code) {
        tap(buttonId);
        // Assumes the tap just opened the dialog holding the code field.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittextWashCode)).setText(code);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    String balance() {
        return preferences().getString("balance", "");
    }

    /**
     * The billing stand-in of the wash server declines a card charge until a test approves it.
     */
    static void approveCardCharges(boolean approve) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://service.example/stub/billing").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            // The boolean is written as a quoted string, so the body is {"approve":"true"} or
            // {"approve":"false"}.
            out.write(("{\"approve\":\"" + approve + "\"}").getBytes("UTF-8"));
        }
        // Fails the test unless the server answers 200.
        assertEquals(200, con.getResponseCode());
    }

    /**
     * The texts that the current screen shows, one a line.
     */
    String shownTexts() {
        StringBuilder texts = new StringBuilder();
        addTexts(screen().getView(), texts);
        return texts.toString();
    }

    private static void addTexts(View view, StringBuilder texts) {
        // A hidden or fully transparent view is skipped along with all its children, as a user
        // wouldn't see them.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        // Button and EditText both extend TextView, so they are tested first, or they would be
        // printed as plain text.
        if (view instanceof Button) {
            texts.append('[').append(((Button) view).getText()).append("]\n");
        } else if (view instanceof EditText) {
            // Prints the hint followed by a blank, not any typed text.
            texts.append(((EditText) view).getHint()).append(": ____\n");
        } else if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
