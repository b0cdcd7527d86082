/*
 * Lets the user type a wash code into a dialog and submits it for verification. The button handler
 * checks camera permission first. If it is missing, it asks for it with request code 1; if it is
 * already granted, it opens the dialog. The dialog's "Use Code" button stores the typed text in
 * enteredCode and hides the keyboard, then either calls submitCode or shows a toast. submitCode
 * hands the code to startVerifyTransaction only after the connection, readiness and payment checks
 * pass.
 */
package app.bay;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.tech1st.fourseasonscarwash.R;

public class AutomaticCodeFragment extends WashFragment {

    Button automaticButton;
    /**
     * Set by the dialog's positive button and read by submitCode, so the dialog must run before
     * submitCode has a code to send.
     */
    String enteredCode;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_codeautomatica, container, false);

        automaticButton = v.findViewById(R.id.btnAutomaticCode);

        automaticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, this click only raises the system prompt, and the
                // user must tap again after granting it to reach the dialog.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    //Camera permission not granted yet, so request it
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    showCodeDialog(v);
                }
            }

        });


        return v;
    }

    /**
     * Any exception while building or showing the dialog is caught and dropped, so a failure
     * leaves no dialog and no message.
     */
    private void showCodeDialog(View view) {

        try {

            LayoutInflater li = LayoutInflater.from(getActivity());
            // Inflated without a parent because setView makes the AlertDialog its container.
            final View dialogView = li.inflate(R.layout.washcode_dialog, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());

            alertDialogBuilder.setView(dialogView);
            // With setCancelable(false), back and outside taps do nothing, so only the two buttons
            // close the dialog.
            alertDialogBuilder.setCancelable(false).setPositiveButton("Use Code",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            EditText cde = dialogView.findViewById(R.id.edittextWashCode);
                            enteredCode = cde.getText().toString();


                            // Only the length is tested, so "12345" gets the toast while any six
                            // characters, digits or not, go on to submitCode.
                            if (enteredCode.length() == 6) {
                                // The keyboard is hidden on both branches so it does not stay on
                                // screen after the dialog closes.
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(cde.getWindowToken(), 0);
                                submitCode();
                            } else {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(cde.getWindowToken(), 0);
                                showToast("Invalid wash code \nPlease try again");
                            }


                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            EditText cde = dialogView.findViewById(R.id.edittextWashCode);
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(cde.getWindowToken(), 0);
                            dialog.cancel();
                        }
                    });


            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            // Forces the soft keyboard up right after show, so the user can type without first
            // tapping the field.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        } catch (Exception ex) {

        }
    }


    public void submitCode() {
        try {
            // The checks run left to right and stop at the first false one, so a failed connection
            // check skips isReady and canPay.
            if (checkInternetConnection() && isReady() && canPay()) {
                // Besides enteredCode, every argument is a fixed literal.
                startVerifyTransaction("wca", "AWASH0", "0", enteredCode, "6");
            }
        } catch (Exception ex) {

        }
    }


}
