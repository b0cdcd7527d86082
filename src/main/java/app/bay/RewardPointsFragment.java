/*
 * Shows a remote page in an in-app WebView with JavaScript enabled, and shows a wait toast as soon
 * as the view is created.
 */
package app.bay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ca.tech1st.fourseasonscarwash.R;

public class RewardPointsFragment extends WashFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view =inflater.inflate(R.layout.fragment_webview2, container, false);

        WebView webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false makes the WebView load each link itself instead of handing it to
                // another app.
                return false;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.app-host.example/site/rewardpoints.aspx");

        showCenteredToast("Please Wait...");
        return view;
    }
}
