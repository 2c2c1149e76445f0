/*
 * Shows a web page in a WebView, taking the address from the "URL" argument, with JavaScript on,
 * and keeps followed links inside the same view.
 */
package com.ixbevo.universalreader.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixbevo.universalreader.R;

public class FaqFragment extends Fragment {
    private WebView wv;
    private String url;
    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not applied.
        view = inflater.inflate(R.layout.fragment_faq,null);

        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("URL");
        }

        wv = view.findViewById(R.id.webviewfaq);

        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);

        wv.loadUrl(url);

        // The client is set after loadUrl, and it handles only later link navigation, not the
        // first load.
        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url)
            {
                view.loadUrl(url) ;
                // Loaded above, so the WebView does not load it again.
                return true ;
            }
        });

        return view;
    }
}
