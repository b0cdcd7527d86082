/*
 * Lets a logged-in user pick an automatic wash from a spinner and then either go straight to the
 * QR screen or confirm a card purchase for the part the account balance does not cover.
 * onCreateView reads the stored balance and login flag, builds a default three-item spinner and
 * starts MenuLoadTask. That task fetches the live menu labels and a reward count in the
 * background, then rebuilds the spinner and reward text on the UI thread. Choosing a wash sets
 * washAmount, washCode, purchaseRequired and amountDue, and submitWash later reads those fields.
 */
package app.bay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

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

public class AutomaticWashFragment extends WashFragment {

    TextView rewardText;
    Spinner washSpinner;
    Button startButton;
    Boolean loggedIn;
    String selectedItem;
    String washCode;
    String washAmount;
    String balance;
    SharedPreferences preferences;
	/**
	 * Default labels are shown until the menu call answers. Each label must end in its price,
	 * because the price is always cut from its last five characters.
	 */
	private String speedyWashLabel      = "Speedy Wash $9.00";
    private String regularWashLabel     = "Regular Wash $10.00";
    private String platinumWashLabel    = "Platinum Wash $11.00";
    private String platinumPlusWashLabel = "Platinum Plus Rain-X $13.00";
    /**
     * These are overwritten from the fetched labels. "Regular Wash $10.00" gives "10.00", and
     * "Speedy Wash $9.00" gives "$9.00", which becomes "9.00" once the "$" is removed.
     */
    private String speedyWashPrice      = "9.00";
    private String regularWashPrice     = "10.00";
    private String platinumWashPrice    = "11.00";
    private String platinumPlusWashPrice= "13.00";
    /**
     * Stays "" until the reward call answers with HTTP 200. The UI treats "" and "-1" as no
     * reward, "0" as a free wash now, and any other value as a count of washes still to go.
     */
    private String freeWashStatus = "";
    /**
     * Set by the spinner listener when the chosen price exceeds the balance; submitWash then shows
     * the card dialog instead of going straight to the QR screen.
     */
    boolean purchaseRequired = false;
    double balanceAmount = 0;
    double washAmountValue = 0;
    double amountDue = 0;
    String amountDueText = "";

    protected void loadMenu()
	{
		// The task is given the activity as its context so it can build its progress dialog there.
		MenuLoadTask menuLoadTask = new MenuLoadTask(getActivity());
		menuLoadTask.execute();
	}

    protected class MenuLoadTask extends AsyncTask<String, Void, Void>
    {
        private final Context context;

        public MenuLoadTask( Context c )
        {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {
            try
			{
				progressDialog = new ProgressDialog(context);
				progressDialog.setTitle( "One moment");
				progressDialog.setMessage( "Please Wait...");
				progressDialog.show();
				progressDialog.setCancelable(false);
            }
            catch(Exception ignored)
			{
			}
        }

        @Override
        protected Void doInBackground(String... arg0) {
            try
            {
                URL url = new URL("https://api.company.example/washapp/cw.svc/amenu");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                // The menu request sends an empty body.
                os.writeBytes("");

                os.flush();
                os.close();

                String console = "";
                int code = conn.getResponseCode();
                if (code == 200)
                    {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String strCurrentLine = "";
                    // Only the last line read is kept, so the response's JSON object must be on
                    // its final line.
                    while ((strCurrentLine = br.readLine()) != null)
                    {
                        console = strCurrentLine;
                    }
                    br.close();
                    JSONObject jsonObject = new JSONObject(console);
                    console = jsonObject.get("amenuResult").toString();
                    }

                // At least four comma-separated parts are needed. Fewer parts throw on the
                // indexing, and the catch then only dismisses the dialog, so the default spinner
                // stays.
                if(code == 200 && console.contains(",")) {
                    String[] menu = console.split(",");
                    speedyWashLabel = menu[0];
                    regularWashLabel = menu[1];
                    platinumWashLabel = menu[2];
                    platinumPlusWashLabel = menu[3];

                    speedyWashPrice = speedyWashLabel.substring(speedyWashLabel.length() - 5);
                    speedyWashPrice = speedyWashPrice.replace("$", "").trim();
                    // Spaces are stripped as well, so a label ending "$ 9.50" gives " 9.50" and
                    // then "9.50".
                    speedyWashPrice = speedyWashPrice.replace(" ", "").trim();

                    regularWashPrice = regularWashLabel.substring(regularWashLabel.length() - 5);
                    regularWashPrice = regularWashPrice.replace("$", "").trim();
                    regularWashPrice = regularWashPrice.replace(" ", "").trim();

                    platinumWashPrice = platinumWashLabel.substring(platinumWashLabel.length() - 5);
                    platinumWashPrice = platinumWashPrice.replace("$", "").trim();
                    platinumWashPrice = platinumWashPrice.replace(" ", "").trim();

                    platinumPlusWashPrice = platinumPlusWashLabel.substring(platinumPlusWashLabel.length() - 5);
                    platinumPlusWashPrice = platinumPlusWashPrice.replace("$", "").trim();
                    platinumPlusWashPrice = platinumPlusWashPrice.replace(" ", "").trim();

                    // A missing userId is sent as an empty string.
                    String userId=  preferences.getString("userId", "");

                    URL url2 = new URL("https://api.company.example/washapp/cw.svc/fbonus");
                    HttpsURLConnection conn2 = (HttpsURLConnection) url2.openConnection();
                    // The body is {"equip":"WASH","user":userId}.
                    String bodyParms = new JSONObject().put("equip", "WASH").put("user", userId).toString();
                    conn2.setRequestMethod("POST");
                    conn2.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn2.setDoOutput(true);

                    DataOutputStream os2 = new DataOutputStream(conn2.getOutputStream());
                    os2.write(bodyParms.getBytes("UTF-8"));

                    os2.flush();
                    os2.close();
                    // On any status other than 200, freeWashStatus keeps its earlier value, and
                    // the reward text is blanked unless a count was already loaded.
                    if(conn2.getResponseCode() == 200) {
                        BufferedReader br2 = new BufferedReader(new InputStreamReader(conn2.getInputStream()));

                        String strCurrentLine2 = "";
                        while ((strCurrentLine2 = br2.readLine()) != null){
                            freeWashStatus = strCurrentLine2;
                        }
                        br2.close();
                        JSONObject jsonObject = new JSONObject(freeWashStatus);
                        freeWashStatus= jsonObject.get("fbonusResult").toString();
                    }
                }
                // Views may only be touched on the main thread. This runnable also runs when the
                // menu call failed or had no commas, and it then rebuilds the spinner from the
                // default labels.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(freeWashStatus.equals("") || freeWashStatus.equals("-1")) {
                            rewardText.setText(" ");
                        } else {
                            // The "Free" in the new button text is the flag both the spinner
                            // listener and submitWash test to treat the wash as free.
                            if (freeWashStatus.equals("0")) {
                                rewardText.setText("You have a earned FREE wash");
                                startButton.setText("Use Free Wash");
                            } else if (freeWashStatus.equals("1")) {
                                rewardText.setText("1 wash away from a free wash");
                            } else {
                                rewardText.setText(freeWashStatus + " washes away from a free wash");
                            }
                        }
                        String [] items;
                        // A fourth label containing "notinuse" drops that wash from the list.
                        if (platinumPlusWashLabel.contains("notinuse"))
                            items = new String[]{"Choose your wash", speedyWashLabel, regularWashLabel, platinumWashLabel};
                        else
                            items = new String[]{"Choose your wash", speedyWashLabel, regularWashLabel, platinumWashLabel, platinumPlusWashLabel};
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items) {
                            @Override
                            public boolean isEnabled(int position) {
                                // Position 0 is the "Choose your wash" prompt and cannot be
                                // picked.
                                return position != 0;
                            }

                        };
                        washSpinner.setAdapter(dataAdapter);
                        progressDialog.dismiss();
                    }
                });
            }
            catch(Exception ignored)
			{
                // After an exception, the spinner and reward text are left unchanged; only the
                // dialog is closed.
                progressDialog.dismiss();
			}
            return null;
        }

    }
    public void submitWash() {
        // Runs only when the start button was made clickable by a selection. All three inherited
        // checks must pass on either path.
        try {
            if(purchaseRequired) {
                if(checkInternetConnection() && isReady() && canPay()) {
                    // The card data is read as a comma-separated string: type at index 1, last
                    // four digits at 2, expiry at 3. A shorter string throws, the exception is
                    // swallowed, and no dialog appears.
                    String[] creditcardinfo = MainActivity.message.split(",");
                    String cardType = creditcardinfo[1];
                    String last4 = creditcardinfo[2];
                    String expiry = creditcardinfo[3];


                    cardType = cardTypeName(cardType);

                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle("Confirm Purchase")
                            .setMessage("A purchase of $" + amountDueText + " is required.\n\n" +
                                    "Use " + cardType + " " + last4 + "\n" +
                                    "\nwith expiry " + expiry + "?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The choice is saved before the purchase starts; position 2
                                    // gives "AWASH2".
                                    preferences.edit().putString("washChosen", "A" + washCode).apply();
                                    preferences.edit().putString("washAmount", washAmount).apply();
                                    // The amount goes with two decimals and a "." in any
                                    // locale: 6.75 becomes "6.75", and 1.5 becomes "1.50".
                                    startCompletePurchase(String.format(Locale.US, "%.02f", amountDue));

                                }
                            })
                            .setNegativeButton("Cancel ", null).show();
                }
            } else {
                if (checkInternetConnection() && isReady() && canPay()) {
                    preferences.edit().putString("washChosen", "A" + washCode).apply();

                    // A free wash is saved with amount "0", whatever the listed price.
                    if (startButton.getText().toString().contains("Free"))
                        preferences.edit().putString("washAmount", "0").apply();
                    else
                        preferences.edit().putString("washAmount", washAmount).apply();

                    // The QR screen is reached by replacing the content frame, and it reads the
                    // saved preferences.
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new QrPrepFragment()).commit();
                }
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_automatica, container, false);

        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // This is read once here, as text such as "Account Balance $12.50". A balance changed
        // elsewhere is not seen until the view is recreated.
        balance = preferences.getString("balance", "");
        loggedIn = preferences.getBoolean("loggedIn", false);

        rewardText = rootView.findViewById(R.id.textViewReward);
        startButton = rootView.findViewById(R.id.btnAutomaticStart);
        // Stays unclickable until a selection the user can pay for enables it.
        startButton.setClickable(false);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                submitWash();
            }
        });
        // Spinner element
        washSpinner = rootView.findViewById(R.id.spinnerMenu);

        // Spinner Drop down elements
        String [] items = {"Choose your wash", speedyWashLabel, regularWashLabel, platinumWashLabel};

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items) {
            @Override
            public boolean isEnabled(int position) {
                // Disable the first item from Spinner
                // First item will be use for hint
                return position != 0;
            }
        };
        // attaching data adapter to spinner
        washSpinner.setAdapter(dataAdapter);

        washSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // The listener survives the adapter swap in MenuLoadTask, so it sees the fetched
                // labels as well as the defaults.
                selectedItem = washSpinner.getSelectedItem().toString();
                if(selectedItem.equals("Choose your wash"))
                {
                    //do nothing case

                }else {
                    // This uses the same last-five-characters rule as the menu task, without
                    // removing spaces.
                    washAmount = selectedItem.substring(selectedItem.length() - 5);
                    washAmount = washAmount.replace("$", "");
                    washAmount = washAmount.trim();
                    // The code is the spinner position, so the first real wash is "WASH1", because
                    // the prompt holds position 0.
                    washCode =  String.valueOf(washSpinner.getSelectedItemPosition());
                    washCode = "WASH" + washCode;

                    try {
                        if (loggedIn) { //logged in
                            double amount = Double.parseDouble(washAmount.trim());
                            // An empty or non-numeric balance throws here. The catch leaves the
                            // button and purchaseRequired as they were.
                            double balanceDouble = Double.parseDouble(balance.replace("Account Balance $", "").trim());

                            // An affordable wash or a free-wash button skips the purchase step.
                            if (amount <= balanceDouble || startButton.getText().toString().toUpperCase().contains("FREE")) {
                                startButton.animate().alpha(1).setDuration(50);
                                startButton.setClickable(true);
                                purchaseRequired = false;
                            } else {
                                if(MainActivity.balanceChecked) {
                                    purchaseRequired = true;
                                    balanceAmount = Double.parseDouble(balance.replace("Account Balance $", "").trim());
                                    washAmountValue = Double.parseDouble(washAmount.replace("$", "").trim());
                                    // A 10.00 wash with a 6.50 balance gives 3.50 due.
                                    amountDue = washAmountValue - balanceAmount;
                                    // This text is for the dialog and uses the device locale. The
                                    // amount sent to the purchase is formatted separately with
                                    // Locale.US.
                                    amountDueText = String.format("%.02f", amountDue);

                                    startButton.animate().alpha(1).setDuration(400);
                                    startButton.setClickable(true);
                                } else {
                                    // When the balance was not checked, the wash is blocked and
                                    // the toast shows the stored balance text.
                                    startButton.setClickable(false);
                                    showToast("Please select a lower amount\n" + balance);
                                }
                            }
                        } else {
                            showToast("You must be logged in");
                        }
                    } catch (Exception ignored) {
                    }
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Started last, so the views and listeners the task's runnable uses are already in place.
        loadMenu();
        return rootView;
    }
}
