/*
 * Lets the user pick one of five bays from a spinner and enter a six-character wash code in a
 * modal dialog, then submits both through the inherited startVerifyTransaction. The spinner
 * listener stores the chosen label in selectedBay and makes the start button clickable. The button
 * opens showCodeDialog, whose "Use Code" handler stores enteredWashCode and calls submitBayCode,
 * which builds a prefixed bay code from selectedBay. Because the button stays unclickable until a
 * real bay is chosen, both fields are set before submitBayCode runs.
 */
package app.bay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.fourseasonscarwash.R;

public class CoinBayFragmentThree extends WashFragment {
    final String bayLabel = "Bay";
    final String bayKeyword = "bay";
    /**
     * Prepended to the bay number by submitBayCode, so this spinner yields ABAY1 through ABAY5.
     */
    final String bayCodePrefix = "ABAY";
    Button startButton;
    Spinner baySpinner;
    SharedPreferences preferences;
    String enteredWashCode;
    final String serviceType = "1";
    String bayNumber;
    /**
     * The full spinner label, such as "Use Bay 2"; null until the spinner first reports a
     * selection.
     */
    String selectedBay;
    String bayCode;

    private void showCodeDialog(final View view) {
        try {

            final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.washcode_dialog, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
            dialogBuilder.setView(dialogView);

            // Back and outside taps do nothing; each button hides the keyboard that is forced open
            // after show.
            dialogBuilder.setCancelable(false).setPositiveButton("Use Code", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    EditText edittext = dialogView.findViewById(R.id.edittextWashCode);
                    enteredWashCode = edittext.getText().toString();
                    // Only the length is validated: six characters of any kind are submitted, and
                    // anything else shows the toast while the dialog still closes.
                    if (enteredWashCode.length() == 6) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                        submitBayCode();
                    } else {

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                        showToast("Invalid wash code \nPlease try again");
                    }
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    EditText edittext = dialogView.findViewById(R.id.edittextWashCode);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                    dialog.cancel();
                }
            });

            final AlertDialog b = dialogBuilder.create();
            b.show();
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

            // SHOW_FORCED keeps the keyboard up until a button handler hides it explicitly.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View view=inflater.inflate(R.layout.fragment_codecoinbays3, container, false);

        startButton = view.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showCodeDialog(view);
            }

        });

        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        baySpinner = view.findViewById(R.id.spinnerBay);
        // Spinner Drop down elements
        String[] bayList = {"Choose your bay", "Use Bay 1", "Use Bay 2", "Use Bay 3", "Use Bay 4", "Use Bay 5"};

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, bayList) {

            @Override
            public boolean isEnabled(int position) {
                // Position 0 is the prompt; disabling it keeps it out of the dropdown's choices,
                // although it is still the initial selection.
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };

        baySpinner.setAdapter(dataAdapter);

        baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This also fires once for the initial prompt; bayNumber is then "Choose your
                // bay", because replace finds nothing, and the button stays unclickable.
                selectedBay = baySpinner.getSelectedItem().toString();
                bayNumber = selectedBay.replace("Use Bay","").trim();
                // Nothing turns the button off again, but the prompt can't be picked from the
                // dropdown, so once enabled it stays enabled.
                if (!selectedBay.equals("Choose your bay")) {
                    startButton.animate().alpha(1).setDuration(400);
                    startButton.setClickable(true);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        baySpinner.animate().alpha(1).setDuration(400);
        // Must come after setOnClickListener, which marks the view clickable.
        startButton.setClickable(false);

        return view;
    }

    public void submitBayCode() {
        try
        {
            // "Use Bay 5" loses its "Use Bay " prefix and becomes "5", then "ABAY5".
            bayCode = selectedBay.replace("Use Bay ", "").trim();
            bayCode = bayCodePrefix + bayCode;
                // Short-circuit order: a failed connection check skips isReady, canPay and the
                // transaction, and any exception is swallowed.
                if (checkInternetConnection() && isReady() && canPay()) {
                        startVerifyTransaction("wc",bayCode,"0",enteredWashCode, "1");
                }
        }
        catch (Exception ignored) { }
    }
}
