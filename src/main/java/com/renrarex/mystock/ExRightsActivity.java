/*
 * Lets the user set buy and sell prices, share counts, fee discounts, fee and tax rates and cash
 * and share dividends on buttons, then works out fees, tax, amounts, the holding after ex-rights,
 * cost per share, profit and return. A click on a value button stores that button in targetButton
 * and a title in dialogTitle, then opens a decimal keypad, a whole-number keypad with a back key,
 * or a list built from PriceUtil.updownDiscounts. Confirming writes the text back to the button
 * and calls recalculate. recalculate parses every button's text and saves each text through
 * PriceUtil.updateSetting under an EXRIGHTS_ key before filling the result views, so button text
 * is both the input and the stored state that loadValues reads on the next start. Ad events are
 * reported through AdHelper at once and again after AppConfig.adDelay, through a Timer whose task
 * hands off to eventHandler.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import app.ads.UpdownRule;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Ex-rights calculator: computes fees, tax, amounts and return for a stock
 * bought before and sold after cash and stock dividends.
 */
public class ExRightsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate after the ad listener is attached and the ad load is requested;
     * onAdImpression uses it to log an event named after this activity.
     */
    private FirebaseAnalytics analytics;

    //for menu item setting
    private static final int MENU1ID = Menu.FIRST;
    /**
     * MENU1ID is Menu.FIRST, which is 1, so this is 2; onOptionsItemSelected maps 1 to the help
     * page and 2 to closing the activity.
     */
    private static final int MENU2ID = MENU1ID + 1;
    
    /**
     * Holds the pending delayed ad report. A cancelled Timer cannot schedule again, so
     * scheduleAdRefresh replaces it with a new Timer each time, and onStop cancels it.
     */
    Timer timer = new Timer();

    //passes the ad event type back to the main thread
    Handler eventHandler = new Handler() {
        // This Handler is created with the activity on the main thread, so the TimerTask, which
        // runs on the timer's own thread, reaches AdHelper only through this method. The delayed
        // report always passes true for show, whatever the first report passed.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Bundle bundle = message.getData();
            String eventType = bundle.getString("eventType");
            AdHelper.onAdEvent(ExRightsActivity.this, true, eventType);
        }
    };

    // for dialog
    static double minFee;
    /**
     * These are shared by every dialog. The OK handlers read targetButton when they run, not
     * when the dialog was opened.
     */
    static boolean integerOnly;
    /**
     * Set by each edit method just before its dialog opens. Because only one button is remembered,
     * a dialog confirmed after another edit method has run writes into the newer button.
     */
    Button targetButton;
    /**
     * Only written by the OK handlers, as the trimmed keypad text with an empty result turned into
     * "0".
     */
    static String inputValue = "";
    static String dialogTitle = "";
    /**
     * Each keypad dialog sets this to true before it shows, so the first key pressed replaces the
     * prefilled value; each key press then sets it to false so later keys append.
     */
    static boolean replaceOnNextInput; //true=reset, false=append

    // record selection and dialog
    AlertDialog dialog = null;
    /**
     * Rebuilt from PriceUtil.updownDiscounts each time the discount list opens; RecordAdapter
     * reads it directly for its count and rows.
     */
    private List<UpdownRule> records = new ArrayList<>();

    // for user saved key value
    private SysDataDao sysDataDao;

    // for discount list
    private SysLovDao sysLovDao;

    // fields
    private Button priceBuyButton,priceSellButton, shareBuyButton,shareSellButton,
            discountBuyButton,discountSellButton,feeButton,taxButton,cashButton,shareButton;

    // calculation
    private TextView buyFeeView, buyAmountView, sellFeeView, sellTaxView, sellAmountView,
            shareAfterView, stockCostView, cashView, profitView, rateOfReturnView;

    // helps
    private LinearLayout helpLayout;
    private ScrollView helpScrollView;
    private ImageView helpImageView;
    private Button closeButton;

    /**
     * The order of steps matters: buttons must be bound before listeners are attached and before
     * loadValues fills their text, the discount list must be loaded before any picker opens, and
     * loadValues must run before recalculate, which parses the button text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ex_rights);

        //set ads
        AdHelper.isTestDevice(getApplicationContext());
        // The ad is only requested when AdHelper.canShowAd allows it; the listener is attached
        // first so no callback is missed.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Schedules a report for the "onAdClosed" event, always with show false.
                scheduleAdRefresh(false, "onAdClosed");
            }

            @Override
            public void onAdLoaded() {
                // Decides whether the immediate report marks the ad as shown; the delayed report
                // from eventHandler does not use this value.
                boolean show = AdHelper.shouldShowAd(ExRightsActivity.this);
                // Schedules a report for the "onAdLoaded" event, with show taken from
                // AdHelper.shouldShowAd.
                scheduleAdRefresh(show, "onAdLoaded");
            }

            @Override
            public void onAdImpression() {
                // Logs an event named "AD_" followed by this activity's local class name, then
                // counts the impression in the shared AdHelper.shownCount.
                analytics.logEvent("AD_" +
                        getLocalClassName(), null);
                AdHelper.shownCount++;
            }
        });

        // When this returns false the AdView gets no request, so none of the listener callbacks
        // above fire for it.
        if (AdHelper.canShowAd(this, mAdView)) {
            mAdView.loadAd(adRequest);
        }

        getSupportActionBar().setTitle(AppStrings.appName);

        // Logs an "ExRightsActivity" event with Method set to "onCreate" each time the activity is
        // created.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("ExRightsActivity",bundle);

        //for user saved key value
        sysDataDao = new SysDataDao(this);

        //for global parameter
        sysLovDao = new SysLovDao(this);

        // Ten input buttons; their text is the only place the entered values live, and recalculate
        // reads them back with Double.valueOf.
        priceBuyButton = (Button) findViewById(R.id.btnPriceBuy);
        priceSellButton = (Button) findViewById(R.id.btnPriceSell);
        shareBuyButton = (Button) findViewById(R.id.btnShareBuy);
        shareSellButton = (Button) findViewById(R.id.btnShareSell);
        discountBuyButton = (Button) findViewById(R.id.btnDiscountBuy);
        discountSellButton = (Button) findViewById(R.id.btnDiscountSell);
        feeButton = (Button) findViewById(R.id.btnFee);
        taxButton = (Button) findViewById(R.id.btnTax);
        cashButton = (Button) findViewById(R.id.btnCash);
        shareButton = (Button) findViewById(R.id.btnShare);

        // Ten output views, written only by recalculate.
        buyFeeView = (TextView) findViewById(R.id.textViewBuyFee);
        buyAmountView = (TextView) findViewById(R.id.textViewBuyAmount);
        sellFeeView = (TextView) findViewById(R.id.textViewSellFee);
        sellTaxView = (TextView) findViewById(R.id.textViewSellTax);
        sellAmountView = (TextView) findViewById(R.id.textViewSellAmount);
        shareAfterView = (TextView) findViewById(R.id.textViewShareAfter);
        stockCostView = (TextView) findViewById(R.id.textViewStockCost);
        cashView = (TextView) findViewById(R.id.textViewCash);
        profitView = (TextView) findViewById(R.id.textViewProfit);
        rateOfReturnView = (TextView) findViewById(R.id.textViewRateOfReturn);

        // The help overlay starts hidden; showHelp, hideHelp and onBackPressed switch its
        // visibility.
        helpLayout = (LinearLayout) findViewById(R.id.LinearLayoutHelp);
        helpScrollView = (ScrollView) findViewById(R.id.ScrollViewHelp);
        helpImageView = (ImageView) findViewById(R.id.ImageViewHelp);
        closeButton = (Button) findViewById(R.id.btnClose);

        // attach listeners
        priceBuyButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        editBuyPrice();
                    }
                }
        );

        // Share counts use the whole-number keypad, discounts use the list picker, and every other
        // input button uses the decimal keypad.
        shareBuyButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        editBuyShares();
                    }
                }
        );

        priceSellButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        editSellPrice();
                    }
                }
        );

        shareSellButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        editSellShares();
                    }
                }
        );

        discountBuyButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        editBuyDiscount();
                    }
                }
        );

        discountSellButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        editSellDiscount();
                    }
                }
        );

        feeButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        editFee();
                    }
                }
        );

        taxButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        editTax();
                    }
                }
        );

        cashButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        editCashField();
                    }
                }
        );

        shareButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        editShareDividend();
                    }
                }
        );

        // for help
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        hideHelp();
                    }
                }
        );
        // INVISIBLE hides the overlay but keeps its space in the layout.
        helpLayout.setVisibility(View.INVISIBLE);

        //load help image
        helpImageView.setImageResource(getResources().getIdentifier("activity_ex_rights", "drawable", getPackageName()));

        //setup UI
        setupViews();

        //check network connection
        recheckConnection();

        //load discount list from database
        PriceUtil.loadUpdownDiscounts(sysLovDao);

        //load saved value
        loadValues();
        // Runs once with the loaded values, so the results show at once and the loaded text is
        // saved straight back under the same keys.
        recalculate();
    }

    /**
     * Each edit method sets targetButton and dialogTitle first, since the dialog builders read
     * both fields when they build the dialog.
     */
    private void editBuyPrice() {
        //set dialog
        targetButton = priceBuyButton;
        dialogTitle = "買入價格";
        showDecimalDialog();
    }

    private void editSellPrice() {
        //set dialog
        targetButton = priceSellButton;
        dialogTitle = "賣出價格";
        showDecimalDialog();
    }

    /**
     * Share fields use showNumberDialog, whose keypad has no decimal point and adds a back key.
     */
    private void editBuyShares() {
        //set dialog
        targetButton = shareBuyButton;
        dialogTitle = "買入股數(1張=1000股)";
        showNumberDialog();
    }

    private void editSellShares() {
        //set dialog
        targetButton = shareSellButton;
        dialogTitle = "賣出股數(1張=1000股)";
        showNumberDialog();
    }

    /**
     * Both discount buttons share one picker; which button receives the chosen unit depends only
     * on targetButton.
     */
    private void editBuyDiscount() {
        //set dialog
        targetButton = discountBuyButton;
        dialogTitle = "買入手續費折扣";
        showRecordPicker();
    }

    private void editSellDiscount() {
        //set dialog
        targetButton = discountSellButton;
        dialogTitle = "賣出手續費折扣";
        showRecordPicker();
    }

    /**
     * The fee and tax values are entered without the percent sign; the OK handler adds it back for
     * these two buttons.
     */
    private void editFee() {
        //set dialog
        targetButton = feeButton;
        dialogTitle = "手續費";
        showDecimalDialog();
    }

    private void editTax() {
        //set dialog
        targetButton = taxButton;
        dialogTitle = "交易稅";
        showDecimalDialog();
    }

    private void editCashField() {
        //set dialog
        targetButton = cashButton;
        dialogTitle = "現金股利";
        showDecimalDialog();
    }

    private void editShareDividend() {
        //set dialog
        targetButton = shareButton;
        dialogTitle = "股票股利";
        showDecimalDialog();
    }

    /**
     * Only used by showRecordPicker, after the dialog field holds the shown dialog.
     */
    private void resizeDialog() {
        //resize dialog
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = displaymetrics.widthPixels;
            int height = displaymetrics.heightPixels;
            // Sets the dialog to the screen width minus 300 pixels and half the screen height; on
            // a 1080 by 1920 screen that is 780 by 960. Any exception, such as a null dialog,
            // leaves the default size.
            dialog.getWindow().setLayout(width - 300, height / 2);
        } catch (Exception e) {
        }
    }

    /**
     * Scrolls back to the top so the help page always opens at its start.
     */
    private void showHelp() {
        //show help page
        helpScrollView.scrollTo(0, 0);
        helpLayout.setVisibility(View.VISIBLE);
    }

    private void hideHelp() {
        //hide help page
        helpLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Used by the home menu item; it ends the activity like a back press while the help overlay is
     * hidden.
     */
    private void closeActivity() {
        //close activity
        finish();
    }

    /**
     * Builds a keypad dialog for targetButton. Any exception while building ends the method
     * without showing a dialog.
     */
    private void showDecimalDialog() {
        //show dialog for decimal value
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);
            View dialogView = null;
            // The tax button gets a layout that also holds three preset buttons; the plain decimal
            // layout is used for every other button.
            if (targetButton == taxButton) dialogView = inflater.inflate(R.layout.dialog_tax, null);
            else dialogView = inflater.inflate(R.layout.dialog_decimal, null);
            builder.setView(dialogView);

            Button btnClear = (Button) dialogView.findViewById(R.id.btnClear);
            Button no0 = (Button) dialogView.findViewById(R.id.btnNo0);
            Button dot = (Button) dialogView.findViewById(R.id.btnDot);
            Button no1 = (Button) dialogView.findViewById(R.id.btnNo1);
            Button no2 = (Button) dialogView.findViewById(R.id.btnNo2);
            Button no3 = (Button) dialogView.findViewById(R.id.btnNo3);
            Button no4 = (Button) dialogView.findViewById(R.id.btnNo4);
            Button no5 = (Button) dialogView.findViewById(R.id.btnNo5);
            Button no6 = (Button) dialogView.findViewById(R.id.btnNo6);
            Button no7 = (Button) dialogView.findViewById(R.id.btnNo7);
            Button no8 = (Button) dialogView.findViewById(R.id.btnNo8);
            Button no9 = (Button) dialogView.findViewById(R.id.btnNo9);
            final TextView resultView = (TextView) dialogView.findViewById(R.id.resultTextView);

            // These three are only looked up here; their listeners are attached only for the tax
            // dialog, so in the decimal layout they may be null without harm.
            Button btnNormal = (Button) dialogView.findViewById(R.id.btnNormal);
            Button btnETF = (Button) dialogView.findViewById(R.id.btnETF);
            // The keypad starts with the button's text minus any percent sign, so a fee of
            // "1.425%" shows as "1.425".
            Button btnDayTrade = (Button) dialogView.findViewById(R.id.btnDayTrade);

            //copy value to text view
            resultView.setText(targetButton.getText().toString().replace("%", ""));

            //clear button
            btnClear.setText(AppStrings.clearLabel);
            // Clear writes a single space; every reader trims it, so it counts as empty and the
            // next key starts a new value. It does not change replaceOnNextInput.
            btnClear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    resultView.setText(" ");
                }
            });

            //add listener to buttons
            no0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDecimalDigit(view, resultView);
                }
            });

            // The dot key goes through the same handler as the digits; PriceUtil.filterInput
            // decides whether a second point is accepted.
            dot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDecimalDigit(view, resultView);
                }
            });

            no1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDecimalDigit(view, resultView);
                }
            });

            no2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDecimalDigit(view, resultView);
                }
            });

            no3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDecimalDigit(view, resultView);
                }
            });

            no4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDecimalDigit(view, resultView);
                }
            });

            no5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDecimalDigit(view, resultView);
                }
            });

            no6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDecimalDigit(view, resultView);
                }
            });

            no7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDecimalDigit(view, resultView);
                }
            });

            no8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDecimalDigit(view, resultView);
                }
            });

            no9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDecimalDigit(view, resultView);
                }
            });

            //set default value for tax dialog
            if (targetButton == taxButton) {
                // The presets set the text to "3", "1" or "1.5" directly, skipping filterInput,
                // and leave replaceOnNextInput as it is, so a digit pressed right after a preset
                // still replaces it if no key was pressed before.
                btnNormal.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        resultView.setText("3");
                    }
                });

                btnETF.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        resultView.setText("1");
                    }
                });

                btnDayTrade.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        resultView.setText("1.5");
                    }
                });
            }

            //initialize
            replaceOnNextInput = true;

            //copy value when dialog is closed
            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                // Reads the keypad at the moment OK is pressed and writes to whatever targetButton
                // holds then.
                public void onClick(DialogInterface dialog, int whichButton) {
                    inputValue = resultView.getText().toString().trim();
                    // An emptied or cleared field is stored as "0" so recalculate can parse it.
                    if (inputValue.equals("")) inputValue = "0";
                    // Only fee and tax keep a percent sign; recalculate strips it again before
                    // parsing.
                    if (targetButton == feeButton || targetButton == taxButton) targetButton.setText(inputValue + "%");
                    else targetButton.setText(inputValue);
                    // Recalculates and saves every field, not only the one just edited.
                    recalculate();
                }
            });

            //cancel value when dialog is closed
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                // Cancel leaves the button text unchanged, so nothing is recalculated or saved.
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            //display dialog
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as showDecimalDialog, but digits go through appendDigit and there is a back key
     * instead of a dot; any exception while building leaves no dialog.
     */
    private void showNumberDialog() {
        //show dialog for number value
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);
            View dialogView = null;
            // The tax branch mirrors showDecimalDialog; the edit methods shown here send only the
            // share buttons to this dialog.
            if (targetButton == taxButton) dialogView = inflater.inflate(R.layout.dialog_tax, null);
            else dialogView = inflater.inflate(R.layout.dialog_number, null);
            builder.setView(dialogView);

            Button btnClear = (Button) dialogView.findViewById(R.id.btnClear);
            Button btnBack = (Button) dialogView.findViewById(R.id.btnBack);
            Button no0 = (Button) dialogView.findViewById(R.id.btnNo0);
            Button no1 = (Button) dialogView.findViewById(R.id.btnNo1);
            Button no2 = (Button) dialogView.findViewById(R.id.btnNo2);
            Button no3 = (Button) dialogView.findViewById(R.id.btnNo3);
            Button no4 = (Button) dialogView.findViewById(R.id.btnNo4);
            Button no5 = (Button) dialogView.findViewById(R.id.btnNo5);
            Button no6 = (Button) dialogView.findViewById(R.id.btnNo6);
            Button no7 = (Button) dialogView.findViewById(R.id.btnNo7);
            Button no8 = (Button) dialogView.findViewById(R.id.btnNo8);
            Button no9 = (Button) dialogView.findViewById(R.id.btnNo9);
            final TextView resultView = (TextView) dialogView.findViewById(R.id.resultTextView);

            Button btnNormal = (Button) dialogView.findViewById(R.id.btnNormal);
            Button btnETF = (Button) dialogView.findViewById(R.id.btnETF);
            Button btnDayTrade = (Button) dialogView.findViewById(R.id.btnDayTrade);

            //copy value to text view
            resultView.setText(targetButton.getText().toString().replace("%", ""));

            //clear and back button
            btnClear.setText(AppStrings.clearLabel);
            // Clear blanks the field to a single space, and back removes one character.
            btnBack.setText(AppStrings.backLabel);

            btnClear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    resultView.setText(" ");
                }
            });

            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Works on the trimmed text, so a field holding only the clear space counts as
                    // empty and nothing happens.
                    String input = resultView.getText().toString().trim();
                    if (input.length() >= 1) {
                        // Drops the last character, turning "1000" into "100".
                        input = input.substring(0, input.length() - 1);
                        // A field emptied this way gets the same single space that clear writes,
                        // so it still reads as empty when trimmed.
                        if (input.equals("")) input = " ";
                        resultView.setText(input);
                        // The next digit is added to what is left.
                        replaceOnNextInput = false;
                    }
                }
            });

            //add listener to buttons
            no0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });

            no1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });

            no2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });

            no3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });

            no4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });

            no5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });

            no6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });

            no7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });

            no8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });

            no9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });

            //set default value for tax dialog
            if (targetButton == taxButton) {
                // Preset buttons behave as in the decimal dialog and are only wired when the
                // target is the tax button.
                btnNormal.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        resultView.setText("3");
                    }
                });

                btnETF.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        resultView.setText("1");
                    }
                });

                btnDayTrade.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        resultView.setText("1.5");
                    }
                });
            }

            //initialize
            replaceOnNextInput = true;

            //copy value when dialog is closed
            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                // The number dialog adds a percent sign only for the tax button; share counts are
                // stored as plain digits.
                public void onClick(DialogInterface dialog, int whichButton) {
                    inputValue = resultView.getText().toString().trim();
                    // As in the decimal dialog, an empty field becomes "0" before it is written
                    // back.
                    if (inputValue.equals("")) inputValue = "0";
                    if (targetButton == taxButton) targetButton.setText(inputValue + "%");
                    else targetButton.setText(inputValue);
                    // Recalculates and saves all fields with the new value.
                    recalculate();
                }
            });

            //cancel value when dialog is closed
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            //display dialog
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Lists the discount rules in records, with the unit on the left and the description on the
     * right; getItemId is just the row position.
     */
    private class RecordAdapter extends BaseAdapter {
        public int getCount()  {
            return records.size();
        }

        public Object getItem(int position) {
            return records.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the list supplies one, keeping the two text views in a
         * ViewHolder tag so findViewById runs only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // New rows are inflated from the application context rather than the activity.
                if (convertView == null) {
                    Context context = ExRightsActivity.this.getApplicationContext();
                    LayoutInflater inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.list_data, null);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) convertView.findViewById(R.id.text1);
                    holder.valueView = (TextView) convertView.findViewById(R.id.value1);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Logs the position of each row as it is drawn.
                Log.d("ExRightsActivity",String.valueOf(position));
                // final, because the click listener below captures this rule.
                final UpdownRule rule = records.get(position);

                //set text into view
                holder.nameView.setText(rule.unit);
                // The unit goes in the left column and the description in the right.
                holder.valueView.setText(rule.description);

                //if discount is clicked, copy it to field
                convertView.setOnClickListener(new View.OnClickListener() {
                    // Writes into targetButton as it is when the row is clicked, closes the picker
                    // held in the dialog field and recalculates.
                    public void onClick(View v) {
                        // The unit, not the description, goes into the button. Recalculate maps that
                        // name to a multiplier.
                        targetButton.setText(rule.unit);
                        // dialog is the picker shown by showRecordPicker, assigned there from
                        // builder.show().
                        dialog.dismiss();
                        recalculate();
                    }
                });

                // A reused row gets a new click listener each time it is bound, so a click always
                // applies the rule now shown in that row.
                return convertView;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Returns null if anything above throws, after printing the stack trace.
                return null;
            }
        }

        /**
         * Caches the two text views of a row so they are looked up once per inflated row.
         */
        class ViewHolder {
            TextView nameView, valueView;
        }
    }

    /**
     * Rebuilds the list from PriceUtil.updownDiscounts each time, so changes to that list show the
     * next time the picker opens; an empty list gives an empty dialog.
     */
    private void showRecordPicker() {
        //show list of fee discounts
        try {
            // Cleared first so repeated opens do not duplicate rows.
            records.clear();
            for (int i = 0; i < PriceUtil.updownDiscounts.size(); ++i) {
                records.add(PriceUtil.updownDiscounts.get(i));
            }

            //create dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);
            View dialogView = inflater.inflate(R.layout.dialog_listview, null);
            builder.setView(dialogView);

            ListView listView = (ListView) dialogView.findViewById(R.id.listView1);
            // The adapter reads records at draw time, so records must be filled before this point.
            listView.setAdapter(new RecordAdapter());

            //display dialog
            dialog = builder.show();
            // Must follow the assignment above, because resizeDialog sizes the window of the
            // dialog field.
            resizeDialog();
        } catch (Exception e) {
        }
    }

    /**
    * Appends the clicked key to the decimal dialog field.
    *
    * @param view Button which is clicked.
    * @param resultView field showing the input.
     */
    public void appendDecimalDigit(View view, TextView resultView) {
        // Any exception, including a failed cast of the key view, leaves the field unchanged.
        try {
            // A View's findViewById matches the view itself when the ids agree, so keyButton is the
            // clicked key.
            Button keyButton = (Button) view.findViewById(view.getId());
            // Trimmed, so the single space written by clear counts as empty.
            String shownValue = resultView.getText().toString().trim();
            String keyValue = keyButton.getText().toString().trim();
            // With replaceOnNextInput true the key alone becomes the candidate: pressing 5 on a
            // prefilled "100" gives "5", while a later 0 gives "50".
            String newValue = replaceOnNextInput ? keyValue : shownValue + keyValue;
            // Whatever PriceUtil.filterInput returns replaces the field, so that call decides what
            // a key press may add. The two limits of 4 are passed through unchanged.
            resultView.setText(PriceUtil.filterInput(shownValue, keyValue, newValue, 4, 4));
            // Set even when filterInput leaves the field as it was.
            replaceOnNextInput = false;
        } catch (Exception e) {
        }
    }

    /**
    * Appends the clicked key to the number dialog field.
    *
    * @param view Button which is clicked.
    * @param resultView field showing the input.
     */
    public void appendDigit(View view, TextView resultView) {
        // Used by the whole-number keypad; the key text is the digit to add.
        try {
            Button keyButton = (Button) view.findViewById(view.getId());
            String shownValue = resultView.getText().toString().trim();
            String keyValue = keyButton.getText().toString().trim();
            // Same replace-or-append rule as appendDecimalDigit: the first key after the dialog
            // opens replaces the prefilled value.
            String newValue = replaceOnNextInput ? keyValue : shownValue + keyValue;

            //if text box is integer only input then limit user input and replace text view,
            //otherwise just append each digit into text view
            if (integerOnly) {
                // Only runs when the static integerOnly is true; otherwise the candidate is
                // written as is, with no length limit.
                try {
                    // A candidate beyond the int range, such as eleven nines, throws here, so the
                    // field keeps its previous text.
                    int value = Integer.valueOf(newValue);
                    // Negative values show the invalid-number toast instead of being written.
                    if (value >= 0) resultView.setText(newValue);
                    else Toast.makeText(this, AppStrings.invalidNumberMsg, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else resultView.setText(newValue);

            // Cleared even when the integer check rejects the candidate, so the next key appends
            // to the shown text.
            replaceOnNextInput = false;
        } catch (Exception e) {
        }
    }

    /**
     * Back first closes the help overlay if it is shown, and only finishes the activity when it is
     * hidden.
     */
    @Override
    public void onBackPressed() {
        if (helpLayout.getVisibility() == View.VISIBLE) helpLayout.setVisibility(View.INVISIBLE);
        else finish();
    }

    /**
     * Adds help and home items, both always shown as action icons; getItem(0) and getItem(1) are
     * the two items just added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //help menu
        menu.add(Menu.NONE, MENU1ID, 1, AppStrings.help);
        // The question icon goes on the help item and the home icon on the close item.
        menu.getItem(0).setIcon(R.drawable.question);
        menu.getItem(0).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        //close menu
        menu.add(1, MENU2ID, 2, AppStrings.mainScreen);
        menu.getItem(1).setIcon(R.drawable.home);
        menu.getItem(1).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Returns the superclass result so any items it adds are kept.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ids other than the two added in onCreateOptionsMenu fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MENU1ID opens the help overlay and MENU2ID closes the activity.
        switch (item.getItemId()) {
            case MENU1ID:
                showHelp();
                return true;
            case MENU2ID:
                closeActivity();
                return true;
        }
        // Falls through for ids this activity did not add.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate and after every return from onStop.
     */
    @Override
    public void onResume() {
        super.onResume();
        //restart ad
        boolean show = AdHelper.shouldShowAd(this);
        // scheduleAdRefresh replaces the Timer that onStop cancelled, so the delayed report can be
        // scheduled again.
        scheduleAdRefresh(show, "Resume");
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Cancels the pending delayed report so no ad event is sent while the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // onResume schedules again on a new Timer.
        timer.cancel();
    }

    /**
     * Shows the network error toast and returns false when AdHelper.isNetworkAvailable reports no
     * network for this ConnectivityManager.
     */
    public boolean checkConnection() {
        //check network connection
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The toast is the only feedback; nothing in this activity waits on the result.
        if (!AdHelper.isNetworkAvailable(manager)) {
            Toast.makeText(this, AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
            return false;
          }
        return true;
    }

    /**
     * Reads the minimum fee and fills each input button from its saved EXRIGHTS_ value, or from
     * the default given when none is saved. The defaults are buy 100 and sell 110, 1000 shares
     * each way, no discount, a 1.425% fee, a 3% tax, and 1 each for cash and share dividends. One
     * exception ends the whole block, so later buttons keep their layout text.
     */
    public void loadValues() {
        // minFee is static, so every instance of this activity sees the value last loaded.
        try {
            //assign minimal fee from setting
            minFee = AdHelper.parseDouble(PriceUtil.getSettingValue(sysDataDao, PriceUtil.minimalFeeKey, PriceUtil.defaultMinimalFee));

            //load saved values from preference
            PriceUtil.setSettingText(sysDataDao, priceBuyButton, "EXRIGHTS_PRICE_BUY", "100");
            PriceUtil.setSettingText(sysDataDao, priceSellButton, "EXRIGHTS_PRICE_SELL", "110");
            PriceUtil.setSettingText(sysDataDao, shareBuyButton, "EXRIGHTS_SHARE_BUY", "1000");
            PriceUtil.setSettingText(sysDataDao, shareSellButton, "EXRIGHTS_SHARE_SELL", "1000");
            PriceUtil.setSettingText(sysDataDao, discountBuyButton, "EXRIGHTS_DISCOUNT_BUY", "無折扣");
            PriceUtil.setSettingText(sysDataDao, discountSellButton, "EXRIGHTS_DISCOUNT_SELL", "無折扣");
            PriceUtil.setSettingText(sysDataDao, feeButton, "EXRIGHTS_FEE", "1.425%");
            PriceUtil.setSettingText(sysDataDao, taxButton, "EXRIGHTS_TAX", "3%");
            PriceUtil.setSettingText(sysDataDao, cashButton, "EXRIGHTS_CASH", "1");
            PriceUtil.setSettingText(sysDataDao, shareButton, "EXRIGHTS_SHARE", "1");
        } catch (Exception e) {      }
    }

    /**
     * Shows the network toast through checkConnection when there is no network; the returned value
     * only ends this method, which does nothing more either way.
     */
    public void recheckConnection() {
        //check network connection
        if (checkConnection() == false) return;
    }

    /**
     * Reports the event now, then reports it again after a delay taken from AppConfig.adDelay
     * in milliseconds. Calling this again before the delay ends drops the earlier pending report.
     */
    public void scheduleAdRefresh(boolean show, String eventType) {
        // The first report goes out at once with the given show flag.
        AdHelper.onAdEvent(this, show, eventType);

        // eventType is captured by the task and sent as the message's "eventType" entry, which
        // eventHandler reads back.
        TimerTask task = new TimerTask() {
            public void run() {
                // The task runs on the timer's background thread, so it only builds and sends a
                // message.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("eventType", eventType);
                message.setData(bundle);
                // Delivery happens on the main thread, where AdHelper.onAdEvent is then called
                // with show true.
                eventHandler.sendMessage(message);
            }
        };

        // Cancelling drops any report still pending from an earlier call, and the new Timer
        // replaces the cancelled one, which could not schedule again.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = new Timer();
        }
        // AppConfig.adDelay is the delay in milliseconds before the second report.
        timer.schedule(task, AppConfig.adDelay);
}

    public void setupViews() {
    }

    /**
    * This method calculates stock fee after each field is changed.
     */
    public void recalculate() {
        // Any text that fails to parse, such as a discount that is not a whole number, throws and
        // ends the method through the empty catch, leaving every result view as it was.
        try {
            //load values from field
            double buyPrice = Double.valueOf(priceBuyButton.getText().toString());
            double sellPrice = Double.valueOf(priceSellButton.getText().toString());
            double shareBuy = Double.valueOf(shareBuyButton.getText().toString());
            double shareSell = Double.valueOf(shareSellButton.getText().toString());
            double fee = Double.valueOf(feeButton.getText().toString().replace("%", ""));
            double tax = Double.valueOf(taxButton.getText().toString().replace("%", ""));
            double cash = Double.valueOf(cashButton.getText().toString());
            double shareDividend = Double.valueOf(shareButton.getText().toString());

            //save values into setting
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_PRICE_BUY", priceBuyButton.getText().toString());
            // All ten texts are saved before the discount texts are parsed, so a discount that
            // fails to parse below still leaves the other values saved.
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_PRICE_SELL", priceSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_SHARE_BUY", shareBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_SHARE_SELL", shareSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_DISCOUNT_BUY", discountBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_DISCOUNT_SELL", discountSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_FEE", feeButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_TAX", taxButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_CASH", cashButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_SHARE", shareButton.getText().toString());

            //get amount of discount
            double buyDiscount, sellDiscount;
            // The two fixed labels are matched exactly: the default label means the full fee (100)
            // and the fee-free label means 0. Any other text must be a whole number once a percent
            // sign is removed, so "60%" parses as 60.
            switch (discountBuyButton.getText().toString()) {
                case "無折扣":
                    buyDiscount = 100;
                    break;
                case "免手續費":
                    buyDiscount = 0;
                    break;
                default:
                    buyDiscount = Integer.valueOf(discountBuyButton.getText().toString().replace("%", ""));
                    break;
            }
            // Turns the discount into a fee multiplier: 100 becomes 1.0, 60 becomes 0.6 and 0
            // becomes 0.0.
            buyDiscount /= 100;

            switch (discountSellButton.getText().toString()) {
                case "無折扣":
                    sellDiscount = 100;
                    break;
                case "免手續費":
                    sellDiscount = 0;
                    break;
                default:
                    sellDiscount = Integer.valueOf(discountSellButton.getText().toString().replace("%", ""));
                    break;
            }
            // Same conversion for the sell side, which is parsed separately so buy and sell can
            // use different discounts.
            sellDiscount /= 100;

            // The share dividend is in dollars of the 10-dollar par value, so each share bought
            // gets shareDividend / 10 new shares. With 1000 shares bought and a dividend of 1,
            // 1000 + 1000 * 1 / 10 = 1100 shares are held after ex-rights.
            double shareAfter = shareBuy + shareBuy * shareDividend / 10;
            // Cost per share after ex-rights is the purchase value minus the cash dividend (cash *
            // shareBuy), spread over the enlarged holding. With the defaults, (100 * 1000 - 1 *
            // 1000) / 1100 = 90. If shareAfter is 0 this double division yields Infinity or NaN
            // instead of throwing.
            double stockCost = ((buyPrice * shareBuy) - (cash * shareBuy)) / shareAfter;

            //get total fee
            double buyFee = AdHelper.roundValue(buyPrice * shareBuy * fee / 1000 * buyDiscount, 0);
            // The minimum fee does not apply to a fee-free (免手續費) trade.
            if (buyFee < minFee && buyDiscount > 0) buyFee = minFee;
            // The sell fee and tax are charged on the shares sold. With the defaults, 110 * 1000 *
            // 1.425 / 1000 = 156.75 before rounding.
            double sellFee = AdHelper.roundValue(sellPrice * shareSell * fee / 1000 * sellDiscount, 0);
            // The sell fee is raised to minFee the same way as the buy fee, so a discounted fee
            // below minFee rises to minFee unless the trade is fee-free. With the defaults and a
            // 0.6 discount, the buy fee is 100 * 1000 * 1.425 / 1000 * 0.6 = 85.5 before rounding.
            if (sellFee < minFee && sellDiscount > 0) sellFee = minFee;
            // Tax uses the same /1000 scaling as the fee, so 3 becomes 0.003. With the defaults,
            // 110000 * 3 / 1000 = 330. Unlike the fees, tax has no discount and no minimum.
            double sellTax = AdHelper.roundValue(sellPrice * shareSell * tax / 1000, 0);

            //get final fee amount
            double buyAmount = AdHelper.roundValue(buyPrice * shareBuy + buyFee, 0);
            // The sale uses the shares entered as sold, not shareAfter, which is only displayed.
            // With the defaults, the buy fee is 142.5 before rounding, and the profit trace below
            // takes buyAmount as 100143 and sellAmount as 110000 - 157 - 330 = 109513.
            double sellAmount = AdHelper.roundValue(sellPrice * shareSell - sellFee - sellTax, 0);
            // The cash dividend is added back here because it was received separately from the
            // sale proceeds. With the defaults, 109513 - 100143 + 1000 = 10370.
            double profit = sellAmount - buyAmount + cash * shareBuy;

            //get rate of return
            double rateOfReturn = profit / buyAmount * 100;

            //set final result
            buyFeeView.setText(PriceUtil.integerFormat.format(buyFee));
            // The money figures are all shown through PriceUtil.integerFormat, while the return
            // below and the cost per share use twoDecimalFormat.
            buyAmountView.setText(PriceUtil.integerFormat.format(buyAmount));
            sellFeeView.setText(PriceUtil.integerFormat.format(sellFee));
            sellTaxView.setText(PriceUtil.integerFormat.format(sellTax));
            sellAmountView.setText(PriceUtil.integerFormat.format(sellAmount));
            profitView.setText(PriceUtil.integerFormat.format(profit));
            rateOfReturnView.setText(PriceUtil.twoDecimalFormat.format(rateOfReturn) + "%");

            // The holding after ex-rights and the cost per share come from the share and cash
            // dividends only; they do not affect the fee, tax or profit figures.
            shareAfterView.setText(PriceUtil.integerFormat.format(shareAfter));
            stockCostView.setText(PriceUtil.twoDecimalFormat.format(stockCost));
            // Shows the total cash dividend, the per-share cash times the shares bought: 1 * 1000
            // = 1000 with the defaults.
            cashView.setText(PriceUtil.integerFormat.format(cash * shareBuy));

            // Gains are drawn red, losses green and zero black.
            if (rateOfReturn > 0) {
                profitView.setTextColor(Color.RED);
                rateOfReturnView.setTextColor(Color.RED);
            } else if (rateOfReturn != 0) {
                // The colour depends only on the sign of rateOfReturn. If buyAmount is 0 the
                // division gives Infinity or NaN, and a NaN is not greater than zero but is not
                // equal to zero either, so it takes this green branch.
                profitView.setTextColor(Color.parseColor("#088A08"));
                rateOfReturnView.setTextColor(Color.parseColor("#088A08"));
            } else {
                profitView.setTextColor(Color.BLACK);
                rateOfReturnView.setTextColor(Color.BLACK);
            }
        } catch (Exception e) {        }
    }
}
