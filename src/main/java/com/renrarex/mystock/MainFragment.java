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

import common.AppGlobals;
import common.AppText;
import common.AppUrls;
import app.ads.NavigationHelper;
import app.ads.SysDataDao;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Home screen. Each button replaces the current fragment with one calculator screen, except
 * stockCloseButton, which opens an external page.
 */
public class MainFragment extends f0.d_2 {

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
    private SysDataDao dbHelper;

    private void openAbout() {
        NavigationHelper.showFragment(i(), "AboutFragment", "replace");
    }
    private void openBuySell() {
        NavigationHelper.showFragment(i(), "BuySellFragment", "replace");
    }
    private void openDailyLimit() {
        NavigationHelper.showFragment(i(), "DailyLimitFragment", "replace");
    }
    private void openDividend() {
        NavigationHelper.showFragment(i(), "DividendFragment", "replace");
    }
    private void openExRights() {
        NavigationHelper.showFragment(i(), "ExRightsFragment", "replace");
    }
    private void openMarginTrading() {
        NavigationHelper.showFragment(i(), "MarginTradingFragment", "replace");
    }
    private void openShortSelling() {
        NavigationHelper.showFragment(i(), "ShortSellingFragment", "replace");
    }
    private void openWebsite() {
        l1(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUrls.stockIndexUrl)));
    }
    private void openUpDown() {
        NavigationHelper.showFragment(i(), "UpDownFragment", "replace");
    }
    /**
     * The toast is posted through runOnUiThread, so this can also be called off the UI thread.
     */
    public boolean checkNetwork() {
        ConnectivityManager cm =
        (ConnectivityManager)i().getSystemService(Context.CONNECTIVITY_SERVICE);
        final boolean isNetwork = AppGlobals.isNetworkAvailable(cm);
        if (!isNetwork) {
            i().runOnUiThread(new Runnable() {
                    public void run() {
                    Toast.makeText(i(), AppText.networkMsg, Toast.LENGTH_SHORT).show();
                    }
                    });
        }
        return isNetwork;
    }
    /**
     * Every button gets half the screen width and a fixed 160 px height. On a 1080 px wide screen
     * each is 540 x 160. Integer division drops the odd pixel, so 1081 px also gives 540.
     */
    public void setButtonSizes() {
        int screenWidth = 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        i().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        // These LinearLayout params replace the buttons' layout params entirely, including any
        // margins or weights set in the layout file.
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
    /**
     * Turns all button text red when today's month and day, in the default time zone, match an
     * entry in holidays. The year is ignored, so matching repeats every year.
     */
    public void applyHolidayColors() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        Date resultdate = new Date();
        String currentDateStr = sdf.format(resultdate);
        // Entries must use the same two-digit MM-dd form as sdf to ever match.
        String[] holidays = {"01-01","12-25"};
        boolean isHoliday = false;
        for (Object o: holidays) {
            String tmpDate = (String)o;
            if (currentDateStr.equalsIgnoreCase(tmpDate)) isHoliday = true;
        }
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
     * Only the title and the about button take text from AppText. The other buttons keep their
     * layout text.
     */
    public void updateTexts() {
        try {
            titleView.setText(AppText.mainPageTitle);
            aboutButton.setText(AppText.usageTitle);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void W(Bundle savedInstanceState) {
        super.W(savedInstanceState);
        e1(true);
        AppGlobals.statusText = "MainFragment";
        analytics = FirebaseAnalytics.getInstance(i());
        Bundle params = new Bundle();
        params.putString("Method", "onCreate");
        analytics.logEvent("MainFragment", params);
        dbHelper = new SysDataDao(i());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        i().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        titleView = (TextView) I().findViewById(R.id.textViewTitle);
        upDownButton = (Button) I().findViewById(R.id.btnUpDown);
        dailyLimitButton = (Button) I().findViewById(R.id.btnDailyLimit);
        buySellButton = (Button) I().findViewById(R.id.btnBuySell);
        marginTradingButton = (Button) I().findViewById(R.id.btnMarginTrading);
        shortSellingButton = (Button) I().findViewById(R.id.btnShortSelling);
        dividendButton = (Button) I().findViewById(R.id.btnDividend);
        exRightsButton = (Button) I().findViewById(R.id.btnExRights);
        stockCloseButton = (Button) I().findViewById(R.id.btnStockClose);
        aboutButton = (Button) I().findViewById(R.id.btnAbout);
        // The language setting is loaded and saved before updateTexts, so the first texts shown
        // use it.
        AppGlobals.lang = AppGlobals.getLanguageSetting(dbHelper);
        AppGlobals.saveLanguage(dbHelper);
        updateTexts();
        upDownButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) { openUpDown(); }
                });
        dailyLimitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) { openDailyLimit(); }
                });
        buySellButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) { openBuySell(); }
                });
        marginTradingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) { openMarginTrading(); }
                });
        shortSellingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) { openShortSelling(); }
                });
        dividendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                openDividend();
                }
                });
        exRightsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                openExRights();
                }
                });
        stockCloseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                openWebsite();
                }
                });
        aboutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) { openAbout(); }
                });
        // Sizes are set after every button is assigned. A button still null here would throw out
        // of this method.
        setButtonSizes();
        checkNetwork();
        applyHolidayColors();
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
    @Override
    public void c0(Bundle savedInstanceState) {
        super.c0(savedInstanceState);
        if (o() != null) {
            String mParam1 = o().getString("param1");
            String mParam2 = o().getString("param2");
        }
    }
    @Override
    public View g0(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }
    @Override
    public void h0() {
        super.h0();
    }
    @Override
    public void k0() {
        super.k0();
    }
    @Override
    public boolean q0(MenuItem item) {
        return super.q0(item);
    }
    @Override
    public void s0() {
        super.s0();
    }
    @Override
    public void w0() {
        super.w0();
        // Texts are reapplied here as well as at creation, so AppText changes made since creation
        // show on this screen.
        updateTexts();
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
