/*
 * Displays the bundled privacy page inside the app. onActivityCreated logs an analytics event,
 * configures a WebView, sets the title, warns if there is no network and then loads the page from
 * the assets folder. Links tapped in the page open in the same WebView through its client, and the
 * menu's home item and isValid both return to the main screen.
 */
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

import app.ads.AdHelper;
import app.ads.AppStrings;
import app.ads.NavigationHelper;
import app.ads.Validatable;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shows the privacy page from the app's assets in a WebView, under a title taken from AppStrings.
 */
public class PrivacyFragment extends androidx.fragment.app.Fragment
        implements Validatable {

    private FirebaseAnalytics analytics;
    private OnFragmentInteractionListener listener;
    private WebView webView;
    private TextView titleView;

    private void openMainFragment() {
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        AdHelper.statusText = "PrivacyFragment";

        analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        params.putString("Method", "onCreate");
        analytics.logEvent("PrivacyFragment", params);
        // Assign views
        titleView = (TextView) getView().findViewById(R.id.textViewTitle);
        webView = (WebView) getView().findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        // Scripts are enabled for the page. A wide viewport with overview mode zooms out so that a
        // page wider than the screen fits its width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setLoadsImagesAutomatically(true);
        // This encoding applies only when a page does not declare its own.
        webSettings.setDefaultTextEncodingName("utf-8");

        webView.requestFocus();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every tapped link inside this
                // WebView instead of handing it to another app.
                webView.loadUrl(url);
                return true;
            }
        });
        // The title comes from AppStrings and is set before the page starts loading.
        setTitleText();
        // The page is a local asset, so it is loaded offline too; the check only warns.
        checkNetwork();
        webView.loadUrl("file:///android_asset/privacy_data.html");

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener) {
            // The host activity must implement the empty listener interface, or attaching throws a
            // RuntimeException.
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public boolean isValid() {
        // Navigates to the main screen as a side effect and always reports true.
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Uses the same menu resource as the other screens. Only the home item is handled here,
        // and other items fall through to the default handling.
        inflater.inflate(R.menu.fragment, menu);
            super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy, container, false);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item replaces this screen with the main fragment.
        if (item.getItemId() == R.id.home) {
            openMainFragment();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    public boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetwork = AdHelper.isNetworkAvailable(cm);
        if (!isNetwork) {
            Toast.makeText(getActivity(), AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
        }
        return isNetwork;
    }
    public void setTitleText() {
        try {
            // A failure here is printed as a stack trace, so the page still loads without a title.
            titleView.setText(AppStrings.privacyTitle);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    public interface OnFragmentInteractionListener {
    }
}
