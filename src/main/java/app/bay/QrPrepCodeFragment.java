/*
 * Offers a scan or cancel choice before code scanning. Scan runs the connection, readiness and
 * payment checks first, then needs camera permission, and only then replaces the content frame
 * with QrScanFragmentTwo. Cancel goes back to a code entry screen chosen by loadSite: 3 gives
 * AutomaticCodeFragment and 4 gives AutomaticCodeFragment2. Any other value leaves the screen
 * unchanged.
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

public class QrPrepCodeFragment extends WashFragment {


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_qrprepcode, container, false);
        // Both buttons are local because they are only used to attach the click handlers below.
        Button scanButton = v.findViewById(R.id.btnSacn);
        Button cancelButton = v.findViewById(R.id.btnCancel1);


        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCodeScanner();
            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();

                // loadSite is called up to twice per click, once per test, and a value other than
                // 3 or 4 matches neither branch.
                if (loadSite() == 3) {
                    FragmentTransaction loadAutomatic = fragmentManager.beginTransaction();
                    loadAutomatic.replace(R.id.content_frame, new AutomaticCodeFragment()).commit();
                } else if (loadSite() == 4){
                    FragmentTransaction loadAutomatic = fragmentManager.beginTransaction();
                    loadAutomatic.replace(R.id.content_frame, new AutomaticCodeFragment2()).commit();
                        }
                    }

        });

        return v;
    }


    /**
     * Unlike QrPrepFragment, the service checks run before the permission test, so a failed check
     * returns without asking for the camera.
     */
    private void openCodeScanner() {
        if (checkInternetConnection() && isReady() && canPay()) {
            // After the permission prompt the scanner does not open; the user must press scan
            // again once access is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //Camera permission not granted yet, so request it
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                FragmentManager fragmentManager3 = getFragmentManager();
                FragmentTransaction loadScan = fragmentManager3.beginTransaction();
                loadScan.replace(R.id.content_frame, new QrScanFragmentTwo()).commit();
            }
        }
    }
}
