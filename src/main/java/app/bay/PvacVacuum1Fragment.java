/*
 * Lets a logged-in user choose one of four vacuums and an amount from $2 to $20, then start it
 * from the stored balance or with a card purchase for the difference. The vacuum spinner unlocks
 * the amount spinner. The amount listener compares the amount with the balance text from
 * preferences, which decides needsPurchase and the shortfall in purchaseCost. confirmStart reads
 * these fields when start is pressed. It shows either a purchase confirmation that ends in
 * startCompleteTransaction or a plain confirmation that ends in startVacuumNoPayment and
 * startVerifyTransaction. Either way, the access code is PVAC followed by the vacuum digit, e.g.
 * PVAC2.
 */
package app.bay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.fourseasonscarwash.MainActivity;
import ca.tech1st.fourseasonscarwash.R;

import java.util.Locale;

public class PvacVacuum1Fragment extends WashFragment {

	SharedPreferences prefs;
    Spinner vacuumSpinner, amountSpinner;
    Button startButton;
    Boolean loggedIn;
    /**
     * balanceText and loggedIn are a snapshot taken in onCreateView, so later balance or login
     * changes are not picked up until the view is recreated.
     */
    String selectedVacuum, selectedAmount, balanceText, vacuumNumber, accessCode;
    
    final String vacuumLabel  = "Vacuum";
    final String vacuumKey    = "vacuum";
    /**
     * The vacuum digit is appended to form the access code, e.g. PVAC2.
     */
    final String codePrefix   = "PVAC";
    final String serviceType  = "2";
    
    /**
     * Written by the amount listener and read by confirmStart to pick which dialog to show.
     */
    boolean needsPurchase = false;
    /**
     * These keep the numbers from the last over-balance case, and the purchase dialog and
     * transaction use them.
     */
    double balance = 0.00, amount = 0.00, purchaseCost = 0.00;
    String purchaseText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_vacuums1, container, false);
        startButton = (Button) rootView.findViewById(R.id.btnBayStart);

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmStart(v);

            }
        });

        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Expected in the form 'Account Balance $10.00', since the prefix is stripped before the
        // number is parsed.
        balanceText = prefs.getString("balance", "");
        loggedIn = prefs.getBoolean("loggedIn", false);

        vacuumSpinner = (Spinner) rootView.findViewById(R.id.spinnerBay);

        // Index 0 is a hint row and indexes 1 to 4 read 'Use Vacuum N'; the string replacements
        // below depend on that exact text.
        String[] items = new String[]{"Choose your " + vacuumLabel.toLowerCase(), "Use " + vacuumLabel + " 1", "Use " + vacuumLabel + " 2","Use " + vacuumLabel + " 3",  "Use " + vacuumLabel + " 4"};
        // Initializing an ArrayAdapter
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item, items) {
            @Override
            public boolean isEnabled(int position){
                if(position == 0){
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                }
                else{
                    return true;
                }
            }

        };

        vacuumSpinner.setAdapter(spinnerArrayAdapter);

        amountSpinner = (Spinner) rootView.findViewById(R.id.spinnerAmountBay);

        // Every amount is '$' followed by a value with two decimals, so stripping '$' leaves a
        // parseable number such as '6.00'.
        String[] amounts = new String[]{"Select an amount", "$2.00", "$3.00", "$4.00", "$5.00", "$6.00", "$7.00", "$8.00", "$9.00", "$10.00", "$11.00", "$12.00", "$13.00", "$14.00", "$15.00", "$16.00", "$17.00", "$18.00", "$19.00", "$20.00"};
        // Initializing an ArrayAdapter
        final ArrayAdapter<String> amountArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item, amounts) {
            @Override
            public boolean isEnabled(int position){
                if(position == 0){
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                }
                else{
                    return true;
                }
            }

        };

        amountSpinner.setAdapter(amountArrayAdapter);

        vacuumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                selectedVacuum = vacuumSpinner.getSelectedItem().toString();
                // 'Use Vacuum 2' becomes '2', which appears in the dialog messages.
                vacuumNumber = selectedVacuum.replace("Use " + vacuumLabel, "").trim();

                // The initial hint selection is also reported here, so the amount spinner opens
                // only for a real vacuum.
                if (!selectedVacuum.equals("Choose your " + vacuumLabel.toLowerCase())) {
                    amountSpinner.animate().alpha(1f).setDuration(400);
                    amountSpinner.setClickable(true);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                selectedAmount = amountSpinner.getSelectedItem().toString();

                // The hint row is ignored, so it triggers neither the balance check nor the login
                // toast.
                if (!selectedAmount.equals("Select an amount")) {

                    // A balance text that is not a number makes parseDouble throw; the catch then
                    // leaves the button state unchanged.
                    try {
                        if (loggedIn) {

                            // Example: 'Account Balance $6.00' with '$4.00' gives 4.0 <= 6.0, so
                            // start is enabled and no purchase is needed.
                            if (Double.parseDouble(selectedAmount.replace("$", "").trim()) <= Double.parseDouble(balanceText.replace("Account Balance $", "").trim())) {

                                startButton.animate().alpha(1f).setDuration(400);
                                startButton.setClickable(true);
                                // Cleared so that an earlier over-balance choice does not carry
                                // over to this affordable amount.
                                needsPurchase = false;

                            } else if (MainActivity.balanceChecked) {

                                // Amount exceeds balance — flag purchase required
                                needsPurchase = true;
                                // Example: a balance of 3.25 and an amount of $5.00 give
                                // purchaseCost 1.75 and purchaseText '1.75'.
                                balance = Double.parseDouble(balanceText.replace("Account Balance $", "").trim());
                                amount = Double.parseDouble(selectedAmount.replace("$", "").trim());
                                purchaseCost = amount - balance;
                                // This uses the default locale and is used only in the dialog
                                // text.
                                purchaseText = String.format("%.02f", purchaseCost);

                                startButton.animate().alpha(1f).setDuration(400);
                                startButton.setClickable(true);

                            } else {

                                // Reached when the amount is over the balance and
                                // MainActivity.balanceChecked is false; the start button is turned
                                // off here.
                                startButton.setClickable(false);
                                showToast("Please select a lower amount" + "\n" + balanceText);

                            }

                        } else {
                            // Without a login, the button keeps the locked state set in
                            // onCreateView.
                            showToast("You must be logged in");
                        }
                    } catch (Exception ed){}
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        vacuumSpinner.animate().alpha(1f).setDuration(400);

        // These run after the listeners are attached, because attaching a click listener makes the
        // button clickable again.
        amountSpinner.setClickable(false);
        startButton.setClickable(false);

        return rootView;
    }

    private void confirmStart(View v) {
        try {

            AlertDialog.Builder builder;
            // True only when the latest amount exceeded the balance while
            // MainActivity.balanceChecked was true.
            if (needsPurchase) {
                // MainActivity.message must hold at least four comma-separated fields, read at
                // indexes 1 to 3; fewer fields throw and the catch ends the method without a
                // dialog.
                String[] parseMessage = MainActivity.message.split(",");
                String cardType = parseMessage[1];
                String last4digits = parseMessage[2];
                String expiry = parseMessage[3];

                String cardName = cardTypeName(cardType);

                // The OK handler below uses this directly, e.g. 'Use Vacuum 2' gives PVAC2.
                accessCode = selectedVacuum.replace("Use " + vacuumLabel + " ", "").trim();
                accessCode = codePrefix + accessCode;

                builder = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Confirm Purchase and Start")
                        .setMessage("Start Vacuum " + vacuumNumber + " for " + selectedAmount + "?" + "\n\n" + "A purchase of $" + purchaseText + " is required." + "\n\n" + "Use " + cardName + " " + last4digits + "\n\n" + "with expiry " + expiry + "?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whic) {

                                // All three inherited checks must return true, in this order,
                                // before the purchase is sent.
                                if (checkInternetConnection()) {

                                    if (isReady()) {

                                        // Locale.US keeps the decimal mark a period regardless of
                                        // device settings, unlike purchaseText.
                                        if (canPay()) {
                                            // The purchase goes with two decimals, e.g. "2.50",
                                            // as the dialog's purchaseText shows it.
                                            startCompleteTransaction(accessCode, selectedAmount.replace("$", "").trim(), serviceType, String.format(Locale.US, "%.02f", purchaseCost));
                                        }

                                    }
                                }
                            }
                        });

            } else {

                builder = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Confirm Start")
                        .setMessage("Start Vacuum " + vacuumNumber + " for " + selectedAmount + "?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whic) {

                                // startVacuumNoPayment builds the access code itself.
                                startVacuumNoPayment();
                            }
                        });

            }

            // With a null listener, Cancel only closes the dialog.
            builder.setNegativeButton("Cancel ", null)
                    .show();
        } catch (Exception e) { }
    }

    public void startVacuumNoPayment() {
        try {

            // Same parsing as in confirmStart: 'Use Vacuum 4' gives PVAC4.
            accessCode = selectedVacuum.replace("Use " + vacuumLabel + " ", "").trim();
            accessCode = codePrefix + accessCode;

            if (checkInternetConnection()) {

                if (isReady()) {

                    if (canPay()) {
                        // The amount goes without '$' (e.g. '4.00'), and the empty string sits
                        // where the code screens pass a wash code.
                        startVerifyTransaction("t", accessCode, selectedAmount.replace("$", "").trim(),"", serviceType);
                    }

                }
            }
        } catch (Exception e) { }
    }

}
