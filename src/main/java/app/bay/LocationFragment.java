/*
 * Shows four site buttons. Each one stores its site number, 1 to 4, under "site" in the activity's
 * private preferences and then replaces the content frame with a new HomeFragment, which picks its
 * screens by that site.
 */
package app.bay;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.tech1st.fourseasonscarwash.R;

/**
 * Asks for the user's site, stores it as the "site" preference and opens the home screen.
 */
public class LocationFragment extends WashFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location, container, false);

        int[] siteButtons = {R.id.btnSite1, R.id.btnSite2, R.id.btnSite3, R.id.btnSite4};
        for (int i = 0; i < siteButtons.length; i++) {
            // A final per-button copy, so each listener keeps its own number rather than the loop
            // counter.
            final int site = i + 1;
            rootView.findViewById(siteButtons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // apply updates the in-memory preferences at once, so the HomeFragment
                    // committed just below reads the new site.
                    getActivity().getPreferences(Context.MODE_PRIVATE).edit().putInt("site", site).apply();
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, new HomeFragment())
                            .commit();
                }
            });
        }

        return rootView;
    }
}
