/*
 * Works out the cost, proceeds, profit and rate of return of buying a holding and selling it
 * later. The inputs are prices, share counts, a fee rate, a tax rate and a fee discount for each
 * side, all entered on buttons. Each input button sets targetButton and dialogTitle and opens a
 * keypad or list dialog; confirming writes the new text back onto that button and calls
 * recalculate. recalculate parses every button's text, saves it through sysDataDao and fills the
 * result views. onCreate wires views and listeners, loads discount rules and saved values, and
 * computes once. Banner ad events go to AdHelper at once and again after a delay, through a Timer
 * and messageHandler.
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

import app.ads.AdHelper;
import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.PriceUtil;
import app.ads.SysDataDao;
import app.ads.SysLovDao;
import app.ads.UpdownRule;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BuySellActivity extends AppCompatActivity
{
    private Button priceBuyButton;
    private Button priceSellButton;
    private Button shareBuyButton;
    private Button shareSellButton;

    private Button discountBuyButton;
    private Button discountSellButton;
    private Button feeButton;
    private Button taxButton;

    private TextView buyFeeView;
    private TextView buyAmountView;

    private TextView sellFeeView;
    private TextView sellTaxView;
    private TextView sellAmountView;

    private TextView profitView;
    private TextView rateOfReturnView;

    private LinearLayout helpLayout;
    private ScrollView helpScroll;
    private ImageView helpImage;
    private Button closeButton;

    /**
     * Lowest fee charged on either side. loadSettings reads it, and recalculate applies it only
     * when that side's discount factor is above zero. It is static, so every instance of this
     * activity shares it.
     */
    static double minFee;

    /**
     * When true, the next keypad key replaces the display instead of extending it. Each keypad
     * dialog sets it true just before showing, so the first key overwrites the prefilled value.
     * Every handled key and the back key set it false.
     */
    static boolean replaceOnNextInput;
    /**
     * Title for the next dialog. Each input click handler sets it just before calling the show
     * method that reads it.
     */
    static String dialogTitle = "";

    /**
     * Button whose value the open dialog edits. The OK handler or the list row reads it when
     * pressed, not when the dialog opens, so it must still point at the button that opened the
     * dialog. It is compared by identity with taxButton and feeButton to choose the layout and the
     * percent suffix.
     */
    Button targetButton;
    /**
     * Trimmed keypad text from the last OK, with an empty display turned into "0". It is copied
     * straight onto targetButton.
     */
    static String inputValue = "";
    static boolean nonNegativeOnly;


    /**
     * Runs the delayed ad event on a background thread. A cancelled java.util.Timer accepts no new
     * tasks, so scheduleEvent replaces it with a fresh one after cancelling.
     */
    Timer timer = new Timer();

    /**
     * Holds only the discount list dialog from showItemListDialog: resizeDialog sizes it and a row
     * click dismisses it. The keypad dialogs are shown without being stored here.
     */
    AlertDialog dialog = null;

    /**
     * Copy of PriceUtil.updownDiscounts that backs DiscountListAdapter. It is rebuilt for every list
     * dialog.
     */
    private List<UpdownRule> items = new ArrayList<UpdownRule>();

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so messages sent from the Timer thread are handled on the main thread.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The delayed call always passes true, whatever showAd value scheduleEvent was given.
            // The event name travels in the message bundle under "eventType".
            AdHelper.onAdEvent(BuySellActivity.this, true, msg.getData().getString("eventType"));
        }
    };

    private FirebaseAnalytics analytics;
    private SysDataDao sysDataDao;
    private SysLovDao sysLovDao;

    /**
     * Order matters here. Views are looked up before listeners are attached, and discount rules
     * are loaded before any list dialog can copy them. loadSettings puts the saved texts on the
     * buttons before recalculate parses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_sell);

        AdHelper.isTestDevice(getApplicationContext());

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // Impressions are logged to analytics and counted in AdHelper.shownCount. A loaded ad
        // calls scheduleEvent with AdHelper's decision, and a closed ad calls it with false.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdImpression() {
                analytics.logEvent("AD_" + getLocalClassName(), null);
                AdHelper.shownCount++;
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                scheduleEvent(AdHelper.shouldShowAd(BuySellActivity.this), "onAdLoaded");
            }

            @Override
            public void onAdClosed() {
                scheduleEvent(false, "onAdClosed");
            }

        });

        // The banner request is made only when AdHelper.canShowAd allows it for this view.
        if (AdHelper.canShowAd(this, adView))
        {
            adView.loadAd(adRequest);   // load the current ad
        }

        getSupportActionBar().setTitle(AppStrings.appName);

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("BuySellActivity", bundle);

        // Both DAOs must exist before loadUpdownDiscounts, loadSettings and recalculate, which all
        // read or write through them.
        sysDataDao = new SysDataDao(this);
        sysLovDao = new SysLovDao(this);

        priceBuyButton = findViewById(R.id.btnPriceBuy);
        priceSellButton = findViewById(R.id.btnPriceSell);
        shareBuyButton = findViewById(R.id.btnShareBuy);
        shareSellButton = findViewById(R.id.btnShareSell);

        discountBuyButton = findViewById(R.id.btnDiscountBuy);
        discountSellButton = findViewById(R.id.btnDiscountSell);
        feeButton = findViewById(R.id.btnFee);
        taxButton = findViewById(R.id.btnTax);

        buyFeeView = findViewById(R.id.textViewBuyFee);
        buyAmountView = findViewById(R.id.textViewBuyAmount);

        sellFeeView = findViewById(R.id.textViewSellFee);
        sellTaxView = findViewById(R.id.textViewSellTax);
        sellAmountView = findViewById(R.id.textViewSellAmount);

        profitView = findViewById(R.id.textViewProfit);
        rateOfReturnView = findViewById(R.id.textViewRateOfReturn);

        helpLayout = findViewById(R.id.LinearLayoutHelp);
        helpScroll = findViewById(R.id.ScrollViewHelp);
        helpImage = findViewById(R.id.ImageViewHelp);
        closeButton = findViewById(R.id.btnClose);

        priceBuyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBuyPriceClick();
            }
        });

        shareBuyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBuyShareClick();
            }
        });

        priceSellButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSellPriceClick();
            }
        });

        shareSellButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSellShareClick();
            }
        });

        discountBuyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBuyFeeDiscountClick();
            }
        });

        discountSellButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSellFeeDiscountClick();
            }
        });

        feeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onFeeClick();
            }
        });

        taxButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onTaxClick();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideHelp();
            }
        });

        // The help panel starts hidden. The help menu item shows it, and the close button or the
        // back key hides it.
        helpLayout.setVisibility(View.INVISIBLE);

        // The drawable is found by name at runtime; getIdentifier returns 0 when no drawable of
        // that name exists.
        helpImage.setImageResource(getResources().getIdentifier("activity_buy_sell", "drawable", getPackageName()));

        setupExtra();

        refreshNetwork();

        // Fills PriceUtil.updownDiscounts, which showItemListDialog copies into items each time it
        // opens.
        PriceUtil.loadUpdownDiscounts(sysLovDao);

        loadSettings();
        // The first calculation also saves the texts loadSettings placed, through the
        // updateSetting calls in recalculate.
        recalculate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Ids 1 and 2 are the values onOptionsItemSelected switches on. getItem(0) and getItem(1)
        // depend on these two items being added first and in this order.
        menu.add(0, 1, 1, AppStrings.help);
        menu.getItem(0).setIcon(R.drawable.question);
        menu.getItem(0).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(1, 2, 2, AppStrings.mainScreen);
        menu.getItem(1).setIcon(R.drawable.home);
        menu.getItem(1).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case 2:
                closeActivity();
                return true;

            case 1:
                showHelp();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void hideHelp()
    {
        helpLayout.setVisibility(View.INVISIBLE);
    }


    private void onBuyFeeDiscountClick()
    {
        // Both discount buttons share one list dialog; the chosen row's unit text goes onto
        // whichever button is in targetButton.
        targetButton = discountBuyButton;
        dialogTitle = "買入手續費折扣";
        showItemListDialog();
    }

    private void onSellFeeDiscountClick() {
        targetButton = discountSellButton;
        dialogTitle = "賣出手續費折扣";
        showItemListDialog();
    }

    private void onFeeClick()
    {
        targetButton = feeButton;
        dialogTitle = "手續費";
        // Fee, both prices and tax use the decimal keypad. Share counts use the integer keypad,
        // which has a back key.
        showDecimalDialog();
    }

    private void onBuyPriceClick()
    {
        targetButton = priceBuyButton;
        dialogTitle = "買入價格";
        showDecimalDialog();
    }

    private void onSellPriceClick()
    {
        targetButton = priceSellButton;
        dialogTitle = "賣出價格";
        showDecimalDialog();
    }

    private void onBuyShareClick()
    {
        targetButton = shareBuyButton;
        dialogTitle = "買入股數(1張=1000股)";
        // Share counts are whole numbers, so they get the integer keypad. recalculate divides them
        // by 1000 and multiplies back, so the amount is price times share count.
        showNumberDialog();
    }

    private void onSellShareClick()
    {
        targetButton = shareSellButton;
        dialogTitle = "賣出股數(1張=1000股)";
        showNumberDialog();
    }

    private void onTaxClick()
    {
        targetButton = taxButton;
        dialogTitle = "交易稅";
        showDecimalDialog();
    }

    /**
     * Sets the list dialog to 300 pixels narrower than the screen and half its height; for
     * example, a 1080 by 2340 screen gives 780 by 1170. It runs after builder.show() has assigned
     * dialog. Any exception, such as a null dialog, leaves the default size.
     */
    private void resizeDialog()
    {
        try
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            dialog.getWindow().setLayout(width-300, height/2);
        }
        catch (Exception ex)
        {
        }
    }

    private void showHelp()
    {
        // Scrolls to the top first, so each opening starts at the beginning of the help content.
        helpScroll.scrollTo(0,0);
        helpLayout.setVisibility(View.VISIBLE);
    }

    private void closeActivity()
    {
        finish();
    }

    /**
     * Builds a keypad dialog for a decimal value. When taxButton opened it, the tax layout is
     * used, adding three preset keys; otherwise the plain decimal layout is used.
     */
    private void showDecimalDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);
            View view;
            if (targetButton == taxButton)
            {
                view = inflater.inflate(R.layout.dialog_tax, null);
            }
            else
            {
                view = inflater.inflate(R.layout.dialog_decimal, null);
            }
            builder.setView(view);

            Button clearBtn = (Button)view.findViewById(R.id.btnClear);
            Button dotBtn = (Button)view.findViewById(R.id.btnDot);

            Button btnNo0 = (Button)view.findViewById(R.id.btnNo0);
            Button btnNo1 = (Button)view.findViewById(R.id.btnNo1);
            Button btnNo2 = (Button)view.findViewById(R.id.btnNo2);
            Button btnNo3 = (Button)view.findViewById(R.id.btnNo3);
            Button btnNo4 = (Button)view.findViewById(R.id.btnNo4);
            Button btnNo5 = (Button)view.findViewById(R.id.btnNo5);
            Button btnNo6 = (Button)view.findViewById(R.id.btnNo6);
            Button btnNo7 = (Button)view.findViewById(R.id.btnNo7);
            Button btnNo8 = (Button)view.findViewById(R.id.btnNo8);
            Button btnNo9 = (Button)view.findViewById(R.id.btnNo9);

            final TextView display = (TextView)view.findViewById(R.id.resultTextView);

            // These three presets belong to the tax layout and are wired only when that layout is
            // inflated.
            Button normalBtn = (Button)view.findViewById(R.id.btnNormal);
            Button etfBtn = (Button)view.findViewById(R.id.btnETF);
            Button dayBtn = (Button)view.findViewById(R.id.btnDayTrade);

            // The percent sign is stripped so the keypad edits the bare number; for example,
            // "1.425%" shows as 1.425.
            display.setText(targetButton.getText().toString().replace("%", ""));

            clearBtn.setText(AppStrings.clearLabel);

            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets a single space rather than empty text. trim turns it into "", so OK
                    // stores "0" and the next key starts a new value.
                    display.setText(" ");
                }
            });

            btnNo0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Digits and the dot all go through appendDecimalDigit, which reads the label
                    // of the key that was pressed.
                    appendDecimalDigit(v, display);
                }
            });

            dotBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDecimalDigit(v, display);
                }
            });

            btnNo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDecimalDigit(v, display);
                }
            });
            btnNo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDecimalDigit(v, display);
                }
            });
            btnNo3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDecimalDigit(v, display);
                }
            });
            btnNo4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDecimalDigit(v, display);
                }
            });
            btnNo5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDecimalDigit(v, display);
                }
            });
            btnNo6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDecimalDigit(v, display);
                }
            });
            btnNo7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDecimalDigit(v, display);
                }
            });
            btnNo8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDecimalDigit(v, display);
                }
            });
            btnNo9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDecimalDigit(v, display);
                }
            });

            if (targetButton == taxButton)
            {
                // Each preset replaces the display outright. recalculate divides the tax value by
                // 1000; for example, 3 on a sell amount of 240000 gives 720.
                normalBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        display.setText("3");
                    }
                });
                etfBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        display.setText("1");
                    }
                });
                dayBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        display.setText("1.5");
                    }
                });
            }

            // Set after wiring and before show, so the first key replaces the prefilled value
            // instead of appending to it.
            replaceOnNextInput = true;

            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String s = display.getText().toString().trim();

                    // A display emptied by clear becomes "0", so recalculate can still parse it.
                    if (s.equals("")) {
                        s = "0";
                    }
                    inputValue = s;

                    // Only fee and tax carry a percent sign on the button, and recalculate strips
                    // it again before parsing.
                    if (targetButton == feeButton || targetButton == taxButton)
                        targetButton.setText(inputValue + "%");
                    else
                        targetButton.setText(inputValue);

                    // recalculate also saves every button's text, so the confirmed value persists.
                    recalculate();
                }
            });

            // Cancel leaves the button unchanged and skips recalculation.
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            // Any exception while the dialog is built is swallowed, and then no dialog appears.
            builder.show();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Integer keypad for share counts. It works like the decimal keypad but has no dot, adds a
     * back key and sends keys to appendDigit.
     */
    private void showNumberDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);
            View view;
            if (targetButton == taxButton)
            {
                view = inflater.inflate(R.layout.dialog_tax, null);
            }
            else
            {
                view = inflater.inflate(R.layout.dialog_number, null);
            }
            builder.setView(view);

            Button clearBtn = view.findViewById(R.id.btnClear);
            Button backBtn = view.findViewById(R.id.btnBack);

            Button btnNo0 = view.findViewById(R.id.btnNo0);
            Button btnNo1 = view.findViewById(R.id.btnNo1);
            Button btnNo2 = view.findViewById(R.id.btnNo2);
            Button btnNo3 = view.findViewById(R.id.btnNo3);
            Button btnNo4 = view.findViewById(R.id.btnNo4);
            Button btnNo5 = view.findViewById(R.id.btnNo5);
            Button btnNo6 = view.findViewById(R.id.btnNo6);
            Button btnNo7 = view.findViewById(R.id.btnNo7);
            Button btnNo8 = view.findViewById(R.id.btnNo8);
            Button btnNo9 = view.findViewById(R.id.btnNo9);

            final TextView display = view.findViewById(R.id.resultTextView);

            Button normalBtn = view.findViewById(R.id.btnNormal);
            Button etfBtn = view.findViewById(R.id.btnETF);
            Button dayBtn = view.findViewById(R.id.btnDayTrade);

            display.setText(targetButton.getText().toString().replace("%", ""));

            clearBtn.setText(AppStrings.clearLabel);

            backBtn.setText(AppStrings.backLabel);

            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    display.setText(" ");
                }
            });

            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: "1000" becomes "100", and "5" becomes "", which is shown as a space
                    // so OK yields "0".
                    String s = display.getText().toString().trim();
                    if (s.length() >= 1) {
                        s = s.substring(0, s.length() - 1);
                        if (s.equals("")) {
                            s = " ";
                        }
                        display.setText(s);
                        // The next digit is added to what is left.
                        replaceOnNextInput = false;
                    }
                }
            });

            btnNo0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // appendDigit joins the key label to the display text. The number is only
                    // parsed later, in recalculate, as a double.
                    appendDigit(v, display);
                }
            });

            btnNo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, display);
                }
            });
            btnNo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, display);
                }
            });
            btnNo3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, display);
                }
            });
            btnNo4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, display);
                }
            });
            btnNo5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, display);
                }
            });
            btnNo6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, display);
                }
            });
            btnNo7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, display);
                }
            });
            btnNo8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, display);
                }
            });
            btnNo9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, display);
                }
            });

            if (targetButton == taxButton)
            {
                normalBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        display.setText("3");
                    }
                });
                etfBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        display.setText("1");
                    }
                });
                dayBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        display.setText("1.5");
                    }
                });
            }

            replaceOnNextInput = true;

            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String s = display.getText().toString().trim();

                    if (s.equals("")) {
                        s = "0";
                    }
                    inputValue = s;

                    if (targetButton == taxButton)
                        targetButton.setText(inputValue + "%");
                    else
                        targetButton.setText(inputValue);

                    recalculate();
                }
            });

            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.show();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The list opens under the title its caller set, 買入 or 賣出手續費折扣.
     */
    private void showItemListDialog()
    {
        try
        {
            // Cleared and refilled from PriceUtil.updownDiscounts on each opening, so the adapter
            // sees the current list and entries do not pile up.
            items.clear();
            // An empty PriceUtil.updownDiscounts gives an empty list dialog with no rows to pick.
            for (int i=0; i < PriceUtil.updownDiscounts.size(); i++) {
                items.add(PriceUtil.updownDiscounts.get(i));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);
            View view = inflater.inflate(R.layout.dialog_listview, null);
            builder.setView(view);

            ListView listView = view.findViewById(R.id.listView1);
            DiscountListAdapter adapter = new DiscountListAdapter();
            listView.setAdapter(adapter);

            // dialog must be assigned here, before resizeDialog and before any row click, because
            // both use it.
            dialog = builder.show();
            resizeDialog();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Reads the activity's items list directly, so it shows whatever showItemListDialog last
     * copied in.
     */
    private class DiscountListAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                ViewHolder viewHolder = null;

                // Rows are inflated once and recycled. The ViewHolder stored in the tag saves
                // looking up the two text views again.
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_data, null);

                    viewHolder = new ViewHolder();
                    viewHolder.label = (TextView) convertView.findViewById(R.id.text1);
                    viewHolder.value = (TextView) convertView.findViewById(R.id.value1);

                    convertView.setTag(viewHolder);
                }
                else
                {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                Log.d("BuySellActivity", String.valueOf(position));
                // The rule is final so the listener below captures this row's rule. The listener
                // is attached again on every bind, so a recycled row never keeps an earlier row's
                // rule.
                final UpdownRule rule = items.get(position);
                viewHolder.label.setText(rule.unit);
                viewHolder.value.setText(rule.description);

                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The unit text becomes the discount button's text. recalculate matches it
                        // against two fixed labels, or else parses it as an integer after removing
                        // "%".
                        targetButton.setText(rule.unit);
                        dialog.dismiss();
                        recalculate();
                    }
                });

                return convertView;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Reached only after an exception, and hands null to the list.
            return null;
        }

        class ViewHolder{
            TextView label;
            TextView value;
        }
    }

    /**
     * Builds the candidate text from the display and the pressed key, then shows whatever
     * PriceUtil.filterInput returns. Errors are swallowed and the display stays as it was.
     */
    public void appendDecimalDigit(View v, TextView display)
    {
        try
        {
            // findViewById called on a view with its own id resolves to v itself, the key that was
            // pressed.
            Button keyButton = (Button)v.findViewById(v.getId());
            String s = display.getText().toString().trim();
            String c = keyButton.getText().toString().trim();

            String input;
            // Example: with display "100" and key "5", input is "1005", or just "5" right after
            // the dialog opened.
            if (replaceOnNextInput)
                input = c;
            else
                input = s + c;

            display.setText(PriceUtil.filterInput(s, c, input, 4, 4));
            // Cleared only when filterInput returns without throwing; otherwise the flag and the
            // display stay as they were.
            replaceOnNextInput = false;
        }
        catch(Exception ex)
        {
        }
    }

    public void appendDigit(View v, TextView display)
    {
        try
        {
            Button keyButton = (Button)v.findViewById(v.getId());
            String s = display.getText().toString().trim();
            String c = keyButton.getText().toString().trim();
            // Same replace-or-append rule as appendDecimalDigit, with no filtering call.
            if (replaceOnNextInput)
                s = c;
            else
                s = s + c;
            if (nonNegativeOnly)
            {
                try {
                    int number = Integer.valueOf(s);
                    if (number >= 0)
                    {
                        display.setText(s);
                    }
                    else
                    {
                        Toast.makeText(this, AppStrings.invalidNumberMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else
            {
                display.setText(s);
            }

            // Cleared after each key so the following digits extend the display.
            replaceOnNextInput = false;
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Asks AdHelper whether the connectivity service reports a network, shows a toast when it does
     * not, and returns that result.
     */
    public boolean checkNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);

        boolean connected = AdHelper.isNetworkAvailable(connManager);

        if (!connected) {
            Toast.makeText(this, AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
        }

        return connected;
    }

    /**
     * Each setSettingText call pairs a button with the same key recalculate saves under, and
     * passes a fallback text as the last argument.
     */
    public void loadSettings() {
        try {
            // minFee is read again on every onCreate from the setting under
            // PriceUtil.minimalFeeKey, passing PriceUtil.defaultMinimalFee as the fallback.
            minFee = AdHelper.parseDouble(PriceUtil.getSettingValue(sysDataDao, PriceUtil.minimalFeeKey, PriceUtil.defaultMinimalFee));

            PriceUtil.setSettingText(sysDataDao, priceBuyButton, "BUYSELL_PRICE_BUY", "100");
            PriceUtil.setSettingText(sysDataDao, priceSellButton, "BUYSELL_PRICE_SELL", "110");
            PriceUtil.setSettingText(sysDataDao, shareBuyButton, "BUYSELL_SHARE_BUY", "1000");
            PriceUtil.setSettingText(sysDataDao, shareSellButton, "BUYSELL_SHARE_SELL", "1000");

            PriceUtil.setSettingText(sysDataDao, discountBuyButton, "BUYSELL_DISCOUNT_BUY", "無折扣");
            PriceUtil.setSettingText(sysDataDao, discountSellButton, "BUYSELL_DISCOUNT_SELL", "無折扣");
            PriceUtil.setSettingText(sysDataDao, feeButton, "BUYSELL_FEE", "1.425%");
            PriceUtil.setSettingText(sysDataDao, taxButton, "BUYSELL_TAX", "3%");

        } catch (Exception ex) {
        }
    }

    public void refreshNetwork()
    {
        // Only the toast side of checkNetwork takes effect here.
        checkNetwork();
    }

    /**
     * Calls AdHelper.onAdEvent at once with showAd, then again after AppConfig.adDelay
     * milliseconds with true, through messageHandler.
     */
    public void scheduleEvent(boolean showAd, final String eventType) {
        AdHelper.onAdEvent(this, showAd, eventType);

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("eventType", eventType);
                message.setData(data);
                messageHandler.sendMessage(message);
            }
        };

        // Any pending delayed event is dropped, so only the latest call's delayed event runs.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = new Timer();
        }

        timer.schedule(task, AppConfig.adDelay);
    }


    public void setupExtra() {
    }

    /**
     * Parses all inputs, saves them, then computes fees, tax, totals, profit and return. Any parse
     * error ends the method in the catch, and the result views keep their previous values.
     */
    public void recalculate()
    {
        try
        {
            double priceBuy = Double.valueOf(priceBuyButton.getText().toString());
            double priceSell = Double.valueOf(priceSellButton.getText().toString());

            // Shares are divided by 1000 here and multiplied by 1000 below, so each amount equals
            // price times share count.
            double shareBuy = Double.valueOf(shareBuyButton.getText().toString()) / 1000.0;
            double shareSell = Double.valueOf(shareSellButton.getText().toString()) / 1000.0;
            // Fee and tax texts are stored with a percent sign, which is removed before parsing.
            double feeRate = Double.valueOf(feeButton.getText().toString().replace("%", ""));
            double taxRate = Double.valueOf(taxButton.getText().toString().replace("%", ""));

            // Saving comes before the discount parsing, so these texts are stored even when a
            // discount label fails to parse.
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_PRICE_BUY", priceBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_PRICE_SELL", priceSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_SHARE_BUY", shareBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_SHARE_SELL", shareSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_DISCOUNT_BUY", discountBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_DISCOUNT_SELL", discountSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_FEE", feeButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_TAX", taxButton.getText().toString());

            double discountBuy = 1;

            // Each discount label maps to a factor. "免手續費" gives 0 and "無折扣" gives 100; anything
            // else is read as an integer after removing "%", so "60%" gives 60. Dividing by 100
            // then yields 0, 1 or 0.6.
            switch (discountBuyButton.getText().toString())
            {
                case "免手續費":
                    discountBuy = 0;
                    break;
                case "無折扣":
                    discountBuy = 100;
                    break;
                default:
                    discountBuy = Integer.valueOf(discountBuyButton.getText().toString().replace("%", ""));
                    break;
            }
            discountBuy /= 100;

            double discountSell = 1;
            switch (discountSellButton.getText().toString())
            {
                case "免手續費":
                    discountSell = 0;
                    break;
                case "無折扣":
                    discountSell = 100;
                    break;
                default:
                    discountSell = Integer.valueOf(discountSellButton.getText().toString().replace("%", ""));
                    break;
            }
            discountSell /= 100;

            // Example: at price 100 with 2000 shares, a fee of 1.425 and a factor of 1,
            // buyShareAmount is 200000. buyFee is 200000 * 1.425 / 1000 = 285, which stays unless
            // minFee is higher, so buyAmount is 200285.
            double buyShareAmount = priceBuy * shareBuy * 1000;
            double buyFee = buyShareAmount * feeRate / 1000 * discountBuy;
            buyFee = AdHelper.roundValue(buyFee, 0);
            // The minimum is applied after rounding, but not to the fee-free label.
            if (buyFee < minFee && discountBuy > 0)
                buyFee = minFee;

            // Selling 2000 shares at 120 gives 240000 and a fee of 342. At tax 3 the tax is 720,
            // so sellAmount is 238938.
            double sellShareAmount = priceSell * shareSell * 1000;
            double sellFee = (sellShareAmount * feeRate) / 1000 * discountSell;
            sellFee = AdHelper.roundValue(sellFee, 0);
            if (sellFee < minFee && discountSell > 0)
                sellFee = minFee;

            // The sell tax has no minimum and does not use the sell discount.
            double sellTax = sellShareAmount * taxRate / 1000;
            sellTax = AdHelper.roundValue(sellTax, 0);

            double buyAmount = AdHelper.roundValue(buyShareAmount + buyFee, 0);
            double sellAmount = AdHelper.roundValue(sellShareAmount - sellFee - sellTax, 0);

            // Continuing the example, profit is 38653 and the rate of return is about 19.30%.
            double profit = sellAmount - buyAmount;

            // A zero buyAmount makes this double division give Infinity or NaN instead of
            // throwing, so the catch is not reached.
            double rateOfReturn = (profit / buyAmount) * 100;

            buyFeeView.setText(PriceUtil.integerFormat.format(buyFee));
            buyAmountView.setText(PriceUtil.integerFormat.format(buyAmount));

            sellFeeView.setText(PriceUtil.integerFormat.format(sellFee));
            sellTaxView.setText(PriceUtil.integerFormat.format(sellTax));
            sellAmountView.setText(PriceUtil.integerFormat.format(sellAmount));

            profitView.setText(PriceUtil.integerFormat.format(profit));
            rateOfReturnView.setText(PriceUtil.twoDecimalFormat.format(rateOfReturn) + '%');

            // Gains are shown in red, losses in green and zero in black.
            if (rateOfReturn > 0)
            {
                profitView.setTextColor(Color.RED);
                rateOfReturnView.setTextColor(Color.RED);
            }
            else if (rateOfReturn != 0)
            {
                profitView.setTextColor(Color.parseColor("#088A08"));
                rateOfReturnView.setTextColor(Color.parseColor("#088A08"));
            }
            else
            {
                profitView.setTextColor(Color.BLACK);
                rateOfReturnView.setTextColor(Color.BLACK);
            }
        }
        catch (Exception ex)
        {
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume reports an event at once and schedules the delayed one on a new Timer,
        // replacing the one cancelled in onStop.
        scheduleEvent(AdHelper.shouldShowAd(this), "Resume");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // onResume schedules again on a new Timer.
        timer.cancel();
    }


    @Override
    public void onBackPressed() {
        // The back key first closes the help panel when it is showing, and finishes the activity
        // otherwise.
        if (helpLayout.getVisibility() == View.VISIBLE)
            helpLayout.setVisibility(View.INVISIBLE);
        else
            finish();
    }
}
