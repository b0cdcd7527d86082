/*
 * Shared base for the app's screens. It bundles checks (connectivity, email and password format,
 * the saved site), message helpers (auth error dialogs, centred toasts) and three AsyncTasks that
 * POST a JSON body to an endpoint under baseUrl. Each task reads a code from the reply and then
 * either swaps content_frame to another fragment or shows an error. The tasks share two outer
 * fields: progressDialog, which each onPreExecute creates and each doInBackground dismisses, and
 * result, which holds the parsed server code. The start* methods launch the tasks with positional
 * arguments, and their order must match the indices each doInBackground reads.
 */
package app.bay;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.fourseasonscarwash.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class WashFragment extends Fragment {

    /**
     * Only one reference is shared by all three tasks. A task started while another runs replaces
     * it, and both tasks then dismiss the newer dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Each task appends a bare endpoint name to this prefix, so the prefix must keep its trailing
     * slash.
     */
    protected final String baseUrl = "https://service.example/carwash/cw.svc/";
    /**
     * Written by whichever task is running. It is reset to "" at the start and again after the
     * response code is read, so "" later means no reply body was parsed.
     */
    private String result;

    /**
     * Returns true in every case here. Because the method is public and not final, subclasses can
     * override it.
     */
    public boolean isReady()
    {
        return true;
    }

    /**
     * Returns true in every case here, and subclasses can override it.
     */
    protected boolean canPay()
    {
        return true;
    }

    /**
     * Returns true only when an active network exists and reports itself connected. Otherwise it
     * shows a dialog and returns false. An exception, such as one from a missing activity, returns
     * false without any dialog.
     */
    protected boolean checkInternetConnection() {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, so the null
            // check must come before isConnected().
            if (netInfo != null && netInfo.isConnected()){
                // Internet Available
                return  true;
            }
            else {
                // No Internet
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("No Internet Connection")
                        .setMessage("Please check your network connection and try again.")
                        .setPositiveButton("Ok", null).show();
                return  false;
            }
        } catch (Exception ex) {
            return  false;
        }
    }

    /**
     * Zero is both the default and the "no site chosen" value. In that case the screen is replaced
     * by LocationFragment, but 0 is still returned, so callers should check for 0 before using the
     * site.
     */
    protected int loadSite() {
        int site = getActivity().getPreferences(Context.MODE_PRIVATE)
                .getInt("site", 0);
        if (site == 0) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new LocationFragment())
                    .commit();
        }

        return site;
    }

    /**
     * Upper-casing makes the match case-insensitive: "v" gives "Visa", "M" gives "MasterCard", and
     * "A" gives "Card". A null brand throws NullPointerException, since nothing guards against it.
     */
    protected String cardTypeName(String cardBrand) {
        if (cardBrand.toUpperCase().equals("V")) {
            return "Visa";
        } else if (cardBrand.toUpperCase().equals("M")) {
            return "MasterCard";
        } else {
            return "Card";
        }
    }

    /**
     * Maps the message to friendlier text by substring, and the first branch that matches wins. A
     * null message throws inside the try, so no dialog appears at all.
     */
    protected void showAuthError(String message) {
        try {
            AlertDialog.Builder alertDialog;

            if (message.contains("The password is invalid")) {
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Oops!")
                        .setMessage("The password is invalid.");
            } else if (message.contains("The email address is already in use by another account.")) {
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Oops!")
                        .setMessage("The email address is already in use by another account.");
            } else if (message.contains("There is no user record corresponding to this identifier.")) {
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Oops!")
                        .setMessage("Email address not found \nPlease try again.");
            } else if (message.contains("operation is sensitive and requires recent authentication. Log in again before retrying this request")) {
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Oops!")
                        .setMessage("Changing your password requires recent authentication. Log in again before retrying this request.");
            } else {
                // Any message that matches none of the known texts falls here, using the alert
                // icon instead of the info icon.
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Oops!")
                        .setMessage("Something went wrong... \nPlease try again..");
            }

            // Every branch only builds the dialog, so the OK button and show() are added once here
            // for all of them.
            alertDialog.setPositiveButton("OK", null).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Casting to LinearLayout and TextView assumes the default toast layout. If either cast or the
     * lookup throws, the exception is swallowed and no toast is shown.
     */
    protected void showToast(String message) {
        try {
            Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
            // Center the toast text
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            // A layout with no children is left alone and the toast is shown with default gravity.
            if (toastLayout.getChildCount() > 0) {
                View messageTextView = toastLayout.getChildAt(0);
                ((TextView) messageTextView).setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
            }
            toast.show();
        } catch (Exception ex) {

        }
    }

    /**
     * The task reads args[0] as the token sent under "pa". For example,
     * startCompletePurchase("abc") posts {"i":<userId>,"pa":"abc"}.
     */
    protected void startCompletePurchase(String accountId) {
        try {
            CompletePurchaseTask completePurchaseTask = new CompletePurchaseTask(getActivity());
            completePurchaseTask.execute(accountId);
        } catch (Exception ex) {

        }
    }

    /**
     * The task reads these by index 0 to 4, so reordering parameters here changes which JSON key
     * each value is sent under. transType selects the endpoint.
     */
    protected void startVerifyTransaction(String transType, String description, String accountId, String washCode, String itemId) {
        try {
            VerifyTransactionTask verifyTransactionTask = new VerifyTransactionTask(getActivity());
            verifyTransactionTask.execute(transType, description, accountId, washCode, itemId);
        } catch (Exception ex) {

        }
    }

    /**
     * CompleteTransactionTask reads args[0] as "d", args[1] as "a" and args[3] as "pa", so the
     * order of the execute arguments decides what is sent.
     */
    protected void startCompleteTransaction(String description, String cardId, String tokenId, String accountId) {
        try {
            CompleteTransactionTask completeTransactionTask = new CompleteTransactionTask(getActivity());
            completeTransactionTask.execute(description, cardId, tokenId, accountId);
        } catch (Exception ex) {

        }
    }

    /**
     * Shows a short toast with its text centred. Any failure while finding or casting the text
     * view is swallowed, and the toast is then not shown.
     */
    protected void showCenteredToast(String message) {
        try {
            Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
            // Center the toast text
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            if (toastLayout.getChildCount() > 0) {
                View messageTextView = toastLayout.getChildAt(0);
                ((TextView) messageTextView).setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
            }
            toast.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Because the pattern is anchored with ^ and $, find() must match the whole string. A null
     * email throws inside the try and returns false.
     */
    protected boolean isValidEmail(String email) {
        try {
            String email_pattern = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$";
            Pattern pattern = Pattern.compile(email_pattern);
            Matcher matcher = pattern.matcher(email);
            if (!matcher.find()) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Accepts lengths 6 to 16 inclusive. For example, "abcde" (5) is rejected, "abcdef" (6) is
     * accepted, and a 17-character password is rejected.
     */
    protected boolean isValidPassword(String password) {
        if (password == null || password.isEmpty() || password.length() < 6 || password.length() > 16) {
            return false;
        }

        return true;
    }

    /**
     * Posts to "impwv". A result of "1" shows ThankYouFragment, and any other outcome shows an
     * error dialog or toast.
     */
    protected class CompleteTransactionTask extends AsyncTask<String, Void, Void> {

        /**
         * Used only to build the progress dialog in onPreExecute.
         */
        private final Context context;

        public CompleteTransactionTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... args) {
            try {
                // Cleared first so the catch block can tell whether a code was parsed before the
                // failure.
                result = "";
                final String token = args[3];
                final String description = args[0];
                final String cardId = args[1];

                URL obj;
                // If no "userId" is stored, the default "" is sent under "i".
                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                String userId = preferences.getString("userId", ""); //Default if value does not exist

                // The body is built by string concatenation with keys i, a, k, d and pa, and the
                // values are inserted as given.
                String urlParameters = "{\"i\":\"" + userId
                        + "\",\"a\":\"" + cardId + "\",\"k\":\"YOUR_API_KEY\""
                        + ",\"d\":\"" + description
                        + "\",\"pa\":\"" + token + "\"}";

                obj = new URL(baseUrl + "impwv");

                HttpsURLConnection con;
                con = (HttpsURLConnection) obj.openConnection();

                //add reqest header
                con.setRequestMethod("POST");
                // The header declares UTF-8 to match the getBytes("UTF-8") encoding used for the
                // body below.
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // Send post request
                con.setDoOutput(true);
                // setDoOutput(true) must be called before getOutputStream, or no body can be sent.
                // Closing the stream finishes the body before the response is requested.
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(urlParameters.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // Blocks until the server replies. A network failure throws here and goes to the
                // catch block with result still "".
                int responseCode = con.getResponseCode();
                // Cleared again so any status other than 200 leaves "" and falls through to the
                // default error message.
                result = "";

                if (responseCode == 200) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));
                    String inputLine = "";
                    String output = "";
                    // Only the last line read is kept, so the JSON reply is expected on a single
                    // line.
                    while ((inputLine = in.readLine()) != null) {
                        output = inputLine;
                    }
                    in.close();

                    // A missing or malformed reply throws here, and the catch block then toasts
                    // because result is still "".
                    final JSONObject jsonObject = new JSONObject(output);
                    // toString() turns either a numeric or a string value into text, so a reply of
                    // 1 or "1" both give "1".
                    result = jsonObject.get("impwvResult").toString();
                }

                // Used for "" and for any code not listed below. A code of "0" gets the shorter
                // message.
                String errorMessage = "Error, Cannot complete transaction \n Please try again";

                // On success the fragment in content_frame is replaced, and no dialog is shown.
                if (result.equals("1")) {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, new ThankYouFragment())
                            .commit();
                } else if (result.equals("0")) {
                    errorMessage = "Cannot complete transaction \n Please try again";
                } else if (result.equals("-1")) {

                }

                // Every result other than "1" gets a dialog, including "" from a status other than
                // 200. The dialog must be built on the UI thread, so it is posted with
                // runOnUiThread.
                if (!result.equals("1")) {
                    // errorMessage is reassigned above, so a final copy is needed for the
                    // anonymous Runnable to capture it.
                    final String e = errorMessage;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle("Oops...")
                                    .setMessage(e)
                                    .setPositiveButton("OK", null).show();
                        }
                    });
                }
            } catch (Exception ex) {
                // Toasts only when result is still "", meaning the failure came before a code was
                // parsed. If a code was parsed and a later UI step threw, nothing is shown.
                try {
                    progressDialog.dismiss();

                    if (result.equals("")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("Error, Cannot complete transaction \n Please try again");
                            }
                        });
                    }
                } catch (Exception ex2) {
                }
            }

            // Reached after the try completes and after the catch block, so the dialog is closed
            // on both paths.
            progressDialog.dismiss();
            return null;
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Completing Transaction");
                progressDialog.setMessage("Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception ex) {

            }
        }

    } ///End CompleteTransactionTask

    /**
     * transType selects the request: "wca" posts to "wca", "t" posts to "s", and any other value
     * posts to "wc".
     */
    protected class VerifyTransactionTask extends AsyncTask<String, Void, Void> {

        private final Context context;

        public VerifyTransactionTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... args) {
            try {
                // Kept so the "wca" success path can store the wash code.
                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                result = "";
                String transType = args[0];
                final String description = args[1];
                final String accountId = args[2];
                final String washCode = args[3];
                final String itemId = args[4];

                URL obj;
                String urlParameters;

                // The "wca" body carries only the key and the wash code.
                if (transType.equals("wca")){
                    urlParameters = "{\"k\":\"YOUR_WASH_CODE_KEY\",\"wc\":\""+ washCode +"\"}";
                    obj = new URL(baseUrl + "wca");
                }else if (transType.equals("t")){
                    // Only the "t" path sends the user and account, read from preferences under
                    // "userId".
                    preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                    String userId = preferences.getString("userId", ""); //Default if value does not exist
                    urlParameters = "{\"i\":\""+ userId + "\",\"a\":\"" + accountId + "\",\"k\":\"YOUR_API_KEY\""
                            + ",\"d\":\"" + description
                            + "\"}";

                    obj = new URL(baseUrl + "s");
                }else{
                    // This branch is taken for any transType other than "wca" or "t", and it adds
                    // description and itemId under "d" and "e".
                    urlParameters = "{\"k\":\"YOUR_WASH_CODE_KEY\",\"wc\":\""+ washCode +"\",\"d\":\"" + description + "\",\"e\":\"" + itemId + "\"}";
                    obj = new URL(baseUrl + "wc");
                }

                HttpsURLConnection con;
                con = (HttpsURLConnection) obj.openConnection();

                //add reqest header
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // Send post request
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(urlParameters.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                int responseCode = con.getResponseCode();
                result = "";

                if (responseCode == 200) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));
                    String inputLine = "";
                    String output = "";
                    while ((inputLine = in.readLine()) != null) {
                        output = inputLine;
                    }
                    in.close();

                    final JSONObject jsonObject = new JSONObject(output);

                    // Each endpoint returns its code under its own key. A transType outside these
                    // three leaves result at "", which produces the default error toast.
                    if (transType.equals("wca")){
                        result = jsonObject.get("wcaResult").toString();
                    }else if (transType.equals("t")) {
                        result = jsonObject.get("sResult").toString();
                    }else if (transType.equals("wc")) {
                        result = jsonObject.get("wcResult").toString();
                    }
                }

                String errorMessage = "Error, Cannot complete transaction \n Please try again";

                if (result.equals("1")) {

                    if (transType.equals("wca")){
                        //Save wash code for wash
                        preferences.edit().putString("washCodeChosen", washCode).apply();

                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.content_frame, new QrPrepCodeFragment())
                                .commit();
                    }else if (transType.equals("t")) {
                        // The match ignores case, so a description such as "Coin Bay 3" leads to
                        // CoinBayThanksFragment.
                        if (description.toUpperCase().contains("BAY"))
                        {
                            //Take to thank you for coin bay purchase screen
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.content_frame, new CoinBayThanksFragment())
                                    .commit();
                        }
                        else {
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.content_frame, new ThankYouFragment())
                                    .commit();
                        }
                    }else {
                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.content_frame, new ThankYouFragment())
                                .commit();
                    }

                } else if (result.equals("0")) {
                    // For wash-code checks a "0" means the code was rejected. For the "t" payment
                    // it gets the generic retry message.
                    errorMessage = (transType.equals("wc") ||  transType.equals("wca")) ? "Invalid wash code" : "Cannot complete transaction \n Please try again";
                } else if (result.equals("-1")) {
                }
                else if (result.equals("-2")) {
                    // Codes -2 to -10 each replace the default text. "-1" and unlisted codes such
                    // as "-7" keep the default message.
                    errorMessage = "Wash code already used";
                }
                else if (result.equals("-3")) {
                    errorMessage = "Wash code valid for vacuums only";
                }
                else if (result.equals("-4")) {
                    errorMessage = "Wash code valid for coin bays only";
                }
                else if (result.equals("-5")) {
                    errorMessage = "Wash code valid for vending products only";
                }
                else if (result.equals("-6")) {
                    errorMessage = "This wash code can not be used for the touchless automatic wash";
                }
                else if (result.equals("-9")) {
                    errorMessage = "This wash code is expired";
                }
                else if (result.equals("-10")) {
                    errorMessage = "Wash code valid for touchless automatic wash only";
                }
                else if (result.equals("-12")) {
                    // Code -12 gets its own dialog, whose OK button returns to HomeFragment. It is
                    // excluded from the toast below so only one message appears.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle("Not Ready")
                                    .setMessage("There is a wash waiting to be processed.  Please try again when the instructions message on the teller does not say \"Please Wait\"")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getFragmentManager()
                                                    .beginTransaction()
                                                    .replace(R.id.content_frame, new HomeFragment())
                                                    .commit();
                                        }
                                    }).show();
                        }
                    });
                }

                // Every outcome other than success or -12, including "" and "-1", ends in a toast
                // built from errorMessage.
                if (!result.equals("1") && !result.equals("-12")) {
                    final String e = errorMessage;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(e);
                        }
                    });
                }
            } catch (Exception ex) {
                // As in the other tasks, a toast is shown only if no code was parsed before the
                // exception.
                try {
                    progressDialog.dismiss();

                    if (result.equals("")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("Error, Cannot complete transaction \n Please try again");
                            }
                        });
                    }
                } catch (Exception ex2) {
                }
            }

            // Closes the dialog after the try completes and after the catch block.
            progressDialog.dismiss();
            return null;
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Verifying Transaction");
                progressDialog.setMessage("Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception ex) {

            }
        }

    } ///End VerifyTransactionTask

    /**
     * Posts to "impwvforwash". Success here is "Y" and the known failure is "N", unlike the
     * numeric codes used by the other two tasks.
     */
    public class CompletePurchaseTask extends AsyncTask<String, Void, Void> {

        private final Context context;

        public CompletePurchaseTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... args) {
            try {
                result = "";
                // The only positional argument, sent under "pa".
                final String token = args[0];

                URL obj;
                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                String userId = preferences.getString("userId", ""); //Default if value does not exist

                // The body carries just the stored user id and the token.
                String urlParameters = "{\"i\":\"" + userId+ "\",\"pa\":\"" + token + "\"}";
                obj = new URL(baseUrl + "impwvforwash");

                HttpsURLConnection con;
                con = (HttpsURLConnection) obj.openConnection();

                //add reqest header
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // Send post request
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(urlParameters.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                int responseCode = con.getResponseCode();
                result = "";

                if (responseCode == 200) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));
                    String inputLine = "";
                    String output = "";
                    while ((inputLine = in.readLine()) != null) {
                        output = inputLine;
                    }
                    in.close();

                    final JSONObject jsonObject = new JSONObject(output);
                    result = jsonObject.get("impwvforwashResult").toString();

                    // Logs the raw code under the tag "myStuff" whenever a 200 reply is parsed.
                    Log.i("myStuff", result);
                }

                String errorMessage = "Error, Cannot complete transaction \n Please try again";

                // "Y" replaces content_frame with ThankYouFragment.
                if (result.equals("Y")) {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, new ThankYouFragment())
                            .commit();
                } else if (result.equals("N")) {
                    // "N" gets the shorter retry message, while "" and other codes keep the
                    // default one.
                    errorMessage = "Cannot complete transaction \n Please try again";
                } else if (result.equals("-1")) {
                }

                // Any result other than "Y", including "" from a status other than 200, shows the
                // error dialog on the UI thread.
                if (!result.equals("Y")) {
                    final String e = errorMessage;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle("Oops...")
                                    .setMessage(e)
                                    .setPositiveButton("OK", null).show();
                        }
                    });
                }
            } catch (Exception ex) {
                // A toast follows only if the exception happened before a code was parsed.
                try {
                    progressDialog.dismiss();

                    if (result.equals("")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("Error, Cannot complete transaction \n Please try again");
                            }
                        });
                    }
                } catch (Exception ex2) {
                }
            }

            // Closes the dialog after the try completes and after the catch block.
            progressDialog.dismiss();
            return null;
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Completing Purchase");
                progressDialog.setMessage("Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception ex) {

            }
        }

    } ///End CompletePurchaseTask
}
