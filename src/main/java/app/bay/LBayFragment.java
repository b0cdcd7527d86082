/*
 * Offers six bays and amounts from $1.00 to $20.00, then confirms and starts the chosen bay by
 * calling transaction methods inherited from WashFragment. The two spinners and the start button
 * become usable in order. The bay spinner is used first. The amount listener then compares the
 * choice with the saved balance and either allows a plain start or works out a purchase for the
 * shortfall. A click on the start button opens callStartDialog, which shows one of two dialogs.
 * Confirming a plain start goes through startBay, and confirming a purchase calls
 * startCompleteTransaction directly.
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

/**
 * Uses the prefix LBAY, so a choice of "Use Bay 6" is sent as LBAY6.
 */
public class LBayFragment extends WashFragment {

    Spinner baySpinner;
    Spinner amountSpinner;
    /**
     * These three strings are set by the bay listener and by startBay or the purchase branch of
     * callStartDialog, and stay null until the user picks something.
     */
    String selectedBay, bayCode, bayNumber;
    String selectedAmount;

    Button startButton;
    SharedPreferences sp;
    /**
     * Captured once from the activity preferences when the view is created; a later sign-in or
     * balance change needs a new view to take effect.
     */
    String balanceText;
    Boolean loggedIn;

    final String bayWord = "Bay";
    final String bayWordLower = "bay";
    final String bayCodePrefix = "LBAY";
    final String quantity = "1";
    /**
     * Set true only when the amount exceeds the balance and MainActivity.balanceChecked is true; a
     * covered amount resets it to false.
     */
    boolean purchaseRequired = false;
    double balance = 0;
    double amount = 0;
    double purchaseCost = 0;
    String purchaseCostString = "";

    /**
     * Builds and shows the confirmation dialog for the current selection. Because of the
     * surrounding catch, an error anywhere in building the message means the user sees nothing at
     * all.
     */
    private void callStartDialog(){

        try {
            AlertDialog.Builder startDialog;

            if (purchaseRequired) {
                // The message must hold at least four comma-separated fields, and index 0 is not
                // used. Field 1, held in cardBrand, is what cardTypeName receives. Field 2 is
                // shown after the card type. With fewer fields the catch below swallows the error
                // and no dialog appears.
                String[] elements = MainActivity.message.split(",");
                String cardBrand = elements[1];
                String last4 = elements[2];
                String cardExpiry = elements[3];

                String cardType = cardTypeName(cardBrand);

                // Example: "Use Bay 5" loses "Use Bay " to become "5", then gains the prefix to
                // become "LBAY5".
                bayCode = selectedBay.replace("Use Bay ", "").trim();
                bayCode = bayCodePrefix + bayCode;

                startDialog = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Confirm Purchase and Start")
                        .setMessage("Start Bay " + bayNumber + " for " + selectedAmount + "?"
                                + "\n\nA purchase of $" + purchaseCostString + " is required."
                                + "\n\nUse " + cardType + " " + last4 + "\n\nwith expiry " + cardExpiry + "?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                // Each check must return true, and they run in the order shown; a
                                // false result stops the purchase silently and the dialog closes.
                                if (checkInternetConnection()) {
                                    if (isReady()) {
                                        if (canPay()) {
                                            // The amount is sent without its dollar sign, e.g.
                                            // "8.00", and the purchase cost with two decimals.
                                            startCompleteTransaction(bayCode, selectedAmount.replace("$", "").trim(), quantity, String.format(Locale.US, "%.02f", purchaseCost));
                                        }
                                    }
                                }
                            }
                        });
            } else {
                // The plain dialog shows only the bay number and the amount, and its OK button
                // defers all checks to startBay.
                startDialog = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Confirm Start")
                        .setMessage("Start Bay " + bayNumber + " for " + selectedAmount + "?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                startBay();

                            }
                        });
            }

            // The Cancel button has no listener, so it only dismisses the dialog in either case.
            startDialog
                    .setNegativeButton("Cancel ", null)
                    .show();
        }
        catch (Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Wires the start button, loads the saved balance and flag, fills both spinners and links
        // their listeners, then sets the initial unlock state.
        View v = inflater.inflate(R.layout.fragment_coinbays4, container, false);

        startButton = (Button) v.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callStartDialog();
            }
        });

        sp = getActivity().getPreferences(Context.MODE_PRIVATE);
        balanceText = sp.getString("balance", "");
        loggedIn = sp.getBoolean("loggedIn", false);

        baySpinner = (Spinner) v.findViewById(R.id.spinnerBay);
        // The first entry is a prompt; the adapter below reports it as disabled so it cannot be
        // chosen from the dropdown.
        String[] bayOptions = new String[]{"Choose your bay", "Use Bay 1", "Use Bay 2", "Use Bay 3", "Use Bay 4", "Use Bay 5", "Use Bay 6"};

        ArrayAdapter<String> bayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, bayOptions) {
            @Override
            public boolean isEnabled(int position) {

                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        baySpinner.setAdapter(bayAdapter);

        amountSpinner = (Spinner) v.findViewById(R.id.spinnerAmountBay);
        String[] options = new String[]{"Select an amount", "$1.00", "$2.00", "$3.00", "$4.00", "$5.00", "$6.00", "$7.00", "$8.00",
                "$9.00", "$10.00", "$11.00", "$12.00", "$13.00", "$14.00", "$15.00", "$16.00", "$17.00", "$18.00", "$19.00", "$20.00"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, options) {
            @Override
            public boolean isEnabled(int position) {

                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        amountSpinner.setAdapter(adapter);

        // Selecting a real bay fades the amount spinner in and makes it clickable; the prompt,
        // which is selected first, leaves it locked.
        baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

                selectedBay = baySpinner.getSelectedItem().toString();
                // Removes "Use Bay" and trims, so "Use Bay 6" yields "6" for the dialog text.
                bayNumber = selectedBay.replace("Use " + bayWord, "").trim();
                if (!selectedBay.equals("Choose your bay")) {
                    amountSpinner.animate().alpha(1.0f).setDuration(400);
                    amountSpinner.setClickable(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

                // Choosing the prompt does nothing, but selectedAmount still holds the prompt text
                // until a real amount is chosen.
                selectedAmount = amountSpinner.getSelectedItem().toString();
                if (!selectedAmount.equals("Select an amount")) {
                    try {
                        if (loggedIn) {
                            // Amounts are compared as doubles after removing "$" and the "Account
                            // Balance $" prefix. With an empty balance the parse throws, and the
                            // empty catch leaves everything as it was.
                            if (Double.parseDouble(selectedAmount.replace("$", "").trim()) <= Double.parseDouble(balanceText.replace("Account Balance $", "").trim())) {
                                purchaseRequired = false;
                            } else {
                                // Without a checked balance the start button is turned off and the
                                // listener returns.
                                if (MainActivity.balanceChecked) {
                                    // The balance does not cover the amount, so the difference has to be bought
                                    purchaseRequired = true;
                                    balance = Double.parseDouble(balanceText.replace("Account Balance $", "").trim());
                                    amount = Double.parseDouble(selectedAmount.replace("$", "").trim());
                                    // Worked example: choosing $8.00 with "Account Balance $5.50"
                                    // gives 8.0 - 5.5 = 2.5, shown as "2.50" in the dialog and
                                    // later sent as "2.50".
                                    purchaseCost = amount - balance;
                                    // The dialog text uses the device's default locale here, while
                                    // the value sent on OK is formatted again from purchaseCost
                                    // with Locale.US.
                                    purchaseCostString = String.format("%.02f", purchaseCost);
                                } else {
                                    startButton.setClickable(false);
                                    showToast("Please select a lower amount\n" + balanceText);
                                    return;
                                }
                            }

                            // Reached for a covered amount or after the purchase cost is set;
                            // either way the start button becomes usable.
                            startButton.animate().alpha(1.0f).setDuration(400);
                            startButton.setClickable(true);
                        } else {
                            // Without a sign-in the toast is the only effect; the start button is
                            // neither turned off nor on.
                            showToast("You must be logged in");
                        }
                    }
                    catch (Exception ex) {
                    }
                }
             }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // At first only the bay spinner is usable; the amount spinner and start button are set
        // unclickable until their listeners unlock them.
        baySpinner.animate().alpha(1.0f).setDuration(400);
        amountSpinner.setClickable(false);
        startButton.setClickable(false);

        return v;
    }

    /**
     * Starts a covered bay without a purchase. It rebuilds bayCode from selectedBay, passes the
     * amount without its dollar sign, an empty fourth argument and a quantity of one, and runs
     * only if all three checks pass in order. Exceptions are logged under the tag myStuff.
     */
    public void startBay() {
        try {
            bayCode = selectedBay.replace("Use Bay ", "").trim();
            bayCode = bayCodePrefix + bayCode;

            if (checkInternetConnection()) {
                if (isReady()) {
                    if (canPay()) {
                        startVerifyTransaction("t", bayCode, selectedAmount.replace("$", "").trim(), "", quantity);
                    }
                }
            }
        }
        catch(Exception ex){
            Log.i("myStuff", ex.getMessage());
        }
    }
}
