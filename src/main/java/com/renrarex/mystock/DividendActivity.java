/*
 * Computes the price and holdings after a dividend from three inputs, the price before, the cash
 * dividend and the stock dividend, each shown on a button. Tapping a button opens one shared
 * numeric keypad dialog; confirming writes the entry back to that button and calls updateResults,
 * which parses all three buttons, saves them through SysDataDao and fills four result views for a
 * fixed lot of 1000 shares. In onCreate, loadInputs restores the saved values before the first
 * calculation runs. Banner ad load and close events and each resume go through scheduleRefresh,
 * which reports the event to AdHelper at once and then again, with show set to true, after a delay
 * on a Timer. The options menu opens a help overlay, which its close button or the back key hides.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ads.AdHelper;
import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.PriceUtil;
import app.ads.SysDataDao;
import app.ads.SysLovDao;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

public class DividendActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;
    private SysDataDao sysDataDao;
    private SysLovDao sysLovDao;

    private Button priceBeforeButton;
    static String inputValue = "";
    private Button cashButton;
    private Button shareButton;

    private TextView priceAfterView;
    private TextView shareAfterView;
    private TextView stockCostView;
    private TextView cashView;

    private LinearLayout helpLayout;
    private ScrollView helpScrollView;
    private ImageView helpImageView;
    private Button closeButton;

    /**
     * Replaced on every scheduleRefresh call, because a cancelled Timer cannot accept new tasks.
     * Cancelling first also drops any delayed task still pending, so at most one replay waits at a
     * time.
     */
    Timer timer = new Timer();
    /**
     * Created in the constructor, so it delivers messages on the looper of the thread that builds
     * the activity. The TimerTask runs on the Timer's own thread and uses this handler to get back
     * to that thread before calling AdHelper.
     */
    Handler handler;


    /**
     * This dialog target is shared by all three dialogs. Each show*Dialog sets it and
     * dialogTitle just before showInputDialog, and the OK handler writes to whichever button is
     * stored when it is clicked.
     */
    Button targetButton;

    /**
     * Static like inputValue, so it keeps the title of the last dialog opened across instances.
     * showInputDialog reads it right after a show*Dialog method sets it.
     */
    static String dialogTitle = "";

    public DividendActivity() {
        // replays the ad event once the timer has fired
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The event name arrives in the message's data bundle under eventType, put there
                // by the task in scheduleRefresh. This delayed call always passes true for show,
                // whatever the first call passed.
                Bundle bundle = msg.getData();
                String eventType = bundle.getString("eventType");

                AdHelper.onAdEvent(DividendActivity.this, true, eventType);


            }

        };
    }

    /**
     * Reports the event to AdHelper immediately with the given show flag, then schedules one
     * delayed repeat of the same event. Example: onAdClosed calls this with false, so AdHelper
     * gets (false, onAdClosed) now and (true, onAdClosed) after AppConfig.adDelay milliseconds.
     */
    public void scheduleRefresh(boolean show, String eventType) {


        AdHelper.onAdEvent(this, show, eventType);

        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // send the event to the handler
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("eventType", eventType);
                msg.setData(bundle);
                handler.sendMessage(msg);

            }

        };

        // A Timer that has been cancelled, including by onStop, throws IllegalStateException on
        // schedule, so the old one is cancelled and replaced. This also discards a replay still
        // waiting from an earlier call.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            //recreate new
            timer = new Timer();
        }

        // The delay in milliseconds is taken from AppConfig.adDelay.
        timer.schedule(timerTask, AppConfig.adDelay);
    }

    private void showCashDialog() {

        targetButton = cashButton;
        dialogTitle = "現金股利";

        showInputDialog();
    }

    /**
     * Uses INVISIBLE, and onBackPressed treats only VISIBLE as an open overlay.
     */
    private void hideHelp() {

        helpLayout.setVisibility(View.INVISIBLE);
    }

    private void showPriceDialog() {

        // targetButton and dialogTitle must both be set before showInputDialog, which reads them
        // while building the dialog.
        targetButton = priceBeforeButton;
        dialogTitle = "基準日股價";

        showInputDialog();
    }

    private void showShareDialog() {

        targetButton = shareButton;
        dialogTitle = "股票股利";


        showInputDialog();
    }

    private void showHelp() {

        helpScrollView.scrollTo(0, 0);  //從頭開始顯示
        helpLayout.setVisibility(View.VISIBLE);

        return;
    }

    private void closeActivity() {
        this.finish();

    }

    /**
     * Builds and shows the keypad dialog for whichever button targetButton holds. Nothing is
     * written back until OK, and Cancel leaves the button as it was. Any exception while building
     * the dialog is swallowed, so the tap then does nothing.
     */
    private void showInputDialog() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(DividendActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(this.dialogTitle);


            View dialogView = inflater.inflate(R.layout.dialog_decimal, null);
            builder.setView(dialogView);

            final Button clearButton = (Button) dialogView.findViewById(R.id.btnClear);
            final Button dotButton = (Button) dialogView.findViewById(R.id.btnDot);
            final Button no0Button = (Button) dialogView.findViewById(R.id.btnNo0);
            final Button no1Button = (Button) dialogView.findViewById(R.id.btnNo1);
            final Button no2Button = (Button) dialogView.findViewById(R.id.btnNo2);
            final Button no3Button = (Button) dialogView.findViewById(R.id.btnNo3);
            final Button no4Button = (Button) dialogView.findViewById(R.id.btnNo4);
            final Button no5Button = (Button) dialogView.findViewById(R.id.btnNo5);
            final Button no6Button = (Button) dialogView.findViewById(R.id.btnNo6);
            final Button no7Button = (Button) dialogView.findViewById(R.id.btnNo7);
            final Button no8Button = (Button) dialogView.findViewById(R.id.btnNo8);
            final Button no9Button = (Button) dialogView.findViewById(R.id.btnNo9);


            final TextView resultView = (TextView) dialogView.findViewById(R.id.resultTextView);

            resultView.setText(targetButton.getText().toString().replace("%", ""));


            clearButton.setText(AppStrings.clearLabel);
            clearButton.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    // A single space rather than empty text. Both appendDigit and the OK handler
                    // trim it, so it acts as empty, and OK turns empty into 0.
                    resultView.setText(" ");
                }
            });


            // The 0 key, the dot key and the 1 to 9 keys all share appendDigit, which reads the
            // pressed key's own label. The label text is therefore what gets typed.
            no0Button.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultView);

                }
            });


            dotButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultView);

                }
            });


            no1Button.setOnClickListener(new Button.OnClickListener() {


                public void onClick(View v) {
                    appendDigit(v, resultView);

                }
            });

            no2Button.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultView);

                }
            });

            no3Button.setOnClickListener(new Button.OnClickListener() {


                public void onClick(View v) {
                    appendDigit(v, resultView);

                }
            });


            no4Button.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultView);

                }
            });

            no5Button.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultView);

                }
            });

            no6Button.setOnClickListener(new Button.OnClickListener() {


                public void onClick(View v) {
                    appendDigit(v, resultView);

                }
            });


            no7Button.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultView);

                }
            });


            no8Button.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendDigit(v, resultView);

                }
            });

            no9Button.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultView);

                }
            });

            // Static, so it must be reset for each new dialog. Without this, a dialog opened after
            // typing in an earlier one would append to the prefilled value instead of replacing
            // it.
            replaceOnNextInput = true;

            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    //update output
                    String currentInput = resultView.getText().toString().trim();
                    // Example: after Clear then OK, the trimmed text is empty, so the button shows
                    // 0 and updateResults computes with that input at zero.
                    if (currentInput.equals("")) {
                        currentInput = "0";
                    }

                    // Because inputValue is static, it keeps the most recently confirmed value
                    // across instances.
                    inputValue = currentInput;
                    targetButton.setText(inputValue);

                    // updateResults re-reads all three buttons, so the new text must be set on the
                    // button first.
                    updateResults();
                }
            });

            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });

            builder.show();


        } catch (Exception e) {

        }
    }

    /**
     * Shared with showInputDialog. True means the next keypad press starts a fresh entry instead
     * of extending the shown text.
     */
    static boolean replaceOnNextInput;

    /**
     * Builds a candidate text, either the pressed key alone or the current text plus the key. It
     * then passes the current text, the key, the candidate and two limits of 4 to
     * PriceUtil.filterInput, and shows whatever that returns. Example: the dialog opens showing
     * 100 and the user presses 5 then 0, giving candidates 5 and then 50. Without the replace
     * flag, the first press would give candidate 1005.
     */
    public void appendDigit(View v, TextView resultView) {
        try {

            // v is the pressed key itself, and a view's findViewById matches its own id first, so
            // this returns that same button.
            Button clickedButton = v.findViewById(v.getId());

            String currentInput = resultView.getText().toString().trim();
            String digit = clickedButton.getText().toString().trim();

            // the first key after opening the dialog replaces the shown value
            String candidate;
            if (replaceOnNextInput) {
                candidate = digit;
            } else {
                candidate = currentInput + digit;
            }

            resultView.setText(PriceUtil.filterInput(currentInput, digit, candidate, 4, 4));

            // Cleared after the first press whatever filterInput returned, so only that first
            // press can replace the prefilled value.
            replaceOnNextInput = false;

        } catch (Exception e) {

        }

    }
    /**
     * Shows a short toast when AdHelper reports no connection, and returns whether a connection
     * was reported.
     */
    public boolean checkNetwork() {


        // Get connectivity status
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (AdHelper.isNetworkAvailable(cm) == false) {
            Toast.makeText(this, AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
            return false;

        } else {
            return true;
        }

    }

    public void setupAds() {

    }

    /**
     * Fills the three input buttons from stored settings, passing 100, 1 and 1 as defaults. These
     * are the same keys that updateResults writes.
     */
    public void loadInputs() {

        try {

            PriceUtil.setSettingText(sysDataDao, this.priceBeforeButton, "DIVIDEND_PRICE_BEFORE", "100");
            PriceUtil.setSettingText(sysDataDao, this.cashButton, "DIVIDEND_CASH", "1");
            PriceUtil.setSettingText(sysDataDao, this.shareButton, "DIVIDEND_SHARE", "1");


        } catch (Exception e) {

        }


    }

    /**
     * Parses all three buttons before saving anything. If any entry cannot be parsed, the
     * exception is swallowed and both the stored settings and the result views stay unchanged.
     */
    public void updateResults() {

        try {

            double priceBefore;
            double cash;
            double share;

            priceBefore = Double.valueOf(priceBeforeButton.getText().toString());
            cash = Double.valueOf(cashButton.getText().toString());
            share = Double.valueOf(shareButton.getText().toString());


            PriceUtil.updateSetting(sysDataDao, "DIVIDEND_PRICE_BEFORE", this.priceBeforeButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "DIVIDEND_CASH", cashButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "DIVIDEND_SHARE", shareButton.getText().toString());


            // Results are for a fixed lot of 1000 shares. The stock dividend is divided by 10 to
            // get new shares per share held, both in stockAfter (share * 10 / 100) and in
            // priceAfter. Example with the defaults 100, 1, 1: stockAfter = 1000 + 100 = 1100,
            // cashAfter = 1000, priceAfter = 99 / 1.1 = 90, stockPrice = (100000 - 1000) / 1100 =
            // 90.
            double stock = 1000.0;

            double stockAfter = stock + stock * share * 10 / 100;
            double cashAfter = stock * cash;

            double priceAfter = (priceBefore - cash) / (1 + share / 10);
            // Spreads the lot's original cost, less the cash received, over the enlarged share
            // count. Per share it equals priceAfter, since both reduce to (priceBefore - cash) /
            // (1 + share / 10).
            double stockPrice = (stock * priceBefore - cashAfter) / stockAfter;


            priceAfterView.setText(PriceUtil.twoDecimalFormat.format(priceAfter));
            shareAfterView.setText(PriceUtil.integerFormat.format(stockAfter));

            stockCostView.setText(PriceUtil.twoDecimalFormat.format(stockPrice));
            cashView.setText(PriceUtil.integerFormat.format(cashAfter));


            shareAfterView.setTextColor(Color.RED);
            cashView.setTextColor(Color.RED);

        } catch (Exception e) {

        }

    }
    @Override
    public void onBackPressed() {


        // Back first closes the help overlay if it is open, and finishes the activity only when
        // the overlay is not shown.
        if (helpLayout.getVisibility() == View.VISIBLE) {
            helpLayout.setVisibility(View.INVISIBLE);
        } else {
            this.finish();
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Sets up the ad and analytics, finds every view and wires the three input buttons to
        // their dialogs. It then loads saved inputs and runs one calculation; the views must be
        // found before loadInputs and updateResults, which use them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dividend);


        AdHelper.isTestDevice(getApplicationContext());


        final AdView mAdView;
        mAdView = findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder()
                .build();

        // Impressions are logged and counted. Load and close events go through scheduleRefresh,
        // with show on load decided by AdHelper.shouldShowAd.
        mAdView.setAdListener(new AdListener() {


            @Override
            public void onAdImpression() {

                // The event name is AD_ followed by this activity's class name relative to the
                // package.
                analytics.logEvent("AD_" + getLocalClassName(), null);

                AdHelper.shownCount++;

            }
            @Override
            public void onAdLoaded() {
                boolean show = AdHelper.shouldShowAd(DividendActivity.this);
                scheduleRefresh(show, "onAdLoaded");

            }
            @Override
            public void onAdClosed() {

                scheduleRefresh(false, "onAdClosed");

            }
        });


        // The ad is requested only when AdHelper allows it; the listener is attached either way.
        if (AdHelper.canShowAd(this, mAdView)) {
            mAdView.loadAd(request);
        }

        getSupportActionBar().setTitle(AppStrings.appName);

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("Method", "onCreate");
        analytics.logEvent("DividendActivity", params);

        sysDataDao = new SysDataDao(this);
        sysLovDao = new SysLovDao(this);


        this.priceBeforeButton = (Button) findViewById(R.id.btnPriceBuy);
        this.cashButton = (Button) findViewById(R.id.btnCash);
        this.shareButton = (Button) findViewById(R.id.btnShare);

        this.priceAfterView = (TextView) findViewById(R.id.textViewPriceAfter);
        this.shareAfterView = (TextView) findViewById(R.id.textViewShareAfter);
        this.stockCostView = (TextView) findViewById(R.id.textViewStockCost);
        this.cashView = (TextView) findViewById(R.id.textViewCash);

        this.helpLayout = (LinearLayout) findViewById(R.id.LinearLayoutHelp);
        this.helpScrollView = (ScrollView) findViewById(R.id.ScrollViewHelp);
        this.helpImageView = (ImageView) findViewById(R.id.ImageViewHelp);
        this.closeButton = (Button) findViewById(R.id.btnClose);

        this.priceBeforeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showPriceDialog();
            }
        });

        this.cashButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showCashDialog();
            }
        });

        this.shareButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showShareDialog();
            }
        });

        this.closeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                hideHelp();
            }

        });


        helpLayout.setVisibility(View.INVISIBLE);


        // The help image is found by its resource name at run time rather than by a compile-time
        // id.
        helpImageView.setImageResource(getResources().getIdentifier("activity_dividend", "drawable", getPackageName()));


        setupAds();
        this.refreshNetwork();

        PriceUtil.loadUpdownDiscounts(sysLovDao);

        // loadInputs must run before updateResults, which parses the button texts it sets.
        // updateResults also writes those texts straight back to storage.
        loadInputs();
        updateResults();


    }
    public void refreshNetwork() {


        checkNetwork();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 1 is help and id 2 is the main screen, and onOptionsItemSelected switches on
        // these ids. getItem(0) and getItem(1) rely on the two items being added in this order.
        menu.add(Menu.NONE, 1, 1, AppStrings.help);
        menu.getItem(0).setIcon(R.drawable.question);
        menu.getItem(0).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Home button
        menu.add(1, 2, 2, AppStrings.mainScreen);
        menu.getItem(1).setIcon(R.drawable.home);
        menu.getItem(1).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {

            case 1:
                showHelp();
                return true;

            case 2:
                // The main-screen item only finishes this activity.
                closeActivity();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    public void onResume() {
        super.onResume();


        // Every resume reports a Resume event and schedules its delayed replay, which onStop
        // cancels if the screen stops first.
        boolean show = AdHelper.shouldShowAd(this);
        scheduleRefresh(show, "Resume");


    }

    @Override
    protected void onStart() {
        super.onStart();

    }
    @Override
    protected void onStop() {
        super.onStop();
        // onResume schedules again on a new Timer.
        timer.cancel();
    }
}
