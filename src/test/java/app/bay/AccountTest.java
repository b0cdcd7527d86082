/*
 * Drives the sign-in form on the home screen with AppTest's helpers. It checks that a successful
 * sign-in stores the user and balance, that a bay screen then reads the card details, that a
 * refused password leaves the user signed out, and that invalid input never reaches the server.
 */
package app.bay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.fourseasonscarwash.MainActivity;
import ca.tech1st.fourseasonscarwash.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * Fills both fields, then taps through tap, which also fails if the button is hidden.
     */
    void signIn(String email, String password) {
        ((EditText) view(R.id.editTextEmail)).setText(email);
        ((EditText) view(R.id.editTextPassword)).setText(password);
        tap(R.id.btnSignIn);
    }

    @Test
    public void signInChecksTheBalanceThatTheBayScreensRead() {
        // Site 1 with no stored user, so the sign-in form is visible and no balance check runs at
        // start.
        start(1, null);
        signIn("driver@example.com", "secret1");
        // The home screen shows the account once the balance check has ended.
        waitFor(() -> ((TextView) view(R.id.textViewBalance)).getText().length() > 0);
        assertTrue(MainActivity.balanceChecked);

        assertEquals("U1001", preferences().getString("userId", ""));
        assertTrue(preferences().getBoolean("loggedIn", false));
        assertEquals("Account Balance $12.50", balance());
        // The full four-field reply kept in MainActivity.message, which the bay screen reads
        // below.
        assertEquals("12.50,V,4242,12/29", MainActivity.message);
        assertEquals(View.GONE, view(R.id.layoutSignIn).getVisibility());
        assertEquals("Account Balance $12.50", ((TextView) view(R.id.textViewBalance)).getText().toString());

        // At site 1 the bays button opens PBayFragment.
        tap(R.id.btnBays);
        select(R.id.spinnerBay, "Use Bay 1");
        select(R.id.spinnerAmountBay, "$20.00");
        tap(R.id.btnBayStart);
        AlertDialog confirm = waitForDialog("Confirm Purchase and Start");
        // $20.00 chosen against a $12.50 balance leaves a shortfall of $7.50, charged to the card
        // the balance reply named, type V ending 4242.
        assertTrue(message(confirm), message(confirm).contains("A purchase of $7.50 is required.\n\nUse Visa 4242"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        start(1, null);
        signIn("driver@example.com", "wrong-password");
        // The dialog text is the reason the server gave after "0,".
        assertEquals("The password is invalid.", message(waitForDialog("Oops!")));
        assertFalse(preferences().getBoolean("loggedIn", false));
        assertEquals(View.VISIBLE, view(R.id.layoutSignIn).getVisibility());
    }

    @Test
    public void invalidEmailOrPasswordIsRefusedBeforeAnyCall() {
        start(1, null);
        // Offline: a call would show the "No Internet Connection" dialog.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Expected to fail isValidEmail, so the email toast shows and the password isn't checked.
        signIn("driver@example", "secret1");
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        // "short" has 5 characters, one fewer than the minimum of 6.
        signIn("driver@example.com", "short");
        assertEquals("The password must be 6 to 16 characters", ShadowToast.getTextOfLatestToast());
        // No dialog at all means checkInternetConnection was never reached, so no request was
        // tried.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(preferences().getBoolean("loggedIn", false));
    }
}
