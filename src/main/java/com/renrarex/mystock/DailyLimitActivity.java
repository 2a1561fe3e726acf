/*
 * Runs a screen that takes a closing price through a numeric keypad dialog and derives the up and
 * down daily limit prices from a saved percentage. onCreate binds the views, puts the default
 * price on the price button, loads the saved rate and price, and then calls calculateLimits.
 * calculateLimits rounds each limit to the tick of its price band, shows both limits, and fills
 * the list of tick bands through PriceRangeAdapter. A banner ad's callbacks and onResume go
 * through scheduleEvent, which reports an event at once and again after AppConfig.adDelay, using a
 * Timer that hands off to eventHandler. A help overlay is shown from the menu and hidden by its
 * close button or by Back.
 */
package com.renrarex.mystock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import app.ads.TextItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class DailyLimitActivity extends AppCompatActivity {
    /**
     * Replaced by a fresh Timer on each scheduleEvent call and cancelled in onStop, so at most one
     * delayed ad event is pending at a time.
     */
    Timer timer = new Timer();
    /**
     * The button whose text the keypad dialog prefills and overwrites on OK; it must be set before
     * showKeypadDialog runs.
     */
    Button targetButton = null;
    private TextView upLimitView, downLimitView;
    private Button priceButton, closeButton;
    private SysDataDao sysDataDao;
    private LinearLayout helpLayout;
    private ScrollView helpScroll;
    private ImageView helpImage;
    private ListView limitListView;
    private FirebaseAnalytics analytics;

    static String dialogTitle = "";
    static String inputValue = "";
    /**
     * Rows for the tick-band list, rebuilt from the level table on each calculateLimits call and
     * read by PriceRangeAdapter by position.
     */
    private List<TextItem> limitItems = new ArrayList<TextItem>();

    public DailyLimitActivity() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // process incoming messages
                super.handleMessage(msg);
                Bundle data = msg.getData();
                String price = data.getString("value");
            }
        };
    }

    private void closeActivity() {
        finish();
    }

    private void hideHelp() {
        helpLayout.setVisibility(View.INVISIBLE);
    }

    private void onPriceClicked() {
        targetButton = priceButton;
        dialogTitle = "收盤價";
        showKeypadDialog();
    }

    private void showHelp() {
        helpScroll.scrollTo(0, 0);
        helpLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Appends the pressed key's text to the dialog's field, or replaces the field when the dialog
     * has just opened, then lets PriceUtil.filterInput decide the final text; any exception leaves
     * the field unchanged.
     */
    public void onKeyPressed(View view, TextView textView) {
        try {
            // A View's findViewById with its own id resolves to that view, so this is the pressed
            // key itself.
            Button btn = view.findViewById(view.getId());
            String oldValue = textView.getText().toString().trim();
            String btnValue = btn.getText().toString().trim();
            String newValue = oldValue + btnValue;
            // Example: the field is prefilled with "100" and the first key pressed is "5", so the
            // candidate is "5" and not "1005".
            if (replaceOnNextInput) {
                newValue = btnValue;
            }
            // filterInput receives the old text, the key and the candidate; the text it returns is
            // what gets shown.
            newValue = PriceUtil.filterInput(oldValue, btnValue, newValue, 4, 4);
            textView.setText(newValue);
            replaceOnNextInput = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Set to true when the keypad opens and cleared after the first key press, so only that first
     * key replaces the prefilled value.
     */
    static boolean replaceOnNextInput = false;

    /**
     * Feeds limitItems to the list view; a row shows a band's lower bound, upper bound and tick
     * text.
     */
    private class PriceRangeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return limitItems.size();
        }

        @Override
        public Object getItem(int position) {
            return limitItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            View rowView = view;
            try {
                // With no recycled row, inflate one and cache its three TextViews in a ViewHolder
                // tag so that later calls skip the lookups.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                    // reuse views
                    rowView = inflater.inflate(R.layout.list_view_daily_limit, null);
                    holder = new ViewHolder();
                    holder.lowView = rowView
                            .findViewById(R.id.low);
                    holder.highView = rowView
                            .findViewById(R.id.high);
                    holder.unitView = rowView
                            .findViewById(R.id.unit);

                    rowView.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                Log.d("DailyLimitActivity", String.valueOf(position));
                TextItem item = limitItems.get(position);

                // label, title and description map to the low, high and unit columns, matching the
                // order of each level row.
                holder.lowView.setText(item.getLabel());
                holder.highView.setText(item.getTitle());
                holder.unitView.setText(item.getDescription());
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return rowView;
        }

        class ViewHolder {
            TextView lowView, highView, unitView;
        }
    }

    /**
     * Builds the keypad dialog each time it is called. Every digit and the dot share onKeyPressed,
     * Clear blanks the field, and OK writes the result to targetButton and recomputes. Any failure
     * while building the dialog means no dialog is shown.
     */
    @SuppressLint({"MissingInflatedId", "LocalSuppress"})
    private void showKeypadDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();

            builder.setTitle(dialogTitle);
            View view = inflater.inflate(R.layout.dialog_decimal, null);
            builder.setView(view);
            Button clearBtn = view.findViewById(R.id.btnClear);
            Button decimalBtn = view.findViewById(R.id.btnDot);
            Button num0Btn = view.findViewById(R.id.btnNo0);
            Button num1Btn = view.findViewById(R.id.btnNo1);
            Button num2Btn = view.findViewById(R.id.btnNo2);
            Button num3Btn = view.findViewById(R.id.btnNo3);
            Button num4Btn = view.findViewById(R.id.btnNo4);
            Button num5Btn = view.findViewById(R.id.btnNo5);
            Button num6Btn = view.findViewById(R.id.btnNo6);
            Button num7Btn = view.findViewById(R.id.btnNo7);
            Button num8Btn = view.findViewById(R.id.btnNo8);
            Button num9Btn = view.findViewById(R.id.btnNo9);

            final TextView resultText = view.findViewById(R.id.resultTextView);
            // The field is prefilled with the button's current text without the "%" sign.
            // targetButton must already be set, as onPriceClicked does.
            resultText.setText(targetButton.getText().toString().replace("%", ""));
            clearBtn.setText(AppStrings.clearLabel);

            // A single space is written here; onKeyPressed and the OK handler trim it, so the next
            // key starts a new value.
            clearBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    resultText.setText(" ");
                }
            });

            // The digit keys and the dot all go through onKeyPressed with the same result field;
            // the key's own text supplies the character.
            num0Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultText);
                }
            });

            decimalBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultText);
                }
            });

            num1Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultText);
                }
            });

            num2Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultText);
                }
            });

            num3Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultText);
                }
            });

            num4Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultText);
                }
            });

            num5Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultText);
                }
            });

            num6Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultText);
                }
            });

            num7Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultText);
                }
            });

            num8Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultText);
                }
            });

            num9Btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultText);
                }
            });
            // Set after the text is prefilled, so the first key press replaces the old price
            // instead of extending it.
            replaceOnNextInput = true;

            // A blank field becomes "0" so that calculateLimits parses a number; the value is
            // stored in inputValue and on the button before the limits are recomputed.
            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String currentValue = resultText.getText().toString().trim();
                    if (currentValue.equals("")) {
                        currentValue = "0";
                    }
                    inputValue = currentValue;
                    targetButton.setText(inputValue);
                    calculateLimits();
                }
            });

            // Cancel only closes the dialog, so the button text and the limits stay as they were.
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Daily limit rate in percent, e.g. 10.0 for 10%; it stays 0.0 if loading fails, and then both
     * limits equal the price.
     */
    double changePercent = 0.0;

    /**
     * Created during activity construction, so its messages run on that thread's looper; it relays
     * the delayed events that scheduleEvent's TimerTask posts from the timer thread. The delayed
     * call always passes true as the visibility flag.
     */
    Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // process incoming messages
            super.handleMessage(msg);
            String eventType = msg.getData().getString("eventType");
            AdHelper.onAdEvent(DailyLimitActivity.this, true, eventType);
        }
    };

    /**
     * Shows a short toast when AdHelper reports no network; the result is false in that case and
     * true otherwise.
     */
    public boolean checkNetwork() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean networkGood = AdHelper.isNetworkAvailable(manager);
        if (!networkGood) {
            Toast.makeText(this, AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void loadSavedPrice() {
        try {
            // The stored rate may carry a "%" sign, which is stripped before parsing. Any
            // exception skips both this and restoring the saved price.
            String rateStr = PriceUtil.getSettingValue(sysDataDao, PriceUtil.dailyLimitPercentKey, PriceUtil.defaultRatePercent);
            rateStr = rateStr.replace("%", "");
            changePercent = AdHelper.parseDouble(rateStr);
            // Uses the same key that calculateLimits writes to, with "100" as the default for the
            // price button.
            PriceUtil.setSettingText(sysDataDao, priceButton, "DEFAULT_DAILYLIMIT_PRICE", "100");
        } catch (Exception ex) {
        }
    }

    /**
     * Called for the toast only; the boolean result is ignored.
     */
    public void refreshNetwork() {
        checkNetwork();
    }

    /**
     * Reports the event at once with the given visibility, then again after AppConfig.adDelay
     * through eventHandler.
     */
    public void scheduleEvent(boolean visible, final String eventType) {
        AdHelper.onAdEvent(DailyLimitActivity.this, visible, eventType);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("eventType", eventType);
                message.setData(data);
                eventHandler.sendMessage(message);
            }
        };
        // A cancelled Timer refuses new tasks, so a new one is created. Cancelling also drops any
        // earlier pending event, so only the most recent event is delivered late.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = new Timer();
        }

        // Timer.schedule takes the delay in milliseconds. The value here is AppConfig.adDelay.
        timer.schedule(timerTask, AppConfig.adDelay);
    }

    public void setupViews() {
    }

    /**
     * Parses the price on the button, saves it, applies the rate in both directions, snaps each
     * limit onto its band's tick grid and formats it by size. It then rebuilds the band list. A
     * price that does not parse throws, and the views are left unchanged.
     */
    public void calculateLimits() {
        // 股價line 0.01 0.05 0.10 0.50 1.00 5.00
        try {
            // Each row holds the lower bound, upper bound and tick as display strings, lowest band
            // first, matching the tick thresholds used below.
            String[][] level = {{"以下", "10元", "0.01元"},
                    {"10元", "50元", "0.05元"},
                    {"50元", "100元", "0.10元"},
                    {"100元", "500元", "0.50元"},
                    {"500元", "1000元", "1.00元"},
                    {"1000元", "以上", "5.00元"}
            };
            double price = Double.valueOf(priceButton.getText().toString());
            // Saved before any rounding, so the next loadSavedPrice restores exactly what the user
            // entered.
            PriceUtil.updateSetting(sysDataDao, "DEFAULT_DAILYLIMIT_PRICE", priceButton.getText().toString());
            double changeRate = changePercent / 100.0;
            // Example with price 23.45 and 10%: up is 25.795 and down is 21.105, both in the 10 to
            // 50 band with a tick of 0.05.
            double upLimit = (changeRate + 1.0) * price;
            double downLimit = price * (1.0 - changeRate);
            double tick = 1.00;
            // The band is chosen from the unrounded limit. These thresholds must stay in step with
            // the rows of level and with the format thresholds further down.
            if (upLimit >= 1000) {
                tick = 5.00;
            } else if (upLimit >= 500) {
                tick = 1.00;
            } else if (upLimit >= 100) {
                tick = 0.50;
            } else if (upLimit >= 50) {
                tick = 0.10;
            } else if (upLimit >= 10) {
                tick = 0.05;
            } else {
                tick = 0.01;
            }
            // round the upper limit down to a whole tick
            int upTicks = (int) (upLimit / tick + 1e-9);
            // The 1e-9 keeps a quotient that lands just below a whole number from losing a tick.
            // Example: 25.795 / 0.05 gives 515.9, which truncates to 515, so the upper limit is
            // 25.75.
            upLimit = tick * ((double) upTicks);

            if (downLimit >= 1000) {
                tick = 5.00;
            } else if (downLimit >= 500) {
                tick = 1.00;
            } else if (downLimit >= 100) {
                tick = 0.50;
            } else if (downLimit >= 50) {
                tick = 0.10;
            } else if (downLimit >= 10) {
                tick = 0.05;
            } else {
                tick = 0.01;
            }

            // round the lower limit up to a whole tick
            double downTicks = downLimit / tick;
            // + 0.0 turns the -0.0 of an empty price into 0.0, which prints without a sign
            downTicks = Math.ceil(downTicks - 1e-9) + 0.0;
            // Subtracting 1e-9 before ceil keeps an exact multiple that lands just above a whole
            // number from gaining a tick. Example: 21.105 / 0.05 gives 422.1, which rounds up to
            // 423, so the lower limit is 21.15.
            downLimit = tick * downTicks;

            // The format is chosen from the rounded limit: 500 and above uses no decimals, 50 to
            // under 500 uses one, and below 50 uses two.
            DecimalFormat decimalFormat = PriceUtil.twoDecimalFormat;
            if (upLimit >= 500) {
                decimalFormat = PriceUtil.integerFormat;
            } else if (upLimit >= 50) {
                decimalFormat = PriceUtil.oneDecimalFormat;
            }
            upLimitView.setText(decimalFormat.format(upLimit));
            decimalFormat = PriceUtil.twoDecimalFormat;
            if (downLimit >= 500) {
                decimalFormat = PriceUtil.integerFormat;
            } else if (downLimit >= 50) {
                decimalFormat = PriceUtil.oneDecimalFormat;
            }
            downLimitView.setText(decimalFormat.format(downLimit));
            // The table rows never change, but they are rebuilt here on every recompute before a
            // new adapter is attached.
            limitItems.clear();
            for (String[] element : level) {
                TextItem item = new TextItem();
                item.label = element[0];
                item.title = element[1];
                item.description = element[2];
                limitItems.add(item);
            }
            limitListView = this.findViewById(R.id.list_view_daily_limit);
            limitListView.setAdapter(new PriceRangeAdapter());
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the help overlay first and leaves the screen only when the overlay is
        // already hidden.
        if (helpLayout.getVisibility() == View.VISIBLE) {
            helpLayout.setVisibility(View.INVISIBLE);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_limit);
        AdHelper.isTestDevice(DailyLimitActivity.this.getApplicationContext());

        AdView adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Closed, loaded and impression callbacks feed scheduleEvent or analytics; a close always
        // schedules with visibility false.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                DailyLimitActivity.this.scheduleEvent(false, "onAdClosed");
            }

            @Override
            public void onAdLoaded() {
                boolean canShowAd = AdHelper.shouldShowAd(DailyLimitActivity.this);
                DailyLimitActivity.this.scheduleEvent(canShowAd, "onAdLoaded");
            }

            @Override
            public void onAdImpression() {
                // Logs an event named "AD_" plus this activity's local class name and increments
                // AdHelper's shared shown counter.
                analytics.logEvent("AD_" + getLocalClassName().toString(), null);
                AdHelper.shownCount++;
            }

        });
        // The ad request is only sent when AdHelper allows ads for this view.
        if (AdHelper.canShowAd(DailyLimitActivity.this, adView)) {
            adView.loadAd(adRequest);
        }
        this.getSupportActionBar().setTitle(AppStrings.appName);
        Bundle logEvent;
        analytics = FirebaseAnalytics.getInstance(this);
        logEvent = new Bundle();
        logEvent.putString("Method", "onCreate");
        analytics.logEvent("DailyLimitActivity", logEvent);
        sysDataDao = new SysDataDao(this);
        new SysLovDao(this);
        priceButton = this.findViewById(R.id.btnPrice);
        upLimitView = this.findViewById(R.id.textViewUp);
        downLimitView = this.findViewById(R.id.textViewDown);
        helpLayout = this.findViewById(R.id.LinearLayoutHelp);
        helpScroll = this.findViewById(R.id.ScrollViewHelp);
        helpImage = this.findViewById(R.id.ImageViewHelp);
        closeButton = this.findViewById(R.id.btnClose);

        priceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                onPriceClicked();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                hideHelp();
            }
        });

        helpLayout.setVisibility(View.INVISIBLE);
        // The help image is looked up by resource name; getIdentifier returns 0 if no drawable has
        // that name.
        int imgResource = this.getResources().getIdentifier("activity_daily_limit", "drawable",
                this.getPackageName());
        helpImage.setImageResource(imgResource);
        setupViews();
        // Sets the default price first, so the button has a value even if loadSavedPrice throws.
        priceButton.setText("100");
        refreshNetwork();
        // Must run before calculateLimits so that changePercent and the restored price are in
        // place.
        loadSavedPrice();
        calculateLimits();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The help item has id 1 and the home item has id 2; getItem(0) and getItem(1) rely on
        // this order of adds.
        menu.add(0, 1, 1, AppStrings.help);
        menu.getItem(0).setIcon(R.drawable.question);
        menu.getItem(0).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(1, 2, 2, AppStrings.mainScreen);
        menu.getItem(1).setIcon(R.drawable.home);
        menu.getItem(1).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Id 1 shows the help overlay and id 2 finishes the activity; other ids go to the
        // superclass.
        switch (id) {
            case 1: {
                showHelp();
                return true;
            }
            case 2: {
                closeActivity();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reports a "Resume" event and schedules its delayed repeat, which also
        // recreates the Timer that onStop cancelled.
        scheduleEvent(AdHelper.shouldShowAd(DailyLimitActivity.this), "Resume");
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
