/*
 * Starts a transaction from stored choices as soon as its view exists. onCreateView reads
 * washChosen and washAmount from the activity's private preferences, and onViewCreated, which runs
 * after it, passes them to startVerifyTransaction in mode "t" with service type "6".
 */
package app.bay;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.tech1st.fourseasonscarwash.R;

import static android.content.Context.MODE_PRIVATE;

public class WaitFragment extends WashFragment {
    /**
     * Both stay empty strings when nothing is stored, which the check in onViewCreated relies on.
     */
    private String washChosen;
    private String washAmount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_wait, container, false);

        SharedPreferences prefs = getActivity().getPreferences(MODE_PRIVATE);
        washChosen = prefs.getString("washChosen", "");
        washAmount = prefs.getString("washAmount", "");

        return vw;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // If either value is missing, the screen shows and no transaction is started.
        if (!"".equals(washChosen) && !"".equals(washAmount)) {
            startVerifyTransaction("t", washChosen, washAmount, "", "6");
        }
    }
}
