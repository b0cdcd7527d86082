/*
 * Lets a user choose one of eight vacuums and start it with a six-character code typed into a
 * dialog. Choosing a vacuum makes the start button clickable, and the button opens
 * showWashCodeDialog. Its "Use Code" handler stores the trimmed code in washCode and calls
 * startWash, which builds a "CVAC" bay code and, when the three WashFragment checks pass, calls
 * startVerifyTransaction in "wc" mode with amount "0". No balance or login state is read.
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

import java.util.ArrayList;

import ca.tech1st.fourseasonscarwash.R;

import static android.content.Context.MODE_PRIVATE;

public class CodeVacuumFragment2 extends WashFragment {
    final String serviceName = "Vacuum";
    final String serviceKey = "vacuum";
    /**
     * Joined with the vacuum number, e.g. "Use Vacuum 7" becomes "CVAC7".
     */
    final String prefixCode = "CVAC";
    final String serviceType = "2";
    Button startButton;
    Spinner baySpinner;
    String selectedBay;
    String bayCode;
    String bayNumber;
    /**
     * Set by the dialog's "Use Code" handler just before startWash reads it.
     */
    String washCode;
    SharedPreferences prefs;

    /**
     * The dialog cannot be dismissed by back or an outside touch, so it closes only through its
     * two buttons, and each button hides the keyboard that is forced open right after show.
     */
    private void showWashCodeDialog(View view) {
        try {
            AlertDialog.Builder builder;
            //Layout shown in the dialog
            final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.washcode_dialog, null);
            builder = new AlertDialog.Builder(view.getContext());
            builder.setView(dialogView);
            builder.setCancelable(false).setPositiveButton("Use Code", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EditText input = (EditText) dialogView.findViewById(R.id.edittextWashCode);

                    washCode = input.getText().toString().trim();
                    // Only the length is checked after trimming, e.g. " 4K7P2Q " passes as six
                    // characters; a five-character entry shows the toast and the dialog closes, so
                    // the start button must be tapped again.
                    if (washCode.length() == 6) {
                        InputMethodManager immgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        immgr.hideSoftInputFromWindow(input.getWindowToken(), 0);

                        // startWash reads washCode and selectedBay from fields, so washCode has to
                        // be set before this call.
                        startWash();

                    } else {
                        InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm1.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        showToast("Invalid wash code \nPlease try again");
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EditText input1 = (EditText) dialogView.findViewById(R.id.edittextWashCode);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input1.getWindowToken(), 0);
                    dialog.cancel();
                }
            });
            // The keyboard is forced open so the code can be typed at once; both button handlers
            // hide it again.
            builder.create().show();
            InputMethodManager immgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            immgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception ex) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_codevacuums2, container, false);

        startButton = vw.findViewById(R.id.btnBayStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWashCodeDialog(view);
            }
        });

        prefs = getActivity().getPreferences(MODE_PRIVATE);
        baySpinner = vw.findViewById(R.id.spinnerBay);
        // Index 0 is a prompt, followed by vacuums 1 to 8 in "Use Vacuum N" form, from which
        // bayCode is cut.
        ArrayList spinnerArray = new ArrayList();

        spinnerArray.add("Choose your vacuum");

        spinnerArray.add("Use Vacuum 1");
        spinnerArray.add("Use Vacuum 2");
        spinnerArray.add("Use Vacuum 3");
        spinnerArray.add("Use Vacuum 4");
        spinnerArray.add("Use Vacuum 5");
        spinnerArray.add("Use Vacuum 6");
        spinnerArray.add("Use Vacuum 7");
        spinnerArray.add("Use Vacuum 8");

        ArrayAdapter<String> baySpinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item,   spinnerArray) {
            // The prompt at position 0 cannot be picked from the dropdown.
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

        baySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // This also fires for the initial prompt, so the check below keeps the start
                // button locked until a real vacuum is chosen.
                selectedBay= baySpinner.getSelectedItem().toString();
                bayNumber = selectedBay.replace("Use Vacuum", "").trim();
                if (!selectedBay.equals("Choose your vacuum")) {
                    startButton.animate().alpha(1.0f).setDuration(400);
                    startButton.setClickable(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // At first only the vacuum spinner is usable; the start button waits for a selection.
        baySpinner.animate().alpha(1.0f).setDuration(400);
        startButton.setClickable(false);

        return vw;
    }

    /**
     * Needs both selectedBay and washCode; if selectedBay is still null, the replace call throws
     * into the catch and nothing starts.
     */
    public void startWash(){
        try {
            bayCode = selectedBay.replace("Use Vacuum ", "").trim();
            bayCode = prefixCode + bayCode;
            if (checkInternetConnection() && isReady() && canPay()){
                // The amount is "0" and the code goes in the code argument, e.g. vacuum 5 with
                // code "A1B2C3" sends "CVAC5", "0", "A1B2C3", "2".
                startVerifyTransaction("wc", bayCode, "0", washCode, serviceType);
            }
        }catch(Exception e){}
    }

}
