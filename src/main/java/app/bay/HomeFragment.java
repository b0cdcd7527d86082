/*
 * Runs the home screen: sign-in, the account balance and the buttons that open each feature
 * screen. onCreateView reads the activity's private preferences and binds each button to the
 * screen picked by the stored site. It validates the sign-in form before starting AccountTask.
 * AccountTask posts to the server on a background thread. With credentials it signs in and stores
 * the user id, then it always checks the balance. The reply goes into the preferences and into
 * MainActivity's static message and balanceChecked, and the account view is redrawn on the UI
 * thread. The same balance check runs at creation when the user is signed in and a refresh is
 * asked for, or no check has run yet in this process.
 */
package app.bay;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ca.tech1st.fourseasonscarwash.MainActivity;
import ca.tech1st.fourseasonscarwash.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Home screen: signs the user in, checks the balance and opens each of the site's screens.
 */
public class HomeFragment extends WashFragment {

    /**
     * Activity-scoped preferences, the same store LocationFragment writes the site to and
     * AccountTask writes the account to.
     */
    SharedPreferences preferences;
    TextView balanceText;
    View signInLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        balanceText = rootView.findViewById(R.id.textViewBalance);
        signInLayout = rootView.findViewById(R.id.layoutSignIn);
        final EditText emailText = rootView.findViewById(R.id.editTextEmail);
        final EditText passwordText = rootView.findViewById(R.id.editTextPassword);

        // With no site stored, the location choice replaces this screen.
        int site = loadSite();

        // One screen serves every site; four are picked by site 1 to 4, and a null one is not
        // offered there.
        openOnClick(rootView, R.id.btnBays, site, new PBayFragment(), new CoinBayCbayFragment(), new CoinBayAbayFragment(), new CoinBayLbayFragment());
        openOnClick(rootView, R.id.btnVacuums, site, new PvacVacuum1Fragment(), new CvacVacuum2Fragment(), new BalanceVacuumFragment3(), new BalanceVacuumFragment4());
        openOnClick(rootView, R.id.btnAutomatic, site, null, null, new AutomaticWashFragment(), new AutomaticWashFragment2());
        // A list of one screen ignores the site.
        openOnClick(rootView, R.id.btnWashCode, site, new WashCodeFragment());
        openOnClick(rootView, R.id.btnRewards, site, new RewardPointsFragment());
        openOnClick(rootView, R.id.btnPromo, site, new PromoBoardFragment());
        openOnClick(rootView, R.id.btnPrivacy, site, new PrivacyFragment());

        rootView.findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailText.getText().toString().trim();
                String password = passwordText.getText().toString();
                // Only the first failing check shows a toast, so a bad e-mail hides any password
                // problem.
                if (!isValidEmail(email)) {
                    showToast("Please enter a valid email address");
                } else if (!isValidPassword(password)) {
                    showToast("The password must be 6 to 16 characters");
                } else if (checkInternetConnection()) {
                    // Two arguments make AccountTask sign in before the balance check, and it
                    // starts only when checkInternetConnection returns true.
                    new AccountTask().execute(email, password);
                }
            }
        });

        // Draws the stored balance and sign-in state first, so the screen isn't blank while a
        // check runs.
        showAccount();
        // After a successful check, balanceChecked is true and checkBalance is false, so coming
        // back to this screen sends no new request until something sets checkBalance again.
        if (preferences.getBoolean("loggedIn", false)
                && (preferences.getBoolean("checkBalance", false) || !MainActivity.balanceChecked)) {
            // With no arguments, only the balance of the stored user is checked.
            new AccountTask().execute();
        }

        return rootView;
    }

    private void openOnClick(View rootView, int buttonId, int site, Fragment... screens) {
        // For four screens, site 2 picks screens[1] and site 5 or 0 picks null; a single screen is
        // chosen whatever the site.
        final Fragment screen = screens.length == 1 ? screens[0]
                : (site >= 1 && site <= screens.length ? screens[site - 1] : null);
        View button = rootView.findViewById(buttonId);
        if (screen == null) {
            // Alpha 0 keeps the button's place in the layout while hiding it, and
            // setClickable(false) stops taps on it.
            button.setAlpha(0);
            button.setClickable(false);
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap reuses the same Fragment instance made in onCreateView.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, screen).commit();
            }
        });
    }

    private void showAccount() {
        balanceText.setText(preferences.getString("balance", ""));
        // The sign-in form shows only while loggedIn is false.
        signInLayout.setVisibility(preferences.getBoolean("loggedIn", false) ? View.GONE : View.VISIBLE);
    }

    private String post(String endpoint, JSONObject body) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL(baseUrl + endpoint).openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        con.setDoOutput(true);
        OutputStream out = con.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();

        // Only the last line read is kept, so the JSON reply must be on the final line of the
        // body.
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        String output = "";
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            output = inputLine;
        }
        in.close();
        // The value sits under the endpoint name plus "Result", e.g. "signinResult" for "signin"
        // and "balResult" for "bal".
        return new JSONObject(output).get(endpoint + "Result").toString();
    }

    /**
     * With an e-mail and password, signs in first; then checks the balance of the stored user.
     */
    protected class AccountTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(final String... args) {
            try {
                if (args.length == 2) {
                    // "1,<user id>", or "0," and the reason the sign-in was refused.
                    final String reply = post("signin", new JSONObject().put("e", args[0]).put("p", args[1]));
                    if (!reply.startsWith("1,")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAuthError(reply);
                            }
                        });
                        return null;
                    }
                    // substring(2) drops "1,", so "1,U1001" stores the user id "U1001"; apply
                    // updates the in-memory preferences at once, so the balance post below already
                    // sends the new id.
                    preferences.edit().putString("userId", reply.substring(2)).putBoolean("loggedIn", true).apply();
                }

                // "balance,cardType,last4,expiry", or "-1" for an unknown user.
                String reply = post("bal", new JSONObject().put("i", preferences.getString("userId", "")));
                // Example: "12.50,V,4242,12/29" gives four fields and stores "Account Balance
                // $12.50"; "-1" gives one field and changes nothing, though the view is still
                // redrawn.
                String[] fields = reply.split(",");
                if (fields.length == 4) {
                    // The whole reply is kept so other screens can read the card details from it.
                    MainActivity.message = reply;
                    MainActivity.balanceChecked = true;
                    preferences.edit().putString("balance", "Account Balance $" + fields[0])
                            .putBoolean("checkBalance", false).apply();
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAccount();
                    }
                });
            } catch (Exception ex) {
                // Failures show an error only for a sign-in and only while the fragment is
                // attached; a failed balance check alone stays silent.
                if (args.length == 2 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAuthError("");
                        }
                    });
                }
            }
            return null;
        }
    }
}
