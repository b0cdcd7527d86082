/*
 * Shows a fixed privacy page in a WebView with JavaScript on, and keeps the user on it by turning
 * every navigation into a reload of the same address. A non-cancelable loading dialog follows the
 * page's progress, showing below 100 and closing at 100.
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

import ca.tech1st.fourseasonscarwash.R;

public class PrivacyFragment extends WashFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

		// Not cancelable, so the screen stays blocked until the page reports full progress.
		final ProgressDialog loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setMessage("Loading Data...");
		loadingDialog.setCancelable(false);

        WebView myWebView = rootView.findViewById(R.id.webView);
        // This client lets the WebView navigate by itself, but it is replaced right after the
        // first load starts.
        WebViewClient yourWebClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
        };
        myWebView.setWebViewClient(yourWebClient);
        myWebView.requestFocus();
        myWebView.getSettings().setJavaScriptEnabled(true);

        myWebView.loadUrl("https://company.example/app/privacy.aspx?wash=camera");

        // Any navigation reloads the privacy page instead of leaving it
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl("https://company.example/app/privacy.aspx?wash=camera");
                return true;
            }
        });
        
        // show is called on every progress step under 100 and dismiss only at exactly 100, so a
        // page that never completes leaves the dialog up.
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress < 100) {
                    loadingDialog.show();
                }
                if (progress == 100) {
                    loadingDialog.dismiss();
                }
            }
        });

		return rootView;
	}
 
}
