/*
 * Lets a signed-in user pick one of twelve bays and a dollar amount, then start that bay after a
 * confirmation. onCreateView loads the saved balance text and login flag and wires two spinners.
 * Choosing a bay unlocks the amount spinner, and choosing an amount decides whether the balance is
 * enough (needsPurchase false) or a card purchase of the difference is needed. The start button
 * then opens showStartConfirmation: the plain dialog calls startBay and startVerifyTransaction,
 * and the purchase dialog calls startCompleteTransaction with the shortfall.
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

public class CoinBayTwoFragment extends WashFragment {
    Spinner baySpinner, amountSpinner;
    Button startButton;
    /**
     * selectedBay and selectedAmount are the spinner labels, e.g. "Use Bay 11" and "$5.00";
     * bayNumber and fullBayCode come from selectedBay, and balanceText comes from preferences.
     */
    String selectedBay, fullBayCode, selectedAmount, bayNumber, balanceText;
    SharedPreferences prefs;
    Boolean loggedIn;
    final String bayLabel = "Bay";
    final String bayKey = "bay";

    final String codePrefix = "CBAY";
    final String codeType = "1";
    /**
     * The shortfall as text for the purchase dialog; it is set only when the amount listener takes
     * the purchase path.
     */
    String costText = "";
    /**
     * Chooses which dialog showStartConfirmation builds. The amount listener sets it, and it stays
     * unchanged when an over-balance amount is refused.
     */
    boolean needsPurchase = false;
    /**
     * Example: amount 12.00 and balance 9.25 give extraCost 2.75.
     */
    double balanceValue = 0.0, amountValue = 0.0, extraCost = 0.0;


    private void showStartConfirmation() {
        try {

            AlertDialog.Builder builder;
            if (needsPurchase) {


                // Saved card details, comma separated
                String[] cardParts = MainActivity.message.split(",");

                // Fields 1 to 3 of the saved card string are brand, last four digits and expiry. A
                // string with fewer than four fields throws here, and the outer catch then shows
                // no dialog.
                String cardBrand = cardParts[1];
                String last4 = cardParts[2];
                String cardExpiry = cardParts[3];

                final String cardType = cardTypeName(cardBrand);


                // "Use Bay 11" loses "Use Bay " and becomes "CBAY11"; two-digit bay numbers stay
                // whole.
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

                                // Connection, readiness and payment checks are inherited, and all
                                // three must return true before the purchase-and-start call is
                                // made.
                                if (checkInternetConnection()) {
                                    if (isReady()) {
                                        if (canPay()) {

                                            // extraCost is sent with two decimals, so 7.5 goes
                                            // as "7.50", as the dialog shows it.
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

                                // The bay code for this path is derived inside startBay.
                                startBay();

                            }


                        });


            }
            // Cancel only dismisses. Any exception raised while the dialog is built ends in the
            // empty catch, so no dialog appears.
            builder.setNegativeButton("Cancel ", null).show();


        } catch (Exception e) {
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_coinbays2, container, false);

        startButton = (Button) rootView.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                showStartConfirmation();

            }
        });

        // The balance and login flag are taken from the activity's private preferences once per
        // view creation, so later changes there are not seen until the view is rebuilt.
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        balanceText = prefs.getString("balance", "");
        loggedIn = prefs.getBoolean("loggedIn", false);

        baySpinner = (Spinner) rootView.findViewById(R.id.spinnerBay);

        // Entry 0 is a prompt that the bay listener recognizes by its exact text.
        String[] mParents = new String[]{"Choose your bay", "Use Bay 1", "Use Bay 2", "Use Bay 3", "Use Bay 4", "Use Bay 5", "Use Bay 6", "Use Bay 7", "Use Bay 8", "Use Bay 9", "Use Bay 10", "Use Bay 11", "Use Bay 12"};

        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mParents) {
            @Override
            public boolean isEnabled(int position) {
                // The prompt cannot be picked from the dropdown, but it is the initial selection.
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

        // Whole-dollar amounts from $1.00 to $20.00, parsed after removing "$".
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
                // The listener also fires for the initial prompt selection; the text check below
                // ignores it.
                selectedBay = baySpinner.getSelectedItem().toString();
                // For example, "Use Bay 12" yields bayNumber "12".
                bayNumber = selectedBay.replace("Use " + bayLabel, "").trim();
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
                if (!selectedAmount.equals("Select an amount")) {

                    try {


                        if (loggedIn) {

                            // The balance label must read "Account Balance $" plus a number.
                            // "$5.00" against "Account Balance $7.50" gives 5.0 <= 7.5, so the
                            // start is direct. A balance that does not parse throws, and the catch
                            // leaves the button as it was.
                            if (Double.parseDouble(selectedAmount.replace("$", "").trim()) <= Double.parseDouble(balanceText.replace("Account Balance $", "").trim())) {

                                startButton.animate().alpha(1.0f).setDuration(400);
                                startButton.setClickable(true);
                                needsPurchase = false;

                            } else {

                                // A shortfall is allowed only when MainActivity.balanceChecked is
                                // true; otherwise the start button is locked and a toast asks for
                                // a lower amount.
                                if (MainActivity.balanceChecked) {

                                    needsPurchase = true;

                                    balanceValue = Double.parseDouble(balanceText.replace("Account Balance $", "").trim());
                                    amountValue = Double.parseDouble(selectedAmount.replace("$", "").trim());
                                    extraCost = amountValue - balanceValue;
                                    // The device locale is used here, while the amount charged is
                                    // formatted with Locale.US.
                                    costText = String.format("%.02f", extraCost);


                                    startButton.animate().alpha(1.0f).setDuration(400);
                                    startButton.setClickable(true);

                                } else {
                                    startButton.setClickable(false);
                                    showToast("Please select a lower amount\n" + balanceText);
                                }
                            }
                        } else {
                            // Because loggedIn is read only in onCreateView, a logged-out state
                            // sends every amount pick here, and the start button never unlocks.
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


        // Both controls start unclickable, and the listeners unlock them in the order bay, then
        // amount.
        amountSpinner.setClickable(false);
        startButton.setClickable(false);

        return rootView;
    }

    public void startBay() {

        try {

            // Builds the code as in the purchase path, e.g. "Use Bay 4" becomes "CBAY4".
            fullBayCode = selectedBay.replace(("Use " + bayLabel + " "), "").trim();
            fullBayCode = codePrefix + fullBayCode;

            if (checkInternetConnection()) {
                if (isReady()) {
                    if (canPay()) {

                        // An empty fourth argument, the amount without "$" such as "5.00", and
                        // codeType "1".
                        startVerifyTransaction("t", fullBayCode, selectedAmount.replace("$", "").trim(), "", codeType);

                    }
                }
            }


        } catch (
                Exception e) {

            // Failures, for example a missing selection, are logged under "myStuff" rather than
            // thrown.
            Log.i("myStuff", e.getMessage());
        }

    }

}
