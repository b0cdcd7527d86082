/*
 * Lets a user pick one of four vacuums and start it with a six-character wash code instead of
 * paying. Choosing a real vacuum makes the start button clickable, and pressing it opens a code
 * dialog that cannot be cancelled by back or an outside tap. A trimmed code of exactly six
 * characters leads to startVacuumWash, which builds an access code such as PVAC3 from the spinner
 * text. It calls startVerifyTransaction only when the connection, readiness and payment checks
 * pass. selectedVacuum and washCode are fields shared by the listener, the dialog and
 * startVacuumWash, so a vacuum must be chosen first.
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

public class VacuumCodeFragment extends WashFragment {

	SharedPreferences prefs;
	Button startButton;
    Spinner vacuumSpinner;
    /**
     * selectedVacuum comes from the spinner listener and washCode from the dialog, and
     * startVacuumWash needs both.
     */
    String washCode, selectedVacuum, vacuumNumber, accessCode;

    final String vacuumLabel  = "Vacuum";
    final String vacuumKey    = "vacuum";
    /**
     * The vacuum digit is appended to form the access code, e.g. PVAC3.
     */
    final String codePrefix   = "PVAC";
    /**
     * Passed unchanged as the last argument of startVerifyTransaction.
     */
    final String serviceType  = "2";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
	    View rootView = inflater.inflate(R.layout.fragment_codevacuums1, container, false);
        startButton = (Button) rootView.findViewById(R.id.btnBayStart);

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	showWashCodeDialog(v);
            	
            }
        });
        
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        
        vacuumSpinner = (Spinner) rootView.findViewById(R.id.spinnerBay);

        // Index 0 is a hint row and indexes 1 to 4 read 'Use Vacuum N'; the parsing below relies
        // on that wording.
        String[] items = new String[]{"Choose your " + vacuumLabel.toLowerCase(), "Use " + vacuumLabel + " 1", "Use " + vacuumLabel + " 2","Use " + vacuumLabel + " 3",  "Use " + vacuumLabel + " 4"};
        // Initializing an ArrayAdapter
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item, items) {
            @Override
            public boolean isEnabled(int position){
                if(position == 0){
                    return false;
                }
                else{
                    return true;
                }
            }

        };
        
        vacuumSpinner.setAdapter(spinnerArrayAdapter);

        vacuumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			 
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
            	selectedVacuum = vacuumSpinner.getSelectedItem().toString();  
            	// 'Use Vacuum 3' minus 'Use Vacuum' leaves ' 3', which trim turns into '3'; the
            	// hint text uses lowercase 'vacuum', so it is left whole.
            	vacuumNumber = selectedVacuum.replace("Use " + vacuumLabel, "").trim();
                
                // The spinner reports its initial hint selection too, so this keeps the button
                // locked until a real vacuum is chosen.
                if (!selectedVacuum.equals("Choose your " + vacuumLabel.toLowerCase())) {
                    startButton.animate().alpha(1f).setDuration(400);
                    startButton.setClickable(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        vacuumSpinner.animate().alpha(1f).setDuration(400);

        // Attaching the click listener above made the button clickable, so it is locked again here
        // until the spinner listener enables it.
        startButton.setClickable(false);
        
        return rootView;		
	}

    private void showWashCodeDialog(final View v) {
        try {

            LayoutInflater knockLayoutInflater = LayoutInflater.from(getActivity());
            // Inflated without a parent because the dialog supplies its own container through
            // setView.
            final View dialogView = knockLayoutInflater.inflate(R.layout.washcode_dialog, null);

            final AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
            dialog.setView(dialogView);

            // Since the dialog cannot be cancelled, one of the two buttons must close it, and each
            // hides the keyboard that this method forces open.
            dialog.setCancelable(false)
                    .setPositiveButton("Use Code", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText code = (EditText) dialogView.findViewById(R.id.edittextWashCode);
                            // Trimming first means ' 123456 ' is accepted as the six-character
                            // code '123456'.
                            washCode = code.getText().toString().trim();

                            // Any other length, including no input at all, only hides the keyboard
                            // and shows a toast.
                            if (washCode.length() == 6) {
                                // Hide the soft keyboard.
                                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(code.getWindowToken(), 0);

                                startVacuumWash();
                                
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
            // SHOW_FORCED brings up the keyboard for the code field as soon as the dialog is
            // shown.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) { }
    }
    
	public void startVacuumWash() {
        try {
			
			// Removing 'Use Vacuum ' from 'Use Vacuum 3' leaves '3', so accessCode becomes PVAC3.
			accessCode = selectedVacuum.replace("Use " + vacuumLabel + " ", "").trim();
            accessCode = codePrefix + accessCode;

            if (checkInternetConnection()) {
                // The && evaluates left to right, so canPay is called only after isReady returns
                // true.
                if (isReady() && canPay()) {
                    // '0' and the wash code go where the paid vacuum screens pass the chosen
                    // amount and an empty string.
                    startVerifyTransaction("wc", accessCode, "0", washCode, serviceType);
                }
            }
		} catch (Exception e) { }
	}
	
}
