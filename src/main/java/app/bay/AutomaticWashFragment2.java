/*
 * Shows the automatic wash menu in a spinner and decides whether the account balance covers the
 * chosen wash. It then sends the user either to QR preparation or to a card purchase for the
 * shortfall. onCreateView reads the saved balance and login flag from the activity's private
 * preferences, fills the spinner with built-in labels and starts MenuLoadTask. That task posts to
 * the menu, bonus and promotion endpoints in turn, then rebuilds the spinner on the UI thread.
 * Selecting a wash sets amount, washCode and needsPurchase, which startWash reads; the choice is
 * saved as "washChosen" and "washAmount" before moving on.
 */
package app.bay;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ca.tech1st.fourseasonscarwash.MainActivity;
import ca.tech1st.fourseasonscarwash.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AutomaticWashFragment2 extends WashFragment {

    Spinner washSpinner;
    Button startButton;
    /**
     * Copied from preferences once in onCreateView, so a login after the view is built is not seen
     * until it is recreated.
     */
    Boolean loggedIn;
    TextView rewardText;
    String selectedItem;
    /**
     * "WASH" plus the spinner position, e.g. "WASH2" for the second wash row; startWash stores it
     * with an "L" prefix, giving "LWASH2".
     */
    String washCode;
    /**
     * Price text cut from the end of the selected label, e.g. "10.00" from "Regular Wash $10.00".
     */
    String amount;
    /**
     * Raw preference text; parsing strips "Account Balance $", so "Account Balance $7.50" reads as
     * 7.50.
     */
    String balance;
    SharedPreferences prefs;

    //menu variables
    private String speedyWashLabel = "Speedy Wash $9.00";
    private String regularWashLabel = "Regular Wash $10.00";
    private String platinumWashLabel = "Platinum Wash $11.00";
    private String platinumPlusWashLabel = "Platinum Plus Rain-X $13.00";
    private String speedyWashPrice = "9.00";
    private String regularWashPrice = "10.00";
    private String platinumWashPrice = "11.00";
    private String platinumPlusWashPrice = "13.00";

    //bonus count, promo
    private String bonusCount = "";

    //purchase prompt calc
    boolean needsPurchase = false;
    /**
     * Filled only when the balance is short and MainActivity.balanceChecked is true; e.g. a 10.00
     * wash with a 7.50 balance gives amountDue 2.50 and amountDueText "2.50".
     */
    double balanceAmount = 0;
    double priceAmount = 0;
    double amountDue = 0;
    String amountDueText = "";

    //promotion variables
    boolean promoActive = false;
    String promoMessage = "";
    /**
     * Set before the promotion request is sent, so that request goes out at most once per fragment
     * instance, even if it fails.
     */
    boolean cpMessageFetched = false;


    /**
     * Each call starts a new MenuLoadTask bound to the current activity; onCreateView calls it
     * once the spinner and button exist.
     */
    protected void loadMenu() {
        MenuLoadTask ml = new MenuLoadTask(getActivity());
        ml.execute();
    }

    /**
     * Runs from the start button; the button is clickable only after a selection has set amount,
     * washCode and needsPurchase. Any exception is swallowed and the click does nothing.
     */
    public void startWash() {
        try {
            if (needsPurchase) {
                //accounting for insufficient account balance
                if (checkInternetConnection() && isReady() && canPay()) {

                    // MainActivity.message is split on commas, and fields 1 to 3 are used as card
                    // type, number and expiry. A message with fewer than four fields throws, and
                    // the catch below drops the click.
                    String[] cardParts = MainActivity.message.split(",");
                    String cardType = cardParts[1];
                    String cardNumber = cardParts[2];
                    String cardExpiry = cardParts[3];
                    String cardTypeName = cardTypeName(cardType);

                    AlertDialog.Builder dlg = new AlertDialog.Builder(this.getActivity());
                    dlg.setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle("Confirm Purchase")
                            .setMessage("A purchase of $" + amountDueText + " is required.\n\n" +
                                    "Use " + cardTypeName + " " + cardNumber +
                                    "\n\nwith expiry " + cardExpiry + "?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Both preferences are written before the purchase starts, so
                                    // the wash and its full price are recorded along with the
                                    // shortfall payment.
                                    prefs.edit().putString("washChosen", "L" + washCode).apply();
                                    prefs.edit().putString("washAmount", amount).apply();
                                    // The shortfall goes with two decimals, so 8.5 goes out
                                    // as "8.50", as the dialog shows it.
                                    startCompletePurchase(String.format(Locale.US, "%.02f", amountDue));
                                }
                            })
                            .setNegativeButton("Cancel ", null).show();

                }

            } else {
                // When the balance covers the wash, there is no purchase step and the flow goes
                // straight to QR preparation.
                if (checkInternetConnection() && isReady() && canPay()) {
                    prefs.edit().putString("washChosen", "L" + washCode).apply();
                    // The free case is read from the caption, which MenuLoadTask sets to "Use Free
                    // Wash" when the bonus count is "0".
                    if (startButton.getText().toString().contains("Free")) {
                        prefs.edit().putString("washAmount", "0").apply(); //passing value of 0 if using a free wash
                    } else {
                        prefs.edit().putString("washAmount", amount).apply();
                    }
                    // Replacing the content frame hands the flow to QrPrepFragment.
                    FragmentManager fragmentManager2 = getFragmentManager();
                    FragmentTransaction qrprep = fragmentManager2.beginTransaction();
                    qrprep.replace(R.id.content_frame, new QrPrepFragment()).commit();
                }
            }
        } catch (Exception ex) {

        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_automaticl, container, false);
        // Activity-level preferences, so these keys are shared with any other code using this
        // activity's getPreferences.
        prefs = this.getActivity().getPreferences(Context.MODE_PRIVATE);
        balance = prefs.getString("balance", "");
        loggedIn = prefs.getBoolean("loggedIn", false);


        rewardText = v.findViewById(R.id.textViewReward);
        startButton = v.findViewById(R.id.btnAutomaticStart);
        // Starts unclickable; only a selection the balance can cover, or one that needs a checked
        // purchase, makes it clickable.
        startButton.setClickable(false);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWash();
            }

        });


        washSpinner = v.findViewById(R.id.spinnerMenu);
        // Row 0 is a prompt that isEnabled keeps from being picked in the dropdown, so wash rows
        // start at position 1.
        String[] washes = new String[]{"Choose your wash", speedyWashLabel, regularWashLabel, platinumWashLabel};
        ArrayAdapter<String> washesAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_dropdown_item, washes) {

            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };


        washSpinner.setAdapter(washesAdapter);

        washSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedItem = washSpinner.getSelectedItem().toString();
                selectedItem = washSpinner.getSelectedItem().toString();
                // The prompt row can still be reported, e.g. when the adapter is first set, so
                // this test keeps it from setting amount or washCode.
                if (!selectedItem.equals("Choose your wash")) {
                    // The last five characters hold the price: "Speedy Wash $9.00" gives "$9.00",
                    // then "9.00" once "$" is removed.
                    amount = selectedItem.substring(selectedItem.length() - 5);
                    amount = amount.replace("$", "");
                    amount = amount.trim();
                    washCode = String.valueOf(washSpinner.getSelectedItemPosition());
                    washCode = "WASH" + washCode;

                    try {
                        if (loggedIn) {
                            // The button is enabled when the price fits the balance, e.g. 9.00 ≤
                            // 12.50, or when the caption offers a free wash. A balance that won't
                            // parse throws, the catch drops it, and the button is left as it was.
                            if (Double.parseDouble(amount) <= Double.parseDouble(balance.replace("Account Balance $", "").trim())
                                    || startButton.getText().toString().toUpperCase().contains("FREE")) {
                                startButton.animate().alpha(1.0f).setDuration(50);
                                startButton.setClickable(true);
                                needsPurchase = false;

                            } else {
                                // A shortfall can be paid only after MainActivity has checked the
                                // balance; otherwise the button stays off and the user is asked
                                // for a cheaper wash.
                                if (MainActivity.balanceChecked) {
                                    needsPurchase = true;
                                    balanceAmount = Double.parseDouble(balance.replace("Account Balance $", "").trim());
                                    priceAmount = Double.parseDouble(amount.replace("$", "").trim());
                                    amountDue = priceAmount - balanceAmount;
                                    amountDueText = String.format("%.02f", amountDue);

                                    startButton.animate().alpha(1.0f).setDuration(400);
                                    startButton.setClickable(true);

                                } else {
                                    startButton.setClickable(false);
                                    showToast("Please select a lower amount" + "\n" + balance);
                                }
                            }
                        } else {
                            // Without a login, no branch enables the button, so the toast is the
                            // only response.
                            showToast("You must be logged in");
                        }

                    } catch (Exception ex) {

                    }


                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        loadMenu();

        return v;
    }


    //Loads the wash menu, bonus count and promotion message in the background
    protected class MenuLoadTask extends AsyncTask<String, Void, Void> {
        /**
         * Used only to build the progress dialog in onPreExecute.
         */
        private final Context context;

        public MenuLoadTask(Context context) {
            this.context = context;

        }

        /**
         * Runs the three requests in order: the menu first, then the bonus and promotion requests
         * only when the menu result holds a comma. It ends by posting a runnable that updates the
         * views on the UI thread.
         */
        @Override
        protected Void doInBackground(String... strings) {
            try {


                URL url = null;

                //lmenu - load wash menu
                url = new URL("https://www.washserver.example/app/cw.svc/lmenu");
                // The pause blocks only this background thread.
                SystemClock.sleep(200);
                HttpsURLConnection client = (HttpsURLConnection) url.openConnection();

                // The menu and promotion requests send an empty body; only the bonus request
                // carries data.
                String data = "";

                client.setRequestMethod("POST");
                client.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                client.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(client.getOutputStream());
                wr.writeBytes(data);

                wr.flush();
                wr.close();

                int responseCode = client.getResponseCode();
                String inputLine = "";
                String consoleResponse = "";
                JSONObject jsonObject;

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(client.getInputStream()));
                    // Only the last line of the body is kept, and it must be a JSON object holding
                    // "lmenuResult".
                    while ((inputLine = in.readLine()) != null) {
                        consoleResponse = inputLine;
                    }
                    in.close();
                    jsonObject = new JSONObject(consoleResponse);
                    consoleResponse = jsonObject.get("lmenuResult").toString();

                } else {
                    // A non-OK status leaves the result empty, so the built-in labels stay in use.
                    consoleResponse = "";
                }


                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    // A result without a comma keeps the default labels and skips the bonus and
                    // promotion requests as well.
                    if (consoleResponse.contains(",")) {
                        //build wash menu
                        String[] wash = consoleResponse.split(",");
                        // At least four entries are needed; fewer throw, and the catch dismisses
                        // the progress dialog without rebuilding the spinner.
                        speedyWashLabel = wash[0];
                        regularWashLabel = wash[1];
                        platinumWashLabel = wash[2];
                        platinumPlusWashLabel = wash[3];
                        // Same last-five-characters rule as the selection handler, with spaces
                        // also removed, e.g. "Wash $ 9.00" gives "9.00".
                        speedyWashPrice = speedyWashLabel.substring(speedyWashLabel.length() - 5);
                        speedyWashPrice = speedyWashPrice.replace("$", "");
                        speedyWashPrice = speedyWashPrice.trim();
                        speedyWashPrice = speedyWashPrice.replace(" ", "").trim();
                        regularWashPrice = regularWashLabel.substring(regularWashLabel.length() - 5);
                        regularWashPrice = regularWashPrice.replace("$", "");
                        regularWashPrice = regularWashPrice.trim();
                        regularWashPrice = regularWashPrice.replace(" ", "").trim();
                        platinumWashPrice = platinumWashLabel.substring(platinumWashLabel.length() - 5);
                        platinumWashPrice = platinumWashPrice.replace("$", "");
                        platinumWashPrice = platinumWashPrice.trim();
                        platinumWashPrice = platinumWashPrice.replace(" ", "").trim();
                        platinumPlusWashPrice = platinumPlusWashLabel.substring(platinumPlusWashLabel.length() - 5);
                        platinumPlusWashPrice = platinumPlusWashPrice.replace("$", "");
                        platinumPlusWashPrice = platinumPlusWashPrice.trim();
                        platinumPlusWashPrice = platinumPlusWashPrice.replace(" ", "").trim();


                        //fbonus
                        String user = prefs.getString("userId", "");
                        // The user id from preferences is placed into the JSON text by plain
                        // concatenation.
                        String request = "{\"equip\":\"WASH\",\"user\":\"" + user + "\"}";
                        url = new URL("https://www.washserver.example/app/cw.svc/fbonus");
                        client = (HttpsURLConnection) url.openConnection();
                        client.setRequestMethod("POST");
                        client.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        client.setDoOutput(true);
                        wr = new DataOutputStream(client.getOutputStream());
                        // Sent as UTF-8 bytes, whereas writeBytes, used for the empty bodies,
                        // keeps only the low byte of each char.
                        wr.write(request.getBytes("UTF-8"));
                        wr.flush();
                        wr.close();

                        // On a non-OK status, bonusCount keeps its earlier value.
                        if (client.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(client.getInputStream()));
                            while ((inputLine = in.readLine()) != null) {
                                bonusCount = inputLine;
                            }
                            in.close();
                            jsonObject = new JSONObject(bonusCount);
                            bonusCount = jsonObject.get("fbonusResult").toString();
                        }

                        //cpmsg - promotion messages
                        if (!cpMessageFetched) {
                            cpMessageFetched = true;
                            url = new URL("https://www.washserver.example/app/cw.svc/cpmsg");
                            client = (HttpsURLConnection) url.openConnection();

                            data = "";

                            client.setRequestMethod("POST");
                            client.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            client.setDoOutput(true);

                            wr = new DataOutputStream(client.getOutputStream());
                            wr.writeBytes(data);

                            wr.flush();
                            wr.close();

                            if (client.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                                consoleResponse = "";
                                BufferedReader in = new BufferedReader(
                                        new InputStreamReader(client.getInputStream()));
                                while ((inputLine = in.readLine()) != null) {
                                    consoleResponse = inputLine;
                                }
                                in.close();
                                jsonObject = new JSONObject(consoleResponse);
                                consoleResponse = jsonObject.get("cpmsgResult").toString();
                                // An "ON," prefix marks an active promotion and the rest is its
                                // text, e.g. "ON,Half price today" gives "Half price today".
                                if (consoleResponse.startsWith("ON,")) {
                                    promoActive = true;
                                    promoMessage = consoleResponse.replace("ON,", "");
                                } else {
                                    promoActive = false;
                                }
                            }
                        } else {
                            // On later runs the promotion is switched off, so its dialog is shown
                            // only after the first fetch.
                            promoActive = false;
                        }
                    }
                }

                // All view updates happen in this runnable on the UI thread; it also runs when the
                // menu call failed, so the defaults still fill the spinner.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        // Maps the count to text: "" or "-1" gives a blank, "0" a free wash and
                        // new button caption, "1" singular text, and any other value is shown as a
                        // number.
                        if (bonusCount.equals("") || bonusCount.equals("-1")) {
                            rewardText.setText(" ");
                        } else if (bonusCount.equals("0")) {
                            rewardText.setText("You have a earned FREE wash");
                            startButton.setText("Use Free Wash");
                        } else if (bonusCount.equals("1")) {
                            rewardText.setText("1 wash away from a free wash");
                        } else {
                            rewardText.setText(bonusCount + " washes away from a free wash");
                        }


                        String[] washes;

                        // The fourth server entry is left out when its label contains "notinuse",
                        // giving four rows instead of five.
                        if (platinumPlusWashLabel.contains("notinuse")) {
                            washes = new String[]{"Choose your wash", speedyWashLabel, regularWashLabel, platinumWashLabel};
                        } else {
                            washes = new String[]{"Choose your wash", speedyWashLabel, regularWashLabel, platinumWashLabel, platinumPlusWashLabel};
                        }
                        ArrayAdapter<String> washesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, washes) {

                            @Override
                            public boolean isEnabled(int position) {
                                if (position == 0) {
                                    return false;
                                } else {
                                    return true;
                                }
                            }
                        };

                        washSpinner.setAdapter(washesAdapter);
                        // Dismissed here on success and in the catch on failure, so the
                        // non-cancelable dialog is closed on both paths.
                        progressDialog.dismiss();

                        if (promoActive) {
                            AlertDialog.Builder alertMsg = new AlertDialog.Builder(getActivity());
                            alertMsg.setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle("Message")
                                    .setMessage(promoMessage)
                                    .setNegativeButton("OK", null).show();
                        }

                    }
                });
            } catch (Exception ex) {
                // Any failure, including JSON or index errors, ends here without showing a
                // message.
                progressDialog.dismiss();
            }

            return null;
        }

        @Override

        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up before the first
            // request starts.
            try {
                //instantiate it within the onPreExecute method
                progressDialog = new ProgressDialog(this.context);
                progressDialog.setTitle("One moment");
                progressDialog.setMessage("Please Wait...");
                progressDialog.show();
                progressDialog.setCancelable(false);
            } catch (Exception ex) {

            }
        }


    }

}
