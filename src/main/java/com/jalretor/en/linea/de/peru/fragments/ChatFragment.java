/*
 * Builds a WebView from the layout, turns on JavaScript, loads the chat address from the string
 * resources and returns the WebView itself as the fragment's view.
 */
package com.jalretor.en.linea.de.peru.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalretor.en.linea.de.peru.R;

/**
 * Shows the chat room's web page.
 */
public class ChatFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WebView webView = (WebView) inflater.inflate(R.layout.fragment_chat, container, false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the chat's own links and redirects inside the tab.
        webView.setWebViewClient(new WebViewClient());
        // The page loads on every view creation, so a tab whose view is rebuilt starts the page
        // over.
        webView.loadUrl(getString(R.string.url_chat));
        return webView;
    }
}
