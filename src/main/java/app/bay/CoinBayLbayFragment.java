/*
 * Lets a logged-in user pick one of six bays and an amount from $4 to $20, then start the bay
 * through transaction methods inherited from WashFragment. onCreateView takes the balance text and
 * login flag from the activity's private preferences and chains the listeners. A real bay enables
 * the amount spinner; an amount checked against the balance enables start and sets
 * pendingPurchase. The start dialog offers a plain start or a card purchase depending on that
 * flag.
 */
package app.bay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

public class CoinBayLbayFragment extends WashFragment {
    /**
     * Parsed dollars, set only while a top-up is priced.
     */
    double balance = 0.0;
    Boolean loggedIn;
    Button startButton;
    double amount = 0.0;
    Spinner amountSpinner;
    Spinner baySpinner;
    SharedPreferences prefs;
    /**
     * bayNumber serves the dialog text; bayCode is rebuilt from selectedBay before each
     * transaction call.
     */
    String amountText, balanceText, selectedBay, bayCode, bayNumber;
    final String bayWord = "Bay";
    final String bayWordLower = "bay";
    /**
     * Bay 6 gives the code "LBAY6".
     */
    final String bayPrefix = "LBAY";
    /**
     * Quantity argument for both start paths.
     */
    final String defaultQuantity = "1";

    /**
     * Set when the amount exceeds a checked balance; purchaseDue and purchaseText then hold the
     * shortfall.
     */
    boolean pendingPurchase = false;
    double purchaseDue = 0.0;
    String purchaseText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_coinbays4, container, false);

        startButton = (Button) rootView.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDialog(v);
            }
        });

        // Read once per view creation, so later changes to balance or login are not seen here.
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        balanceText = prefs.getString("balance","");
        loggedIn = prefs.getBoolean("loggedIn", false);

        baySpinner = (Spinner) rootView.findViewById(R.id.spinnerBay);
        // Labels after the hint read "Use Bay N" for N from 1 to 6 and are stripped back to N.
        String[] bays = {"Choose your " + bayWordLower,"Use " + bayWord + " 1","Use " + bayWord + " 2","Use " + bayWord + " 3","Use " + bayWord + " 4","Use " + bayWord + " 5",
                "Use " + bayWord + " 6"};
        ArrayAdapter<String> baySpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, bays)
        {
            @Override
            public boolean isEnabled(int position)
            {
                // Disable the first item from Spinner
                // First item will be use for hint
                return  (position != 0);
            }
        };
        baySpinner.setAdapter(baySpinnerArrayAdapter);

        amountSpinner = (Spinner) rootView.findViewById(R.id.spinnerAmountBay);
        // Each label after the hint parses as dollars once "$" is removed.
        String[] amounts = {"Select an amount","$4.00","$5.00","$6.00","$7.00","$8.00","$9.00","$10.00","$11.00","$12.00","$13.00","$14.00","$15.00","$16.00","$17.00","$18.00","$19.00","$20.00"};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, amounts)
        {
            @Override
            public boolean isEnabled(int position)
            {
                // Disable the first item from Spinner
                // First item will be use for hint
                return  (position != 0);
            }
        };
        amountSpinner.setAdapter(spinnerArrayAdapter);

        baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // The label, not the position, is used: "Use Bay 6" trims to "6". The hint label
                // has no "Use Bay" and passes through whole.
                selectedBay = baySpinner.getSelectedItem().toString();
                bayNumber = selectedBay.replace("Use " + bayWord, "").trim();
                // Only a real bay makes the amounts selectable.
                if (!selectedBay.equals("Choose your " + bayWordLower)) {
                    amountSpinner.animate().alpha(1.0f).setDuration(400);
                    amountSpinner.setClickable(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                amountText = amountSpinner.getSelectedItem().toString();
                if (!amountText.equals("Select an amount")) {
                    // A parse failure, e.g. an empty stored balance, falls into the empty catch
                    // and leaves the start button unchanged.
                    try {
                        if (loggedIn) {
                            // E.g. "$9.00" is 9.0 and "Account Balance $15.00" is 15.0; 9.0 <=
                            // 15.0, so the bay starts without a purchase.
                            if (Double.parseDouble(amountText.replace("$","").trim()) <= Double.parseDouble(balanceText.replace("Account Balance $","").trim())) {
                                startButton.animate().alpha(1.0f).setDuration(400);
                                startButton.setClickable(true);
                                // Only this branch resets the flag, so an affordable pick after a
                                // costly one restores the plain dialog.
                                pendingPurchase = false;
                            } else {
                                // Without a confirmed balance no purchase is offered and the start
                                // button is turned off.
                                if (MainActivity.balanceChecked == true) {
                                    pendingPurchase = true;
                                    balance = Double.parseDouble(balanceText.replace("Account Balance $","").trim());
                                    amount = Double.parseDouble(amountText.replace("$","").trim());
                                    // E.g. $10.00 against 6.50 gives 3.5, shown as "3.50". OK
                                    // sends it rounded to two places too.
                                    purchaseDue = amount - balance;
                                    // Used only in the dialog text, formatted with the device's
                                    // default locale.
                                    purchaseText = String.format("%.02f", purchaseDue);
                                    startButton.animate().alpha(1.0f).setDuration(400);
                                    startButton.setClickable(true);
                                } else {
                                    startButton.setClickable(false);
                                    // The toast shows the stored balance text so the user sees the
                                    // limit.
                                    showToast("Please select a lower amount" + "\n" + balanceText);
                                }
                            }
                        } else {
                            showToast("You must be logged in");
                        }
                    } catch (Exception e) {

                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Amount spinner and start button stay unclickable until the listeners above enable them
        // in turn.
        baySpinner.animate().alpha(1.0f).setDuration(400);
        amountSpinner.setClickable(false);
        startButton.setClickable(false);
        return rootView;
    }

    private void showStartDialog(View view) {
        // A null selectedBay or a message with fewer than four comma-separated fields throws; the
        // catch swallows it and no dialog appears.
        try {
            AlertDialog.Builder builder;
            if (pendingPurchase == true) {
                // Fields 1 to 3 fill the card lines; field 0 is not read.
                String[] split = MainActivity.message.split(",");
                String cardType = split[1];
                String last4 = split[2];
                String expiry = split[3];
                String cardTypeLabel = cardTypeName(cardType);
                // Set before the dialog because OK calls startCompleteTransaction directly rather
                // than startBay.
                bayCode = selectedBay.replace("Use " + bayWord,"").trim();
                bayCode = bayPrefix + bayCode;
                builder = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Confirm Purchase and Start")
                        .setMessage("Start Bay " + bayNumber + " for " + amountText + "?" + "\n\n"
                                + "A purchase of $" + purchaseText + " is required." + "\n\n"
                                + "Use " + cardTypeLabel + " " + last4 + "\n\n" + "with expiry " + expiry + "?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // && stops at the first failing check, skipping the remaining
                                // checks and the transaction.
                                if (checkInternetConnection() && isReady() && canPay()) {
                                    // Locale.US keeps a dot as the decimal separator in the sent
                                    // shortfall; the amount goes without "$", e.g. "12.00".
                                    startCompleteTransaction(bayCode, amountText.replace("$", "").trim(), defaultQuantity, String.format(Locale.US, "%.02f", purchaseDue));
                                }
                            }
                        });
            } else {
                // The balance covers the amount, so OK goes through startBay with no card details.
                builder = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Confirm Start")
                        .setMessage("Start Bay " + bayNumber + " for " + amountText + "?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startBay();
                            }
                        });
            }
            // Cancel only dismisses, leaving selections and flags unchanged.
            builder.setNegativeButton("Cancel ", null)
                    .show();
        } catch (Exception e) {

        }
    }

    public void startBay() {
        // A null selectedBay or amountText throws into the catch below and nothing starts.
        try {
            bayCode = selectedBay.replace("Use " + bayWord,"").trim();
            bayCode = bayPrefix + bayCode;

            if (checkInternetConnection() && isReady() && canPay()) {
                // startVerifyTransaction takes a leading "t", an empty fourth argument and
                // quantity last.
                startVerifyTransaction("t", bayCode, amountText.replace("$", "").trim(), "", defaultQuantity);
            }
        } catch (Exception e) {
            Log.i("myStuff", e.getMessage());
        }
    }

}
