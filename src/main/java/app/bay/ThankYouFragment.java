package app.bay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.tech1st.fourseasonscarwash.R;

/**
 * Confirmation screen that sets a preference flag and vibrates once when created.
 */
public class ThankYouFragment extends WashFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.fragment_thankyou, container, false);
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // getPreferences(MODE_PRIVATE) is this activity's private preferences file, and apply() writes it in
        // the background. The next line vibrates for 500 ms, which requires the VIBRATE
        // permission.
        preferences.edit().putBoolean("checkBalance", true).apply();
        ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);

        return view;
    }
}
