package com.renrarex.mystock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import common.AppGlobals;
import common.AppText;
import app.ads.NavigationHelper;
import app.ads.Validatable;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shows the privacy page from the app's assets in a WebView, under a title taken from AppText.
 */
public class PrivacyFragment extends f0.d_2
        implements Validatable {

    private FirebaseAnalytics analytics;
    private OnFragmentInteractionListener listener;
    private WebView webView;
    private TextView titleView;

    private void openMainFragment() {
        NavigationHelper.showFragment(i(), "MainFragment", "replace");
    }

    @Override
    public void W(Bundle savedInstanceState) {
        super.W(savedInstanceState);
        e1(true);
        AppGlobals.statusText = "PrivacyFragment";

        analytics = FirebaseAnalytics.getInstance(i());
        Bundle params = new Bundle();
        params.putString("Method", "onCreate");
        analytics.logEvent("PrivacyFragment", params);
        // Assign views
        titleView = (TextView) I().findViewById(R.id.textViewTitle);
        webView = (WebView) I().findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Together with overview mode, the page is laid out at its own viewport width and scaled
        // to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        webView.requestFocus();
        // Every link is loaded inside this WebView, and returning true stops it from being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
        setTitleText();
        // The page loads only when checkNetwork reports a connection, even though it is a local
        // asset. Otherwise the view stays empty and the toast is the only feedback.
        boolean networkAvailable = checkNetwork();
        if (networkAvailable) {
            webView.loadUrl("file:///android_asset/privacy_data.html");
        }

    }
    @Override
    public void Z(Context context) {
        super.Z(context);

        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    /**
     * Validation always succeeds, after first replacing this screen with MainFragment.
     */
    @Override
    public boolean isValid() {
        NavigationHelper.showFragment(i(), "MainFragment", "replace");
        return true;
    }
    @Override
    public void c0(Bundle savedInstanceState) {
        super.c0(savedInstanceState);
        if (o() != null) {
            String mParam1 = o().getString("param1");
            String mParam2 = o().getString("param2");
        }
    }
    @Override
    public void f0(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment, menu);
            super.f0(menu, inflater);
    }
    @Override
    public View g0(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy, container, false);
    }
    @Override
    public void k0() {
        super.k0();
    }
    @Override
    public boolean q0(MenuItem item) {
        if (item.getItemId() == R.id.home) {
            openMainFragment();
            return true;
        } else {
            return super.q0(item);
        }
    }
    public boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager)i().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetwork = AppGlobals.isNetworkAvailable(cm);
        if (!isNetwork) {
            Toast.makeText(i(), AppText.networkMsg, Toast.LENGTH_SHORT).show();
        }
        return isNetwork;
    }
    /**
     * A missing title view is caught and printed here, so setup continues without a title.
     */
    public void setTitleText() {
        try {
            titleView.setText(AppText.privacyTitle);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void w0() {
        super.w0();
    }
    @Override
    public void y0() {
        super.y0();
    }
    @Override
    public void z0() {
        super.z0();
    }
    public interface OnFragmentInteractionListener {
    }
}
