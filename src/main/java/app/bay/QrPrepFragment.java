/*
 * Offers a scan or cancel choice before wash QR scanning. Scan checks camera permission first,
 * requesting it with code 1 if missing. Once it is granted, openScanner runs the connection,
 * readiness and payment checks and replaces the content frame with QrScanFragment. Cancel returns
 * to a wash menu chosen by loadSite: 3 gives AutomaticWashFragment and 4 gives
 * AutomaticWashFragment2. Any other value leaves the screen unchanged.
 */
package app.bay;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.tech1st.fourseasonscarwash.R;

public class QrPrepFragment extends WashFragment {

    /**
     * Kept as fields but only used in onCreateView to attach the click handlers.
     */
    private Button scanButton;
    private Button cancelButton;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {



        View v = inflater.inflate(R.layout.fragment_qrprep, container, false);
        scanButton = v.findViewById(R.id.btnSacn);
        cancelButton = v.findViewById(R.id.btnCancel1);



        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Permission is checked before the service checks, so the network and payment
                    // tests run only once camera access exists.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        //Camera permission not granted yet, so request it
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                    } else
                    {
                        openScanner();

                    }
                }


        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();

                // loadSite is called up to twice per click, and a value other than 3 or 4 matches
                // neither branch, so nothing is replaced.
                if (loadSite()==3) {
                    FragmentTransaction loadAutomatic = fragmentManager.beginTransaction();
                    loadAutomatic.replace(R.id.content_frame, new AutomaticWashFragment()).commit();
                } else if (loadSite()==4){
                    FragmentTransaction loadAutomatic = fragmentManager.beginTransaction();
                    loadAutomatic.replace(R.id.content_frame, new AutomaticWashFragment2()).commit();
                    }
                }

        });

        return v;
    }


    private void openScanner()
    {
        // If any check fails, the method returns without a message and the user stays on this
        // screen.
        if (checkInternetConnection() && isReady() && canPay()) {
            FragmentManager fragmentManager3 = getFragmentManager();
            FragmentTransaction loadScan = fragmentManager3.beginTransaction();
            loadScan.replace(R.id.content_frame, new QrScanFragment()).commit();
        }


    }

}
