/*
 * Shows the app's home menu of nine buttons. Eight of them replace the current screen with another
 * fragment, chosen by name through NavigationHelper, and the stock-close button opens
 * AppConfig.stockIndexUrl in another app. onActivityCreated logs an analytics event, looks up the
 * views, loads the language setting into AdHelper and applies the texts, then wires the listeners,
 * sizes the buttons, checks the network and colors the buttons on listed days. setButtonSizes and
 * applyHolidayColors touch all nine button fields, so they run only after every field is assigned.
 * onResume applies the texts again.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AdHelper;
import app.ads.AppStrings;
import app.ads.AppConfig;
import app.ads.NavigationHelper;
import app.ads.SysDataDao;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainFragment extends androidx.fragment.app.Fragment {

    private FirebaseAnalytics analytics;
    private OnFragmentInteractionListener listener;
    private Button upDownButton;
    private Button dailyLimitButton;
    private Button buySellButton;
    private Button marginTradingButton;
    private Button shortSellingButton;
    private Button dividendButton;
    private Button exRightsButton;
    private Button stockCloseButton;
    private Button aboutButton;
    private TextView titleView;
    private SysDataDao sysDataDao;

    private void openAbout() {
        NavigationHelper.showFragment(getActivity(), "AboutFragment", "replace");
    }
    private void openBuySell() {
        NavigationHelper.showFragment(getActivity(), "BuySellFragment", "replace");
    }
    private void openDailyLimit() {
        NavigationHelper.showFragment(getActivity(), "DailyLimitFragment", "replace");
    }
    private void openDividend() {
        NavigationHelper.showFragment(getActivity(), "DividendFragment", "replace");
    }
    private void openExRights() {
        NavigationHelper.showFragment(getActivity(), "ExRightsFragment", "replace");
    }
    private void openMarginTrading() {
        NavigationHelper.showFragment(getActivity(), "MarginTradingFragment", "replace");
    }
    private void openShortSelling() {
        NavigationHelper.showFragment(getActivity(), "ShortSellingFragment", "replace");
    }
    private void openWebsite() {
        // ACTION_VIEW lets the system choose an app to show the URL; stockCloseButton is the only
        // button here that leaves the app.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.stockIndexUrl)));
    }
    private void openUpDown() {
        NavigationHelper.showFragment(getActivity(), "UpDownFragment", "replace");
    }
    public boolean checkNetwork() {
        ConnectivityManager cm =
        (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is final because the Runnable below is an anonymous class that reads a local.
        final boolean isNetwork = AdHelper.isNetworkAvailable(cm);
        if (!isNetwork) {
            // runOnUiThread runs the toast at once when already on the main thread, as it is when
            // called from onActivityCreated, and posts it otherwise.
            getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                    Toast.makeText(getActivity(), AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
                    }
                    });
        }
        return isNetwork;
    }
    public void setButtonSizes() {
        // Each button gets new params that replace those from the layout: half the screen width in
        // pixels by a fixed 160 pixels. A 1080-pixel screen gives 540 by 160, and integer division
        // rounds an odd width down.
        int screenWidth = 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        upDownButton.setLayoutParams( new LinearLayout.LayoutParams(screenWidth/2, 160));
        dailyLimitButton.setLayoutParams( new LinearLayout.LayoutParams(screenWidth/2, 160));
        buySellButton.setLayoutParams( new LinearLayout.LayoutParams(screenWidth/2, 160));
        marginTradingButton.setLayoutParams( new LinearLayout.LayoutParams(screenWidth/2, 160));
        shortSellingButton.setLayoutParams( new LinearLayout.LayoutParams(screenWidth/2, 160));
        dividendButton.setLayoutParams( new LinearLayout.LayoutParams(screenWidth/2, 160));
        exRightsButton.setLayoutParams( new LinearLayout.LayoutParams(screenWidth/2, 160));
        stockCloseButton.setLayoutParams( new LinearLayout.LayoutParams(screenWidth/2, 160));
        aboutButton.setLayoutParams( new LinearLayout.LayoutParams(screenWidth/2, 160));
    }
    public void applyHolidayColors() {
        // Today is formatted as month and day in the device's default time zone, so the year plays
        // no part in the match.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        String currentDateStr = sdf.format(new Date());
        String[] holidays = {"01-01","12-25"};
        boolean isHoliday = false;
        // The loop checks every entry, and the flag can only turn true, so one match is enough.
        for (String holiday : holidays) {
            if (currentDateStr.equalsIgnoreCase(holiday)) isHoliday = true;
        }
        // Buttons are turned red here and never reset, so on other days they keep the text color
        // from the layout.
        if (isHoliday) {
            upDownButton.setTextColor(Color.RED);
            dailyLimitButton.setTextColor(Color.RED);
            buySellButton.setTextColor(Color.RED);
            marginTradingButton.setTextColor(Color.RED);
            shortSellingButton.setTextColor(Color.RED);
            dividendButton.setTextColor(Color.RED);
            exRightsButton.setTextColor(Color.RED);
            stockCloseButton.setTextColor(Color.RED);
            aboutButton.setTextColor(Color.RED);
        }
    }
    /**
     * Only the title and the about button take text from AppStrings. The other buttons keep their
     * layout text.
     */
    public void updateTexts() {
        try {
            titleView.setText(AppStrings.mainPageTitle);
            aboutButton.setText(AppStrings.usageTitle);

        } catch (Exception ex) {
            // A failure is printed as a stack trace, and the rest of the screen setup still runs.
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // statusText is a shared static field on AdHelper, and each screen writes its own name
        // there when it is created.
        AdHelper.statusText = "MainFragment";
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // Each screen logs one analytics event named after itself, with Method set to onCreate.
        Bundle params = new Bundle();
        params.putString("Method", "onCreate");
        analytics.logEvent("MainFragment", params);
        sysDataDao = new SysDataDao(getActivity());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        titleView = (TextView) getView().findViewById(R.id.textViewTitle);
        upDownButton = (Button) getView().findViewById(R.id.btnUpDown);
        dailyLimitButton = (Button) getView().findViewById(R.id.btnDailyLimit);
        buySellButton = (Button) getView().findViewById(R.id.btnBuySell);
        marginTradingButton = (Button) getView().findViewById(R.id.btnMarginTrading);
        shortSellingButton = (Button) getView().findViewById(R.id.btnShortSelling);
        dividendButton = (Button) getView().findViewById(R.id.btnDividend);
        exRightsButton = (Button) getView().findViewById(R.id.btnExRights);
        stockCloseButton = (Button) getView().findViewById(R.id.btnStockClose);
        aboutButton = (Button) getView().findViewById(R.id.btnAbout);
        // The stored language is loaded into the static AdHelper.lang and saved back before
        // updateTexts runs.
        AdHelper.lang = AdHelper.getLanguageSetting(sysDataDao);
        AdHelper.saveLanguage(sysDataDao);
        updateTexts();
        upDownButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openUpDown(); }
                });
        dailyLimitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openDailyLimit(); }
                });
        buySellButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openBuySell(); }
                });
        marginTradingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openMarginTrading(); }
                });
        shortSellingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openShortSelling(); }
                });
        dividendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                openDividend();
                }
                });
        exRightsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                openExRights();
                }
                });
        stockCloseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                openWebsite();
                }
                });
        aboutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openAbout(); }
                });
        // These calls come last because each one needs the view fields assigned above.
        setButtonSizes();
        checkNetwork();
        applyHolidayColors();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // As on the other screens, a host activity that does not implement the interface fails at
        // attach time.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The argument values are read into locals that are never used.
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This screen handles no menu items; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        // Texts are reapplied on each resume.
        super.onResume();
        // Texts are reapplied here as well as at creation, so AppStrings changes made since creation
        // show on this screen.
        updateTexts();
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
