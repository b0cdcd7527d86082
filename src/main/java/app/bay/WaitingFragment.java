/*
 * Starts verification of a previously chosen wash code as soon as this waiting screen's view
 * exists. onCreateView reads the code from preferences before onViewCreated runs, and the site
 * number picks which fixed code name is sent with it.
 */
package app.bay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.tech1st.fourseasonscarwash.R;

public class WaitingFragment extends WashFragment {

    private String washCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wait, container, false);


        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        washCode = prefs.getString("washCodeChosen", "");


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // With no stored code nothing is started, and the screen just stays up.
        if (!washCode.isEmpty()) {

            int site = loadSite();
            String code;

            // Only sites 3 and 4 map to a code; every other site returns without a request.
            switch (site) {

                case 3:
                    code = "AWASH0";
                    break;
                case 4:
                    code = "LWASH0";
                    break;
                default:
                    return;

            }

            startVerifyTransaction("wc", code, "0", washCode, "6");
        }

    }
}
