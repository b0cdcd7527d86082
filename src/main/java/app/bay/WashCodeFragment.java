/*
 * Routes the three code buttons to the screen that fits the current site. The site is loaded once
 * when the view is created and captured by the click listeners. Each listener replaces the content
 * frame with a fragment chosen by site, and a site with no matching case leaves the screen
 * unchanged. Finally the touchless button is shown and enabled only for sites 3 and 4.
 */
package app.bay;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ca.tech1st.fourseasonscarwash.R;

public class WashCodeFragment extends WashFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_washcode, container, false);

        Button peeCodeButton = (Button) rootView.findViewById(R.id.btnUseCoinBayCode);
        Button vacuumButton = (Button) rootView.findViewById(R.id.btnVacuumCode);
        Button touchlessButton = (Button) rootView.findViewById(R.id.btnTouchlessCode);


        // Declared final so the anonymous listeners can use it; the value is fixed for this view,
        // even if the stored site changes later.
        final int site = loadSite();


        peeCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                FragmentManager fragmentManager = getFragmentManager();

                // Sites 1 to 4 each open their own coin-bay screen, and any other value does
                // nothing.
                switch (site) {
                    case 1:
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new CoinBayFragmentOne()).commit();
                        break;
                    case 2:
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new CoinBayFragmentTwo()).commit();
                        break;
                    case 3:
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new CoinBayFragmentThree()).commit();
                        break;
                    case 4:
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new BayCodeFragment()).commit();
                        break;
                    default:
                        return;
                }

            }
        });

        vacuumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                FragmentManager fragmentManager = getFragmentManager();

                // Sites 1 to 4 each get their own vacuum screen; site 4 opens VacuumCodeFragment2.
                switch (site) {
                    case 1:
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new VacuumCodeFragment()).commit();
                        break;
                    case 2:
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new CodeVacuumFragment2()).commit();
                        break;
                    case 3:
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new CodeVacuumFragment3()).commit();
                        break;
                    case 4:
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new VacuumCodeFragment2()).commit();
                        break;
                    default:
                        return;

                }

            }
        });


        touchlessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                FragmentManager fragmentManager = getFragmentManager();

                // Only sites 3 and 4 have a touchless screen, which matches the visibility set
                // below.
                switch (site) {
                    case 3:
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new AutomaticCodeFragment()).commit();
                        break;
                    case 4:
                        fragmentManager.beginTransaction().replace(R.id.content_frame, new AutomaticCodeFragment2()).commit();
                        break;
                    default:
                        return;

                }

            }
        });


        // Sites 1 and 2 make the touchless button invisible and unclickable, and sites 3 and 4
        // show it. Any other site leaves the layout's own alpha and clickability.
        switch (site) {
            case 1:
            case 2:
                touchlessButton.setAlpha(0);
                touchlessButton.setClickable(false);
                break;
            case 3:
            case 4:
                touchlessButton.setAlpha(1);
                touchlessButton.setClickable(true);
                break;
        }


        return rootView;
    }

}
