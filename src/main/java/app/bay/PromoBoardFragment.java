/*
 * Shows a promotion web page in a WebView with JavaScript enabled and a progress dialog while it
 * loads. Any navigation the page starts is cancelled and the same board address is loaded again,
 * so the view stays on that one page.
 */
package app.bay;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ca.tech1st.fourseasonscarwash.R;

public class PromoBoardFragment extends WashFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_webview, container, false);
        // Not cancelable by the user; only the progress callback dismisses it.
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage("Loading Data...");
        pd.setCancelable(false);
        String url = "https://www.washapp.example/app/promoboard.aspx?pass=PROMO_PASSWORD";
        WebView browser = v.findViewById(R.id.webView);
        // This client is replaced by the one set after loadUrl, so the later client is the one
        // that handles link navigation.
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        browser.requestFocus();
        browser.getSettings().setJavaScriptEnabled(true);
        browser.loadUrl(url);
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Every navigation request is answered by reloading the board, and returning true
                // stops the WebView from following the link.
                view.loadUrl("https://www.washapp.example/app/promoboard.aspx?pass=PROMO_PASSWORD");
                return true;
            }
        });

        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shown for each progress update below 100 and dismissed only at 100, so the
                // dialog covers the whole load.
                if (newProgress < 100 ){
                    pd.show();
                }if(newProgress == 100){
                    pd.dismiss();
                }
            }
        });

        return v;
    }
}
