/*
 * Lets a logged-in user choose one of twelve bays and an amount from $4 to $20, then start it
 * through transaction methods inherited from WashFragment. onCreateView loads the balance text and
 * login flag from the activity's private preferences and links the listeners. Choosing a bay opens
 * the amount spinner, and choosing an amount compares it with the balance, enables start and sets
 * pendingPurchase. The confirmation dialog then picks a plain start or a card purchase from that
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

public class CoinBayCbayFragment extends WashFragment {
    /**
     * Parsed dollars, written only when a top-up is priced.
     */
    double balance = 0.0;
    Boolean loggedIn;
    Button startButton;
    double amount = 0.0;
    Spinner amountSpinner;
    Spinner baySpinner;
    SharedPreferences prefs;
    /**
     * bayNumber feeds the dialog text only; bayCode is rebuilt from selectedBay before every
     * transaction call.
     */
    String amountText, balanceText, selectedBay, bayCode, bayNumber;
    final String bayWord = "Bay";
    final String bayWordLower = "bay";
    /**
     * Bay 12 gives the code "CBAY12".
     */
    final String bayPrefix = "CBAY";
    /**
     * Quantity argument on both start paths.
     */
    final String defaultQuantity = "1";

    /**
     * True when the amount exceeds a checked balance; purchaseDue and purchaseText then carry the
     * shortfall.
     */
    boolean pendingPurchase = false;
    double purchaseDue = 0.0;
    String purchaseText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_coinbays2, container, false);

        startButton = (Button) rootView.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDialog(v);
            }
        });

        // Loaded once per view creation, so balance or login changes made later are not picked up.
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        balanceText = prefs.getString("balance","");
        loggedIn = prefs.getBoolean("loggedIn", false);

        baySpinner = (Spinner) rootView.findViewById(R.id.spinnerBay);
        // Index 0 is a hint; the rest read "Use Bay N" for N from 1 to 12.
        String[] bays = {"Choose your " + bayWordLower,"Use " + bayWord + " 1","Use " + bayWord + " 2","Use " + bayWord + " 3","Use " + bayWord + " 4","Use " + bayWord + " 5",
                "Use " + bayWord + " 6","Use " + bayWord + " 7","Use " + bayWord + " 8","Use " + bayWord + " 9","Use " + bayWord + " 10","Use " + bayWord + " 11","Use " + bayWord + " 12"};
        ArrayAdapter<String> baySpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, bays)
        {
            @Override
            public boolean isEnabled(int position)
            {
                // The hint row cannot be chosen from the dropdown.
                return (position != 0);
            }
        };
        baySpinner.setAdapter(baySpinnerArrayAdapter);

        amountSpinner = (Spinner) rootView.findViewById(R.id.spinnerAmountBay);
        // After the hint, each label is a dollar string that parses once "$" is dropped.
        String[] amounts = {"Select an amount","$4.00","$5.00","$6.00","$7.00","$8.00","$9.00","$10.00","$11.00","$12.00","$13.00","$14.00","$15.00","$16.00","$17.00","$18.00","$19.00","$20.00"};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, amounts)
        {
            @Override
            public boolean isEnabled(int position)
            {
                return (position != 0);
            }
        };
        amountSpinner.setAdapter(spinnerArrayAdapter);

        baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                // Works from the label: "Use Bay 12" loses "Use Bay" and trims to "12". The hint
                // label has no match and stays whole.
                selectedBay = baySpinner.getSelectedItem().toString();
                bayNumber = selectedBay.replace("Use " + bayWord, "").trim();
                // Amounts only become selectable after a real bay.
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
                    // Parse failures, such as an empty stored balance, fall into the empty catch,
                    // so the start button keeps its last state.
                    try {
                        if (loggedIn) {
                            // E.g. "$5.00" is 5.0 and "Account Balance $8.25" is 8.25; 5.0 <=
                            // 8.25, so no purchase is needed.
                            if (Double.parseDouble(amountText.replace("$","").trim()) <= Double.parseDouble(balanceText.replace("Account Balance $","").trim())) {
                                startButton.animate().alpha(1.0f).setDuration(400);
                                startButton.setClickable(true);
                                // The only place the flag is cleared, so an affordable pick after
                                // a costly one brings back the plain dialog.
                                pendingPurchase = false;
                            } else {
                                // Without a confirmed balance no purchase is offered and the start
                                // button is turned off.
                                if (MainActivity.balanceChecked == true) {
                                    pendingPurchase = true;
                                    balance = Double.parseDouble(balanceText.replace("Account Balance $","").trim());
                                    amount = Double.parseDouble(amountText.replace("$","").trim());
                                    // E.g. $10.00 against a 6.50 balance gives 3.5, shown as
                                    // "3.50". OK sends it rounded to two places too.
                                    purchaseDue = amount - balance;
                                    // Display only; formatted with the device's default locale.
                                    purchaseText = String.format("%.02f", purchaseDue);
                                    startButton.animate().alpha(1.0f).setDuration(400);
                                    startButton.setClickable(true);
                                } else {
                                    startButton.setClickable(false);
                                    // Showing the stored balance text tells the user the limit.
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

        // Amount spinner and start button stay unclickable until the listeners enable them in
        // order.
        baySpinner.animate().alpha(1.0f).setDuration(400);
        amountSpinner.setClickable(false);
        startButton.setClickable(false);
        return rootView;
    }

    private void showStartDialog(View view) {
        // A null selectedBay or fewer than four comma-separated fields in the message throws; the
        // catch swallows it and no dialog opens.
        try {
            AlertDialog.Builder builder;
            if (pendingPurchase == true) {
                // Fields 1 to 3 supply the card lines; field 0 is unused here.
                String[] split = MainActivity.message.split(",");
                String cardType = split[1];
                String last4 = split[2];
                String expiry = split[3];
                String cardTypeLabel = cardTypeName(cardType);
                // Needed here because OK goes straight to startCompleteTransaction instead of
                // through startBay.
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
                                // && halts at the first failing check, skipping the rest and the
                                // transaction.
                                if (checkInternetConnection() && isReady() && canPay()) {
                                    // Locale.US fixes a dot as the decimal separator in the sent
                                    // shortfall; the amount is sent without "$".
                                    startCompleteTransaction(bayCode, amountText.replace("$", "").trim(), defaultQuantity, String.format(Locale.US, "%.02f", purchaseDue));
                                }
                            }
                        });
            } else {
                // The balance covers the amount, so OK goes through startBay without card details.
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
            // Cancel just dismisses, leaving every selection and flag as it was.
            builder.setNegativeButton("Cancel ", null)
                    .show();
        } catch (Exception e) {

        }
    }

    public void startBay() {
        // If selectedBay or amountText is still null, the catch below takes the exception and
        // nothing starts.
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
