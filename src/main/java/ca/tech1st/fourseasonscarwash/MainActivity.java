package ca.tech1st.fourseasonscarwash;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.bay.HomeFragment;

/**
 * Launcher activity: holds content_frame, into which every screen is replaced, and opens the
 * home screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The last balance check's reply: balance, card type, last four digits and expiry, comma
     * separated.
     */
    public static String message = "";
    public static boolean balanceChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new HomeFragment())
                    .commit();
        }
    }
}
