/*
 * Lets the user pick one of four vacuums and redeem a six-character code on it. onCreateView fills
 * the spinner, and the start button unlocks once a real vacuum is chosen. The button opens
 * showCodeDialog, which reads the typed code and, if it has six characters, calls startVacuum.
 * startVacuum turns the selection into a vacuum code and, after the inherited connection,
 * readiness and payment checks, passes it with the entered code to startVerifyTransaction. The
 * soft keyboard is forced open with the dialog, and both buttons hide it again.
 */
package app.bay;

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

public class VacuumCodeFragment2 extends WashFragment {

    Spinner baySpinner;
    Button startButton;
    /**
     * selectedVacuum is set by the spinner listener and enteredCode by the dialog. startVacuum
     * reads both, and since the button unlocks only after a vacuum is chosen, selectedVacuum is
     * set by then.
     */
    String selectedVacuum, fullVacuumCode, vacuumNumber, enteredCode;
    SharedPreferences prefs;
    final String vacuumLabel = "Vacuum";
    final String vacuumKey = "vacuum";
    final String codePrefix = "LVAC";
    final String codeType = "2";

    private void showCodeDialog(final View view) {

        try {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The view is inflated without a parent so the dialog can own it; both button handlers
            // find the code field through dialogView.
            final View dialogView = inflater.inflate(R.layout.washcode_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

            builder.setView(dialogView);


            // Not cancelable, so back presses and outside taps do not close it. Every exit goes
            // through a button that also hides the keyboard.
            builder.setCancelable(false)
                    .setPositiveButton("Use Code", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            final EditText myEditText = (EditText) dialogView.findViewById(R.id.edittextWashCode);
                            enteredCode = myEditText.getText().toString().trim();

                            // Only the trimmed length is checked, e.g. " 12AB56 " passes with six
                            // characters. Any other length shows a toast and the dialog closes
                            // without a start.
                            if (enteredCode.length() == 6) {

                                InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm2.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);

                                startVacuum();
                            } else {
                                InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm2.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
                                showToast("Invalid wash code \nPlease try again");
                            }
                        }
                    })


                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            final EditText myEditText = (EditText) dialogView.findViewById(R.id.edittextWashCode);
                            InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm2.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
                            dialog.cancel();
                        }
                    });


            builder.create().show();

            // SHOW_FORCED opens the keyboard as soon as the dialog appears; the button handlers
            // above close it again.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        } catch (Exception e) {
        }

    }


        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState){
            View rootView = inflater.inflate(R.layout.fragment_codevacuums4, container, false);

            startButton = (Button) rootView.findViewById(R.id.btnBayStart);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {


                    showCodeDialog(v);


                }
            });

            prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

            baySpinner = (Spinner) rootView.findViewById(R.id.spinnerBay);

            // Entry 0 is the prompt, which the listener detects as "Choose your " plus the
            // lowercased label.
            String[] mParents = new String[]{"Choose your vacuum", "Use Vacuum 1", "Use Vacuum 2", "Use Vacuum 3", "Use Vacuum 4"};

            ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mParents) {
                @Override
                public boolean isEnabled(int position) {
                    // Disabling position 0 keeps the prompt out of the dropdown choices.
                    if (position == 0) {
                        // Disable the first item from Spinner
                        return false;
                    } else {
                        return true;
                    }
                }
            };
            baySpinner.setAdapter(adapter);

            baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedVacuum = baySpinner.getSelectedItem().toString();
                    vacuumNumber = selectedVacuum.replace(("Use " + vacuumLabel), "").trim();
                    // The initial prompt selection fails this test, so only a real vacuum unlocks
                    // the start button.
                    if (!selectedVacuum.equals("Choose your " + vacuumLabel.toLowerCase())) {
                        startButton.animate().alpha(1.0f).setDuration(400);
                        startButton.setClickable(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            baySpinner.animate().alpha(1.0f).setDuration(400);


            // Starts locked, and the spinner listener above unlocks it.
            startButton.setClickable(false);

            return rootView;
        }


        public void startVacuum () {

            try {

                // For example, "Use Vacuum 2" becomes "LVAC2".
                fullVacuumCode = selectedVacuum.replace("Use Vacuum ", "").trim();
                fullVacuumCode = codePrefix + fullVacuumCode;

                // Each inherited check must pass in turn; any exception, such as from a missing
                // selection, is swallowed below.
                if (checkInternetConnection()) {
                    if (isReady()) {
                        if (canPay()) {

                            // The amount is passed as "0", with the typed code and codeType "2".
                            startVerifyTransaction("wc", fullVacuumCode, "0", enteredCode, codeType);

                        }
                    }
                }

            } catch (Exception e) {
            }

        }

    }
