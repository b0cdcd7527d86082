/*
 * Sets the stored checkBalance flag, vibrates, shows a notice about adding time and wires the
 * add-time button to swap the content frame to a bay screen chosen by the stored site number.
 */
package app.bay;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.fourseasonscarwash.R;

public class CoinBayThanksFragment extends WashFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_coinbaythanks, container, false);

        // apply() saves the flag in the background without blocking view creation.
        getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("checkBalance", true).apply();

        Vibrator v = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        v.vibrate(500);

        Button btnAdd = (Button) rootView.findViewById(R.id.btnAddTime);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Read on each click with a default of 0. Only sites 1 to 4 map to a fragment,
                    // so 0 or any other value leaves the screen as it is.
                    int site = getActivity().getPreferences(Context.MODE_PRIVATE).getInt("site", 0);
                    // No back-stack entry is added, so Back does not return to this screen.
                    FragmentManager fragmentManager = getFragmentManager();
                    if (site == 1) {
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new CoinBayOneFragment()).commit();
                    } else if (site == 2) {
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new CoinBayTwoFragment()).commit();
                    } else if (site == 3) {
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new ABayFragment()).commit();
                    } else if (site == 4) {
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new LBayFragment()).commit();
                    }
                } catch (Exception e) {

                }
            }
        });

        // Appears every time the view is created; Ok only dismisses it.
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Add time")
                .setMessage("You can add more time while the clock is counting down.  If the clock runs out you must add $4 to start again.")
                .setPositiveButton("Ok", null)
                .show();

        return rootView;
    }
}
