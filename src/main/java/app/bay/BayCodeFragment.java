/*
 * Lets a user pick one of six wash bays and start it with a six-character wash code. Choosing a
 * real bay in the spinner stores its text and makes the start button clickable, and pressing the
 * button opens a code dialog that cannot be cancelled by back or an outside tap. A code of exactly
 * six characters leads to startBayWash. startBayWash turns the chosen spinner text into an access
 * code such as LBAY3 and sends it with the code to startVerifyTransaction, but only when the
 * inherited connection, readiness and payment checks all pass. The spinner listener, the dialog
 * and startBayWash share selectedBay and washCode, so a bay must be chosen before a code is used.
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

public class BayCodeFragment extends WashFragment {

	SharedPreferences prefs;
	Button startButton;
	Spinner baySpinner;
	/**
	 * The spinner listener fills selectedBay and bayNumber, and the dialog fills washCode;
	 * startBayWash reads selectedBay and washCode, so both must be set before it runs.
	 */
	String washCode, selectedBay, bayNumber, accessCode;
	
	/**
	 * bayLabel is used both to build the spinner text and to strip it off again, so the two stay
	 * consistent if it changes.
	 */
	final String bayLabel  = "Bay";
	final String bayKey    = "bay";
	/**
	 * The bay digit is appended to this prefix to form the access code, e.g. LBAY plus 3 gives
	 * LBAY3.
	 */
	final String codePrefix = "LBAY";
	/**
	 * Passed unchanged as the last argument of startVerifyTransaction.
	 */
	final String serviceType = "1";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
	    View rootView = inflater.inflate(R.layout.fragment_codecoinbays4, container, false);
        startButton = (Button) rootView.findViewById(R.id.btnBayStart);

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	showWashCodeDialog(v);            	
            	
            }
        });
        
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        
        baySpinner = (Spinner) rootView.findViewById(R.id.spinnerBay);

        // Index 0 is a hint row and indexes 1 to 6 are bays 1 to 6; the parsing in onItemSelected
        // and startBayWash depends on the exact 'Use Bay N' wording.
        String[] items = new String[]{"Choose your " + bayLabel.toLowerCase(), "Use " + bayLabel + " 1", "Use " + bayLabel + " 2","Use " + bayLabel + " 3",  "Use " + bayLabel + " 4",  "Use " + bayLabel + " 5",  "Use " + bayLabel + " 6"};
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
        
        baySpinner.setAdapter(spinnerArrayAdapter);

        baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			 
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
            	selectedBay = baySpinner.getSelectedItem().toString();  
            	// Removing 'Use Bay' from 'Use Bay 3' leaves ' 3', which trim turns into '3'; the
            	// hint text contains lowercase 'bay', so nothing is removed from it.
            	bayNumber = selectedBay.replace("Use " + bayLabel, "").trim();
                
                // A Spinner also reports its initial selection, which is the hint row, so this
                // check keeps the button off until a real bay is picked.
                if (!selectedBay.equals("Choose your " + bayLabel.toLowerCase())) {
                    startButton.animate().alpha(1f).setDuration(400);
                    startButton.setClickable(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        baySpinner.animate().alpha(1f).setDuration(400);

        // Setting a click listener makes a view clickable, so this has to come after the listener
        // is attached above to leave the button locked until a bay is chosen.
        startButton.setClickable(false);
        
        return rootView;
	}

    private void showWashCodeDialog(final View v) {
        try {

            LayoutInflater knockLayoutInflater = LayoutInflater.from(getActivity());
            // Inflated with no parent because the AlertDialog supplies its own container through
            // setView.
            final View dialogView = knockLayoutInflater.inflate(R.layout.washcode_dialog, null);

            final AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
            dialog.setView(dialogView);

            // Because the dialog is not cancelable, only one of its two buttons can close it, and
            // each of them hides the keyboard that is forced open at the end of this method.
            dialog.setCancelable(false)
                    .setPositiveButton("Use Code", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText code = (EditText) dialogView.findViewById(R.id.edittextWashCode);
                            washCode = code.getText().toString();

                            // Only the length is checked, and the text is not trimmed: '12345 '
                            // counts as six characters and passes, while a five-character code
                            // only shows the toast.
                            if (washCode.length() == 6) {
                                // Hide the soft keyboard.
                                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(code.getWindowToken(), 0);

                                startBayWash();
                                
                            } else {
                                // Hide the soft keyboard.
                                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(code.getWindowToken(), 0);
                                showToast("Invalid wash code \nPlease try again");
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Hide the soft keyboard.
                            EditText code = (EditText) dialogView.findViewById(R.id.edittextWashCode);
                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(code.getWindowToken(), 0);

                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = dialog.create();
            alert11.show();

            // Show the soft keyboard.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard for the code field right after the dialog appears.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) { }
    }
    
	public void startBayWash() {
        try {
			
            // Removing 'Use Bay ' from 'Use Bay 3' leaves '3', so the next line gives LBAY3.
            accessCode = selectedBay.replace("Use " + bayLabel + " ", "").trim();
            accessCode = codePrefix + accessCode;

            // Each check must return true in turn; if any returns false, nothing further happens
            // here.
            if (checkInternetConnection()) {

                if (isReady()) {

                    if (canPay()) {
                        // '0' and the wash code go where the vacuum screens pass the chosen amount
                        // and an empty string.
                        startVerifyTransaction("wc", accessCode, "0", washCode, serviceType);
                    }

                }
            }
		} catch (Exception e) { }
	}
	
}
