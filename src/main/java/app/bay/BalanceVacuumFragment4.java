/*
 * Lets a logged-in user pick one of four vacuums and an amount. It then starts the vacuum from the
 * stored balance, or, when the amount is above the balance and MainActivity.balanceChecked is set,
 * buys the shortfall with the card on file. onCreateView reads balance and login state once and
 * unlocks controls step by step: a chosen vacuum enables the amount spinner, and a usable amount
 * enables the start button. The amount listener leaves needsPurchase, purchaseAmount and
 * purchaseText for confirmStart, which either confirms a plain start through startVacuum or a
 * purchase through startCompleteTransaction, both with "LVAC" bay codes and serviceType "2".
 */
package app.bay;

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

import java.util.ArrayList;
import java.util.Locale;

import ca.tech1st.fourseasonscarwash.MainActivity;
import ca.tech1st.fourseasonscarwash.R;

import static android.content.Context.MODE_PRIVATE;

public class BalanceVacuumFragment4 extends WashFragment {
    final String serviceName = "Vacuum";
    final String serviceKey = "vacuum";
    /**
     * Joined with the vacuum number to build bayCode, e.g. "Use Vacuum 1" becomes "LVAC1".
     */
    final String prefixCode = "LVAC";
    /**
     * Sent as the service type in both the verify and the complete transaction calls.
     */
    final String serviceType = "2";
    Button startButton;
    Spinner baySpinner;
    /**
     * selectedBay is the spinner text, bayNumber the bare number shown in the dialog, and bayCode
     * the prefixed code sent on start.
     */
    String selectedBay;
    String bayCode;
    String bayNumber;
    Spinner amountSpinner;
    String selectedAmount;
    /**
     * Stored text like "Account Balance $12.00"; the label is removed before parsing, and the
     * empty default makes the parse throw into the listener's catch.
     */
    String balance;
    SharedPreferences prefs;
    Boolean loggedIn;

    /**
     * Shows the confirmation for the current choices and depends on the amount listener having set
     * needsPurchase, purchaseText and purchaseAmount. If MainActivity.message has fewer than four
     * comma fields, indexing throws and no dialog appears.
     */
    private void confirmStart(View view){
        try {
            AlertDialog.Builder builder;
            if (needsPurchase) {
                // Balance is too low: the difference is bought with the card on file
                String[] msg = MainActivity.message.split(",");
                // Message fields 1 to 3 are used as card type, card number and expiry; field 0 is
                // not used here.
                String ctype = msg[1];
                String crdnumber = msg[2];
                String thru = msg[3];
                String ctypetxt = cardTypeName(ctype);
                // "Use Vacuum 2" becomes "2" and then "LVAC2"; startVacuum builds the same value
                // on the other path.
                bayCode = selectedBay.replace("Use Vacuum ", "").trim();
                bayCode = prefixCode + bayCode;
                String txt = "Start " + serviceName + " " + bayNumber + " for " + selectedAmount + "?";
                // Uses the two-decimal text from the amount listener, so a 4.5 shortfall shows as
                // "$4.50".
                txt = txt + "\n\nA purchase of $" + purchaseText + " is required.";
                txt = txt + "\n\nUse " + ctypetxt + " " + crdnumber;
                txt = txt + "\n\nwith expiry " + thru + "?";
                builder = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Confirm Purchase and Start")
                        .setMessage(txt)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // startCompleteTransaction runs only when all three WashFragment
                                // checks return true; otherwise OK simply closes the dialog.
                                if (checkInternetConnection() && isReady() && canPay () ){
                                    // The amount goes without "$", e.g. "7.00", and a 2.5
                                    // shortfall is sent as "2.50", as the dialog shows it.
                                    startCompleteTransaction(bayCode, selectedAmount.replace("$","").trim(), serviceType, String.format(Locale.US, "%.02f", purchaseAmount));
                                }
                            }
                        });
            } else {
                // No purchase is needed, so OK hands off to startVacuum, which does its own
                // checks.
                String txt = "Start " + serviceName + " " + bayNumber + " for " + selectedAmount + "?";
                builder = new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Confirm Start")
                        .setMessage(txt)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startVacuum();
                            }
                        });
            }
            // A null listener makes Cancel only dismiss; fields keep their values for a later tap.
            builder.setNegativeButton("Cancel ", null)
                    .show();

        }catch(Exception ex){}
    }

    /**
     * Set by the amount listener and read by confirmStart: needsPurchase selects the dialog,
     * purchaseAmount is the shortfall sent for purchase, purchaseText the same value for display.
     */
    boolean needsPurchase = false;
    double balanceAmount = 0;
    double amount = 0;
    double purchaseAmount = 0;
    String purchaseText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_vacuums4, container, false);

        startButton = vw.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmStart(view);
            }
        });

        // Activity-private preferences; the two values read next are taken only at view creation.
        prefs = getActivity().getPreferences(MODE_PRIVATE);

        // Kept as text; the amount listener strips "Account Balance $" before comparing.
        balance = prefs.getString("balance", "");

        // Read once, so logging in elsewhere takes effect only when this view is rebuilt.
        loggedIn = prefs.getBoolean("loggedIn", false);

        baySpinner = vw.findViewById(R.id.spinnerBay);
        // Position 0 is a prompt, and the rest must stay in "Use Vacuum N" form because the number
        // is cut out of that text.
        ArrayList spinnerArray = new ArrayList();

        spinnerArray.add("Choose your vacuum");

        spinnerArray.add("Use Vacuum 1");
        spinnerArray.add("Use Vacuum 2");
        spinnerArray.add("Use Vacuum 3");
        spinnerArray.add("Use Vacuum 4");

        ArrayAdapter<String> baySpinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item,   spinnerArray) {
            // Position 0 cannot be picked from the dropdown, though it is shown at first.
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        };

        baySpinner.setAdapter(baySpinnerArrayAdapter);

        amountSpinner = vw.findViewById(R.id.spinnerAmountBay);
        // $2.00 to $20.00 in whole dollars; the part after "$" is parsed for the check and sent as
        // the amount, e.g. "12.00".
        ArrayList amountSpinnerArray = new ArrayList();

        amountSpinnerArray.add("Select an amount");

        amountSpinnerArray.add("$2.00");
        amountSpinnerArray.add("$3.00");
        amountSpinnerArray.add("$4.00");
        amountSpinnerArray.add("$5.00");
        amountSpinnerArray.add("$6.00");
        amountSpinnerArray.add("$7.00");
        amountSpinnerArray.add("$8.00");
        amountSpinnerArray.add("$9.00");
        amountSpinnerArray.add("$10.00");
        amountSpinnerArray.add("$11.00");
        amountSpinnerArray.add("$12.00");
        amountSpinnerArray.add("$13.00");
        amountSpinnerArray.add("$14.00");
        amountSpinnerArray.add("$15.00");
        amountSpinnerArray.add("$16.00");
        amountSpinnerArray.add("$17.00");
        amountSpinnerArray.add("$18.00");
        amountSpinnerArray.add("$19.00");
        amountSpinnerArray.add("$20.00");

        ArrayAdapter<String> amountSpinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item,   amountSpinnerArray) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        };

        amountSpinner.setAdapter(amountSpinnerArrayAdapter);

        baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // Also fires for the initial prompt selection, which the check below skips so the
                // amount spinner stays locked.
                selectedBay= baySpinner.getSelectedItem().toString();
                // Trimming after removing "Use Vacuum" leaves just the number, e.g. "3".
                bayNumber = selectedBay.replace("Use Vacuum", "").trim();
                if (!selectedBay.equals("Choose your vacuum")) {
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
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                selectedAmount= amountSpinner.getSelectedItem().toString();
                if (!selectedAmount.equals("Select an amount")) {
                    try {
                        if (loggedIn) {
                            // E.g. "$5.00" against "Account Balance $6.25" gives 5.0 <= 6.25, so
                            // the start is turned on without a purchase; a failed parse goes to
                            // the catch and leaves the button unchanged.
                            if (Double.parseDouble(selectedAmount.replace("$", "").trim()) <= Double.parseDouble(balance.replace("Account Balance $", "").trim())) {
                                startButton.animate().alpha(1.0f).setDuration(400);
                                startButton.setClickable(true);
                                needsPurchase = false;
                            } else {
                                // Without balanceChecked, an over-balance amount shows a toast and
                                // turns the start button off.
                                if (MainActivity.balanceChecked){
                                    needsPurchase = true;
                                    balanceAmount = Double.parseDouble(balance.replace("Account Balance $", "").trim());
                                    amount = Double.parseDouble(selectedAmount.replace("$", "").trim());
                                    // E.g. a $10.00 amount with a $7.25 balance gives a shortfall
                                    // of 2.75.
                                    purchaseAmount =  amount - balanceAmount;
                                    purchaseText = String.format("%.02f", purchaseAmount);
                                    startButton.animate().alpha(1.0f).setDuration(400);
                                    startButton.setClickable(true);
                                }else{
                                    startButton.setClickable(false);
                                    showToast("Please select a lower amount\n" + balance);
                                }
                            }
                        } else {
                            // Because loggedIn is read once at creation, the start button never
                            // becomes clickable in this state.
                            showToast("You must be logged in");
                        }
                    }catch(Exception ex){}
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // At first only the vacuum spinner is usable; the listeners unlock the other controls.
        baySpinner.animate().alpha(1.0f).setDuration(400);
        amountSpinner.setClickable(false);
        startButton.setClickable(false);

        return vw;
    }

    /**
     * Rebuilds bayCode from selectedBay and, if the three checks pass, calls
     * startVerifyTransaction in mode "t" with the amount without "$", an empty code and
     * serviceType. A null selection ends in the catch, so nothing starts.
     */
    public void startVacuum(){
        try {
            bayCode = selectedBay.replace("Use Vacuum ", "").trim();
            bayCode = prefixCode + bayCode;
            if (checkInternetConnection() && isReady() && canPay()){
                startVerifyTransaction("t", bayCode, selectedAmount.replace("$","").trim(), "", serviceType);
            }
        }catch(Exception ex){}
    }

}
