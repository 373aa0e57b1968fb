/*
 * Shows the manual's start page in a WebView that has JavaScript enabled and a WebChromeClient
 * attached. The Russian or English version is chosen from the app language.
 */
package com.eltenex.finder500.manual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.eltenex.R;
import com.eltenex.finder500.helpers.LocaleHelper;
import com.eltenex.finder500.interfaces.Constants;

public class ManualWebFragment extends Fragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manual_web, container, false);
        webView = view.findViewById(R.id.webView);
        // JavaScript is turned on before loading, so scripts on the page run from the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        String language = LocaleHelper.getLanguage(getContext());
        // The default label sits just above case "en", so any language other than "ru", for
        // example "de", falls through to the English start page.
        switch (language) {
            case "ru":
                webView.loadUrl(Constants.HELP_WEB_PATH + "ru/begin.html");
                break;
            default:
            case "en":
                webView.loadUrl(Constants.HELP_WEB_PATH + "en/begin.html");
                break;
        }
        return view;
    }
}
