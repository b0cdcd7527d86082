/*
 * Lets a signed-in user pick one of seven bays and a dollar amount, then start that bay after a
 * confirmation dialog. onCreateView fills both spinners and reads the saved balance text and login
 * flag. The bay listener unlocks the amount spinner, and the amount listener compares the amount
 * with the balance, sets needsPurchase and extraCost, and unlocks the start button. The button
 * opens showStartConfirmation. When the balance covers the amount, its dialog goes through
 * startBay to startVerifyTransaction; otherwise it calls startCompleteTransaction with the
 * shortfall to be charged to the saved card.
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

public class CoinBayOneFragment extends WashFragment {
    Spinner baySpinner, amountSpinner;
    Button startButton;
    /**
     * selectedBay and selectedAmount hold the raw spinner labels, such as "Use Bay 3" and "$8.00";
     * bayNumber and fullBayCode are derived from them, balanceText comes from preferences, and
     * costText is the shortfall as shown in the dialog.
     */
    String selectedBay, fullBayCode, selectedAmount, bayNumber, balanceText, costText = "";
    SharedPreferences prefs;
    Boolean loggedIn;
    final String bayLabel = "Bay";
    final String bayKey = "bay";
    final String codePrefix = "PBAY";
    final String codeType = "1";
    /**
     * Set by the amount listener: true picks the purchase dialog, false the plain start dialog. It
     * keeps its last value when an amount is too high and balanceChecked is false.
     */
    boolean needsPurchase = false;
    /**
     * extraCost is amount minus balance and is computed only on the purchase path, e.g. $8.00
     * against a balance of 5.50 gives 2.50.
     */
    double balanceValue = 0.0, amountValue = 0.0, extraCost = 0.0;


    private void showStartConfirmation() {
        try {

            AlertDialog.Builder builder;
            if (needsPurchase) {

                // Saved card details, comma separated
                String[] cardParts = MainActivity.message.split(",");

                // The saved card string must hold at least four comma-separated fields, and index
                // 0 is not read. With fewer fields the array access throws, the outer catch
                // swallows it and no dialog appears.
                String cardBrand = cardParts[1];
                String last4 = cardParts[2];
                String cardExpiry = cardParts[3];

                final String cardType = cardTypeName(cardBrand);


                // Strips "Use Bay " and adds the prefix, so "Use Bay 3" becomes "PBAY3".
                fullBayCode = selectedBay.replace(("Use " + bayLabel + " "), "").trim();
                fullBayCode = codePrefix + fullBayCode;


                builder = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Confirm Purchase and Start")
                        .setMessage("Start " + bayLabel + " " + bayNumber + " for " + selectedAmount + "?\n\n" +
                                "A purchase of $" + costText + " is required.\n\nUse " + cardType + " " + last4 + "\n\n" +
                                "with expiry " + cardExpiry + "?"
                        )
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The three inherited checks run in this order, and each must pass
                                // before the charge is requested; if any returns false, nothing is
                                // sent.
                                if (checkInternetConnection()) {
                                    if (isReady()) {
                                        if (canPay()) {

                                            // extraCost goes with two decimals, e.g. 7.5 is sent
                                            // as "7.50", as the dialog showed it.
                                            startCompleteTransaction(fullBayCode, selectedAmount.replace("$", "").trim(), codeType, String.format(Locale.US, "%.02f", extraCost));

                                        }
                                    }
                                }


                            }


                        });
            } else {

                builder = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Confirm Start")
                        .setMessage("Start " + bayLabel + " " + bayNumber + " for " + selectedAmount + "?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // On this path the bay code is built inside startBay rather than
                                // here.
                                startBay();

                            }


                        });


            }
            // Cancel has no listener, so it only dismisses the dialog. An exception while building
            // either dialog is caught below, and then nothing is shown.
            builder.setNegativeButton("Cancel ", null).show();


        } catch (Exception e) {
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_coinbays1, container, false);

        startButton = (Button) rootView.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                showStartConfirmation();


            }
        });

        // These values are read once, when the view is created, from the activity's private
        // preferences under "balance" and "loggedIn".
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);


        balanceText = prefs.getString("balance", "");
        loggedIn = prefs.getBoolean("loggedIn", false);


        baySpinner = (Spinner) rootView.findViewById(R.id.spinnerBay);

        // Index 0 is a prompt. The bay listener matches it by text, so its wording must stay
        // "Choose your " followed by bayKey.
        String[] mParents = new String[]{"Choose your bay", "Use Bay 1", "Use Bay 2", "Use Bay 3", "Use Bay 4", "Use Bay 5", "Use Bay 6", "Use Bay 7"};

        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mParents) {
            @Override
            public boolean isEnabled(int position) {
                // Returning false for position 0 keeps the prompt from being picked in the
                // dropdown, though the spinner still shows it at first.
                if (position == 0) {
                    // Disable the first item from Spinner
                    return false;
                } else {
                    return true;
                }
            }
        };
        baySpinner.setAdapter(adapter);


        amountSpinner = (Spinner) rootView.findViewById(R.id.spinnerAmountBay);

        // Amounts run from $1.00 to $20.00 in whole dollars; the listener strips "$" and parses
        // the rest as a double.
        String[] mParents2 = new String[]{"Select an amount", "$1.00", "$2.00", "$3.00", "$4.00", "$5.00", "$6.00", "$7.00", "$8.00", "$9.00", "$10.00", "$11.00", "$12.00", "$13.00", "$14.00", "$15.00", "$16.00", "$17.00", "$18.00", "$19.00", "$20.00"};

        ArrayAdapter adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mParents2) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item from Spinner
                    return false;
                } else {
                    return true;
                }
            }
        };
        amountSpinner.setAdapter(adapter2);

        baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection reported when the spinner is laid out is the prompt; the
                // equality check below keeps the amount spinner locked in that case.
                selectedBay = baySpinner.getSelectedItem().toString();
                // Removing "Use Bay" and trimming leaves only the number, e.g. "Use Bay 3" gives
                // "3" for the dialog text.
                bayNumber = selectedBay.replace(("Use " + bayLabel), "").trim();
                if (!selectedBay.equals("Choose your " + bayKey)) {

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
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedAmount = amountSpinner.getSelectedItem().toString();
                // The amount prompt is skipped, so the start button is never unlocked by it.
                if (!selectedAmount.equals("Select an amount")) {

                    try {


                        if (loggedIn) {

                            // The balance is expected as "Account Balance $" followed by a number.
                            // For example, "$8.00" against "Account Balance $10.00" compares 8.0
                            // <= 10.0 and allows a direct start. An empty or malformed balance
                            // makes parseDouble throw; the catch swallows it and the button keeps
                            // its state.
                            if (Double.parseDouble(selectedAmount.replace("$", "").trim()) <= Double.parseDouble(balanceText.replace("Account Balance $", "").trim())) {

                                startButton.animate().alpha(1.0f).setDuration(400);
                                startButton.setClickable(true);
                                needsPurchase = false;

                            } else {

                                // When the amount exceeds the balance, a top-up is offered only if
                                // MainActivity.balanceChecked is set; otherwise the button is
                                // locked and the user is asked to choose less.
                                if (MainActivity.balanceChecked) {

                                    needsPurchase = true;

                                    balanceValue = Double.parseDouble(balanceText.replace("Account Balance $", "").trim());
                                    amountValue = Double.parseDouble(selectedAmount.replace("$", "").trim());
                                    extraCost = amountValue - balanceValue;
                                    // This call has no locale, so the dialog text follows the
                                    // device locale, while the charge is formatted with Locale.US.
                                    costText = String.format("%.02f", extraCost);


                                    startButton.animate().alpha(1.0f).setDuration(400);
                                    startButton.setClickable(true);

                                } else {
                                    startButton.setClickable(false);
                                    showToast("Please select a lower amount\n" + balanceText);
                                }
                            }
                        } else {
                            // loggedIn is read only once, in onCreateView. When it is false, every
                            // amount pick ends here and the start button stays unclickable.
                            showToast("You must be logged in");
                        }
                    } catch (Exception e) {

                    }
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        baySpinner.animate().alpha(1.0f).setDuration(400);


        // Both controls start locked, so the listeners enforce the order: bay, then amount, then
        // start.
        amountSpinner.setClickable(false);
        startButton.setClickable(false);

        return rootView;
    }

    public void startBay() {

        try {


            // This is the same conversion as in the purchase dialog: "Use Bay 5" becomes "PBAY5".
            fullBayCode = selectedBay.replace(("Use " + bayLabel + " "), "").trim();
            fullBayCode = codePrefix + fullBayCode;

            if (checkInternetConnection()) {
                if (isReady()) {
                    if (canPay()) {

                        // The fourth argument is empty on this path. The amount goes without its
                        // dollar sign, e.g. "8.00", together with codeType "1".
                        startVerifyTransaction("t", fullBayCode, selectedAmount.replace("$", "").trim(), "", codeType);

                    }
                }
            }


        } catch (
                Exception e) {

            // Exceptions from building the code or from the inherited calls are logged under the
            // "myStuff" tag and do not propagate.
            Log.i("myStuff", e.getMessage());

        }


    }

}
