/*
 * Checks what the app shows at startup: the site choice on first start, the screens that the home
 * buttons open at each of the four sites, the page each web screen loads, and the local check on
 * code length. Most tests begin with start(site, null), so no account id is given. The first test
 * builds the activity itself and prints the shown texts of both screens.
 */
package app.bay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.webkit.WebView;

import ca.tech1st.fourseasonscarwash.MainActivity;
import ca.tech1st.fourseasonscarwash.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    /**
     * Also the README's start command: prints what the app shows.
     */
    @Test
    public void firstStartAsksForTheSiteThenShowsHome() {
        // The activity is built here rather than through start, so no site has been saved yet and
        // the app opens on the site choice.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(screen() instanceof LocationFragment);
        System.out.println("== " + activity.getTitle() + ": first start ==\n" + shownTexts());

        tap(R.id.btnSite3);
        waitForScreen(HomeFragment.class);
        // 0 is the default for an unset site, so reading 3 proves the choice was saved.
        assertEquals(3, preferences().getInt("site", 0));
        assertEquals(View.VISIBLE, view(R.id.layoutSignIn).getVisibility());
        System.out.println("== after choosing Site 3 ==\n" + shownTexts());
    }

    @Test
    public void homeOpensTheScreensOfItsSite() {
        int[] buttons = {R.id.btnBays, R.id.btnVacuums, R.id.btnAutomatic,
                R.id.btnWashCode, R.id.btnRewards, R.id.btnPromo, R.id.btnPrivacy};
        Class<?>[][] screensBySite = {
                {PBayFragment.class, PvacVacuum1Fragment.class, null},
                {CoinBayCbayFragment.class, CvacVacuum2Fragment.class, null},
                {CoinBayAbayFragment.class, BalanceVacuumFragment3.class, AutomaticWashFragment.class},
                {CoinBayLbayFragment.class, BalanceVacuumFragment4.class, AutomaticWashFragment2.class}};
        Class<?>[] everySite = {WashCodeFragment.class, RewardPointsFragment.class, PromoBoardFragment.class, PrivacyFragment.class};

        for (int site = 1; site <= 4; site++) {
            start(site, null);
            for (int i = 0; i < buttons.length; i++) {
                // The first three buttons open site-specific screens and the other four open the
                // same screens at every site. For example, at site 3 with i = 2 the expected
                // screen is screensBySite[2][2], AutomaticWashFragment. With i = 4 (Rewards) it is
                // everySite[1], RewardPointsFragment.
                Class<?> expected = i < 3 ? screensBySite[site - 1][i] : everySite[i - 3];
                // A null entry means the site has no automatic wash. Its button must be fully
                // transparent and not clickable, and it is never tapped.
                if (expected == null) {
                    View automatic = view(buttons[i]);
                    assertEquals(0f, automatic.getAlpha(), 0f);
                    assertFalse(automatic.isClickable());
                    continue;
                }
                tap(buttons[i]);
                assertTrue("site " + site + ": " + screen(), expected.isInstance(screen()));
                // As on a device, a screen is left only once its loading dialog is gone.
                waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
                open(new HomeFragment());
            }
        }
    }

    @Test
    public void webScreensLoadTheirPages() {
        start(1, null);
        int[] buttons = {R.id.btnRewards, R.id.btnPromo, R.id.btnPrivacy};
        String[] pages = {"https://www.app-host.example/site/rewardpoints.aspx",
                "https://www.washapp.example/app/promoboard.aspx?pass=PROMO_PASSWORD",
                "https://company.example/app/privacy.aspx?wash=camera"};
        for (int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            WebView page = view(R.id.webView);
            // The WebView shadow records the last URL asked for, so no page really loads.
            assertEquals(pages[i], shadowOf(page).getLastLoadedUrl());
            open(new HomeFragment());
        }
    }

    @Test
    public void codeDialogRefusesACodeThatIsNotSixCharacters() {
        start(1, null);
        tap(R.id.btnWashCode);
        tap(R.id.btnUseCoinBayCode);
        assertTrue(screen() instanceof CoinBayFragmentOne);
        select(R.id.spinnerBay, "Use Bay 2");
        // The code has five characters, one short of six. The expected toast ends in "Please try
        // again", which the server's invalid-code toast in ServerFlowsTest does not have.
        enterCode(R.id.btnBayStart, "BAY11");
        waitForToast("Invalid wash code \nPlease try again");
        assertTrue(screen() instanceof CoinBayFragmentOne);
    }
}
