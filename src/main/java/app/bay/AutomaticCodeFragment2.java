/*
 * Collects a six-character wash code in a modal dialog and passes it, with fixed package values,
 * to the inherited startVerifyTransaction. A tap on the fragment's button checks camera
 * permission, and only when it is already granted does showCodeDialog open. The dialog's "Use
 * Code" handler stores the text in washCode and then calls submitCode, which reads that field. The
 * keyboard is forced up when the dialog shows and hidden again by each button handler.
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.tech1st.fourseasonscarwash.R;

public class AutomaticCodeFragment2 extends WashFragment {

    Button codeButton;
    /**
     * Set by the dialog's positive button just before submitCode reads it; null until the first
     * submission.
     */
    String washCode;

    private void showCodeDialog(final View view) {
        try {

            // Each button handler looks up edittextWashCode again through this final reference, so
            // the layout must contain that id.
            final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.washcode_dialog, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
            dialogBuilder.setView(dialogView);

            // Not cancelable, so back and outside taps do nothing; the two buttons are the only
            // exits, and each hides the keyboard first.
            dialogBuilder.setCancelable(false).setPositiveButton("Use Code", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    EditText edittext = dialogView.findViewById(R.id.edittextWashCode);
                    washCode = edittext.getText().toString();
                    // Only the length is checked: "A1B2C3" passes, while "12345" or "1234567"
                    // shows the toast instead, and the dialog closes either way.
                    if (washCode.length() == 6) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                        submitCode();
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

            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which is why
            // every button path calls hideSoftInputFromWindow.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View view=inflater.inflate(R.layout.fragment_codeautomaticl, container, false);

        codeButton = view.findViewById(R.id.btnAutomaticCode);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Without CAMERA, the tap only asks the activity for it with request code 1 and
                // returns, so the dialog is not opened on this tap.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);

                } else {
                    showCodeDialog(view);
                }
            }
        });
        return view;
    }

    public void submitCode() {
        try
        {
            // Evaluated left to right with short-circuit, so a failed connection check skips
            // isReady, canPay and startVerifyTransaction; any exception is swallowed.
            if (checkInternetConnection() && isReady() && canPay())
            {
                String AutoCode = "wca";
                String BminusPackage = "LWASH0";
                String amountDue = "0";
                startVerifyTransaction(AutoCode, BminusPackage, amountDue, washCode, "6");
            }
        }
        catch (Exception ignored) { }
    }
}
