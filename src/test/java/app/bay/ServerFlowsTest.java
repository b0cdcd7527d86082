package app.bay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.fourseasonscarwash.MainActivity;
import ca.tech1st.fourseasonscarwash.R;

import org.junit.After;
import org.junit.Test;

/**
 * Each user flow that reaches the wash server, run against its stand-in. Each test has an account
 * of its own in stubs/washdata.txt.
 */
public class ServerFlowsTest extends AppTest {

    @After
    public void declineCardCharges() throws Exception {
        approveCardCharges(false);
    }

    /**
     * Picks a bay or vacuum and an amount on a paid start screen and taps start.
     */
    void pickAndStart(String unit, String amount) {
        select(R.id.spinnerBay, unit);
        select(R.id.spinnerAmountBay, amount);
        tap(R.id.btnBayStart);
    }

    /**
     * Polls until the balance text matches instead of asserting once, because the text can change
     * after the home screen opens.
     */
    void goHomeAndWaitForBalance(String balance) {
        open(new HomeFragment());
        waitFor(() -> balance.equals(((TextView) view(R.id.textViewBalance)).getText().toString()));
    }

    @Test
    public void bayStartsFromTheBalance() {
        start(1, "U1002");
        tap(R.id.btnBays);
        pickAndStart("Use Bay 3", "$4.00");
        AlertDialog confirm = waitForDialog("Confirm Start");
        assertEquals("Start Bay 3 for $4.00?", message(confirm));
        confirm(confirm);
        waitForScreen(CoinBayThanksFragment.class);
        // The flag is set once the start succeeds, and it stays set until the home screen has
        // shown the balance.
        assertTrue(preferences().getBoolean("checkBalance", false));

        goHomeAndWaitForBalance("Account Balance $8.50");
        // After the home screen shows the new balance, the flag reads false even when true is the
        // default, so the home screen cleared it.
        assertTrue(!preferences().getBoolean("checkBalance", true));
    }

    @Test
    public void vacuumStartsFromTheBalance() {
        start(2, "U1003");
        tap(R.id.btnVacuums);
        // On site 2 the Vacuums button leads straight to this vacuum screen, as
        // homeOpensTheScreensOfItsSite also expects.
        assertTrue(screen() instanceof CvacVacuum2Fragment);
        pickAndStart("Use Vacuum 6", "$3.00");
        confirm(waitForDialog("Confirm Start"));
        waitForScreen(ThankYouFragment.class);
        goHomeAndWaitForBalance("Account Balance $9.50");
    }

    @Test
    public void shortfallIsBoughtWithTheCardThenTheBayStarts() throws Exception {
        // Approval is set before anything starts, so the card purchase asked for below goes
        // through.
        approveCardCharges(true);
        start(3, "U1004");
        tap(R.id.btnBays);
        pickAndStart("Use Bay 2", "$6.00");
        AlertDialog confirm = waitForDialog("Confirm Purchase and Start");
        // Passing the message as the assertion text makes a failure print the dialog's actual
        // wording.
        assertTrue(message(confirm), message(confirm).contains("A purchase of $4.19 is required.\n\nUse Visa 1881\n\nwith expiry 11/30?"));
        confirm(confirm);
        waitForScreen(ThankYouFragment.class);
        // The test expects the $6.00 start to leave nothing, with the card purchase counted.
        goHomeAndWaitForBalance("Account Balance $0.00");
    }

    @Test
    public void amountOverABalanceNotYetCheckedLeavesStartOff() {
        start(1, "U1001");
        // Forces the branch where the balance has not been checked yet. On that branch $4.00 keeps
        // Start clickable, while $20.00, above the $12.50 balance shown, turns it off.
        MainActivity.balanceChecked = false;
        tap(R.id.btnBays);
        select(R.id.spinnerBay, "Use Bay 2");
        select(R.id.spinnerAmountBay, "$4.00");
        assertTrue(view(R.id.btnBayStart).isClickable());
        select(R.id.spinnerAmountBay, "$20.00");
        waitForToast("Please select a lower amount\nAccount Balance $12.50");
        assertFalse(view(R.id.btnBayStart).isClickable());
    }

    @Test
    public void declinedCardStartsNothing() {
        start(4, "U1005");
        tap(R.id.btnBays);
        pickAndStart("Use Bay 5", "$6.00");
        confirm(waitForDialog("Confirm Purchase and Start"));
        AlertDialog declined = waitForDialog("Oops...");
        assertEquals("Cannot complete transaction \n Please try again", message(declined));
        // After the decline the app stays on site 4's bay screen.
        assertTrue(screen() instanceof CoinBayLbayFragment);
        goHomeAndWaitForBalance("Account Balance $2.00");
    }

    @Test
    public void addTimeStartsTheBayAgainFromOneDollar() {
        start(2, "U1006");
        // Opens the thanks screen directly, to reach its Add Time button without a start first.
        open(new CoinBayThanksFragment());
        tap(R.id.btnAddTime);
        assertTrue(screen() instanceof CoinBayTwoFragment);
        pickAndStart("Use Bay 12", "$1.00");
        confirm(waitForDialog("Confirm Start"));
        waitForScreen(CoinBayThanksFragment.class);
        goHomeAndWaitForBalance("Account Balance $11.50");
    }

    @Test
    public void bayAndVacuumStartWithWashCodes() {
        // Wash codes are used here with no account id given.
        start(4, null);
        tap(R.id.btnWashCode);
        tap(R.id.btnUseCoinBayCode);
        assertTrue(screen() instanceof BayCodeFragment);
        select(R.id.spinnerBay, "Use Bay 4");
        enterCode(R.id.btnBayStart, "BAY111");
        waitForScreen(ThankYouFragment.class);

        // Opens the wash code menu directly instead of going back through home.
        open(new WashCodeFragment());
        tap(R.id.btnVacuumCode);
        assertTrue(screen() instanceof VacuumCodeFragment2);
        select(R.id.spinnerBay, "Use Vacuum 2");
        enterCode(R.id.btnBayStart, "VAC111");
        waitForScreen(ThankYouFragment.class);
    }

    @Test
    public void automaticWashFromTheMenuWithTheFreeWashEarned() throws Exception {
        start(4, "U1007");
        // Camera permission is granted first because this flow goes on to the QR scanner.
        grantCamera();
        tap(R.id.btnAutomatic);
        AlertDialog promotion = waitForDialog("Message");
        assertEquals("Wash Wednesdays: every wash $2 off", message(promotion));
        promotion.dismiss();
        assertEquals("You have a earned FREE wash", ((TextView) view(R.id.textViewReward)).getText().toString());
        // With a free wash earned, the button offers the free wash. The $10.00 Deluxe choice
        // therefore does not lower the balance checked below.
        assertEquals("Use Free Wash", ((Button) view(R.id.btnAutomaticStart)).getText().toString());
        select(R.id.spinnerMenu, "Deluxe Wash $10.00");
        tap(R.id.btnAutomaticStart);

        assertTrue(screen() instanceof QrPrepFragment);
        tap(R.id.btnSacn);
        assertTrue(screen() instanceof QrScanFragment);
        scanTellerCode();
        waitForScreen(ThankYouFragment.class);

        // The free wash is used: the count starts again and the balance stays.
        goHomeAndWaitForBalance("Account Balance $12.50");
        tap(R.id.btnAutomatic);
        waitFor(() -> "5 washes away from a free wash".equals(((TextView) view(R.id.textViewReward)).getText().toString()));
    }

    @Test
    public void automaticWashBuysTheShortfall() throws Exception {
        approveCardCharges(true);
        start(3, "U1009");
        tap(R.id.btnAutomatic);
        waitFor(() -> "2 washes away from a free wash".equals(((TextView) view(R.id.textViewReward)).getText().toString()));
        select(R.id.spinnerMenu, "Platinum Plus Rain-X $13.00");
        tap(R.id.btnAutomaticStart);
        AlertDialog confirm = waitForDialog("Confirm Purchase");
        // The $13.00 Platinum Plus wash is above the balance, so a $10.88 card purchase is offered
        // before the wash.
        assertTrue(message(confirm), message(confirm).startsWith("A purchase of $10.88 is required."));
        confirm(confirm);
        waitForScreen(ThankYouFragment.class);
        // The chosen wash is saved under the id of site 3's automatic wash, whose ids begin with
        // AWASH.
        assertEquals("AWASH4", preferences().getString("washChosen", ""));
        goHomeAndWaitForBalance("Account Balance $13.00");
    }

    @Test
    public void automaticWashWithACode() throws Exception {
        start(3, null);
        grantCamera();
        tap(R.id.btnWashCode);
        tap(R.id.btnTouchlessCode);
        assertTrue(screen() instanceof AutomaticCodeFragment);
        enterCode(R.id.btnAutomaticCode, "AUTO11");
        waitForScreen(QrPrepCodeFragment.class);
        tap(R.id.btnSacn);
        assertTrue(screen() instanceof QrScanFragmentTwo);
        scanTellerCode();
        waitForScreen(ThankYouFragment.class);

        open(new AutomaticCodeFragment());
        // Entering the same code a second time must be refused as used, which proves the first
        // pass used it up.
        enterCode(R.id.btnAutomaticCode, "AUTO11");
        waitForToast("Wash code already used");
    }

    @Test
    public void resultCodesShowTheirMessages() {
        start(3, "U1008");
        grantCamera();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        open(new CoinBayFragmentOne());
        select(R.id.spinnerBay, "Use Bay 1");
        // The active network is saved so it can be put back. Setting it to null on the Robolectric
        // shadow makes the app see no connection.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        enterCode(R.id.btnBayStart, "BAY222");
        assertEquals("Please check your network connection and try again.", message(waitForDialog("No Internet Connection")));
        // The network is restored so that the code entries below reach the server.
        shadowOf(network).setActiveNetworkInfo(connected);

        String[][] codeMessages = {
                {"ZZZZZZ", "Invalid wash code"},
                {"USED11", "Wash code already used"},
                {"VAC222", "Wash code valid for vacuums only"},
                {"SNACK1", "Wash code valid for vending products only"},
                {"OLD111", "This wash code is expired"},
                {"AUTO22", "Wash code valid for touchless automatic wash only"}};
        for (String[] codeMessage : codeMessages) {
            enterCode(R.id.btnBayStart, codeMessage[0]);
            waitForToast(codeMessage[1]);
        }

        // The bay code that passes the checks above is refused on the vacuum screen and on the
        // touchless screen, each with its own message.
        open(new VacuumCodeFragment());
        select(R.id.spinnerBay, "Use Vacuum 1");
        enterCode(R.id.btnBayStart, "BAY222");
        waitForToast("Wash code valid for coin bays only");

        open(new AutomaticCodeFragment());
        enterCode(R.id.btnAutomaticCode, "BAY222");
        waitForToast("This wash code can not be used for the touchless automatic wash");

        // commit writes the preferences before it returns, so WaitFragment reads these values when
        // it opens.
        preferences().edit().putString("washChosen", "AWASH1").putString("washAmount", "99.00").commit();
        open(new WaitFragment());
        // The 99.00 amount is expected to be refused, so the transaction failure toast shows.
        waitForToast("Cannot complete transaction \n Please try again");

        preferences().edit().putString("washAmount", "9.00").commit();
        open(new WaitFragment());
        waitForScreen(ThankYouFragment.class);
        open(new WaitFragment());
        AlertDialog notReady = waitForDialog("Not Ready");
        confirm(notReady);
        waitForScreen(HomeFragment.class);
    }
}
