/*
 * Shows stored stock closing prices, filtered by a stock-id fragment, and refreshes them from a
 * remote text source. On create it sets up views, the banner ad and two local DAOs, shows the rows
 * already stored, and may start a background download whose Big5-decoded lines collect in
 * fetchedLines. When the download completes, resultHandler on the main thread passes those lines
 * to PriceUtil.importStatement and rebuilds the list. The stock-id button opens a keypad dialog
 * that writes its result back through targetButton, and refreshList filters by that button's text
 * and saves it as a setting. Ad events are sent again after a delay through a Timer and
 * eventHandler.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ads.AdHelper;
import app.ads.AesUtil;
import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.PriceUtil;
import app.ads.StockCloseDao;
import app.ads.StockRow;
import app.ads.SysDataDao;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class StockCloseActivity extends AppCompatActivity {
    /**
     * Rows currently shown. refreshList replaces the whole list and then sets a new adapter, and
     * StockListAdapter reads this field directly, so the two must change together.
     */
    private List<StockRow> stockList = new ArrayList<>();
    /**
     * Static, so it outlives the activity instance; it is set only by the keypad dialog's OK
     * button.
     */
    static String inputValue = "";
    private TextView titleView;
    /**
     * The button the keypad dialog takes its starting text from and writes its result to; it must
     * be set before showKeypadDialog runs, as onStockIdClick does.
     */
    Button targetButton;

    private Button stockIdButton;
    private TextView lastCloseDateView;
    private LinearLayout helpLayout;
    private ScrollView helpScroll;
    private HorizontalScrollView horizontalScroll;
    private ScrollView mainScroll;
    private ListView stockListView;
    private ImageView helpImage;
    private Button closeButton;

    private SysDataDao sysDataDao;
    private StockCloseDao stockCloseDao;
    /**
     * Static copy of the last close date read in refreshList, also shown in lastCloseDateView.
     */
    static String lastCloseDate = "";

    private FirebaseAnalytics analytics;
    /**
     * Replaced by scheduleEvent on every call, so only the newest scheduled task can run; onStop
     * cancels it.
     */
    Timer timer = new Timer();

    /**
     * Filled by fetchTask on a background thread with keys 0, 1, 2 … in read order, and read on
     * the main thread by PriceUtil.importStatement; Hashtable's methods are synchronized.
     */
    private Hashtable<Integer, String> fetchedLines = new Hashtable<>();

    /**
     * Created in a field initializer, so it handles messages on the looper of the thread that
     * constructs the activity. A timer task posts here so that AdHelper.onAdEvent runs on that
     * thread, with isResumed fixed to true and the event type taken from the bundle.
     */
    Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AdHelper.onAdEvent(StockCloseActivity.this, true, msg.getData().getString("eventType"));
        }
    };

    /**
     * Receives only the message fetchTask sends after a complete download, so a failed download
     * leaves the stored data and the list as they were and shows no toast.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            msg.getData().getString("result");
            // The fetch thread has finished writing fetchedLines by now, because it sends this
            // message only after its read loop and disconnect are done.
            PriceUtil.importStatement(sysDataDao, stockCloseDao, fetchedLines);
            refreshList();
            Toast.makeText(StockCloseActivity.this, AppStrings.dataRefreshedMsg,
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Runs on the thread made by startFetch: clears earlier lines, downloads the source line by
     * line and signals resultHandler. Any exception, including a network failure partway through,
     * is printed and swallowed, so fetchedLines may hold a partial set but no import is triggered.
     */
    Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            try {
                fetchedLines.clear();
                // The address is kept encrypted in AppConfig and decrypted here at download time.
                String dataUrl = AesUtil.decryptBase64(AppConfig.encryptedPayload);
                HttpURLConnection connection = (HttpURLConnection) new URL(dataUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                InputStream stream = connection.getInputStream();
                // The response is decoded as Big5. The try-with-resources closes the reader, and
                // the finally block disconnects even when reading throws.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "big5"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Using the current size as the key numbers lines in order; for example, a
                        // three-line response gives keys 0, 1 and 2.
                        fetchedLines.put(fetchedLines.size(), line);
                    }
                } finally {
                    connection.disconnect();
                }
                Message message = new Message();
                Bundle bundle = new Bundle();
                // The value is empty because the message only signals completion; the data itself
                // is in fetchedLines.
                bundle.putString("result", "");
                message.setData(bundle);
                resultHandler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Called by the help overlay's close button.
     */
    private void hideHelp() {
        helpLayout.setVisibility(View.INVISIBLE);
    }

    private void onStockIdClick() {
        // The button is stored in a field because the keypad dialog writes the chosen id
        // back into whatever button is stored here.
        targetButton = stockIdButton;
        // The title is static and is read when showKeypadDialog builds the dialog, so it must be
        // set first. Its text states the two-character minimum that the OK button enforces.
        dialogTitle = "證券代號(至少2碼)";
        showKeypadDialog();
    }

    /**
     * Scrolls the help back to its top before showing it, so it always opens at the start.
     */
    private void showHelp() {
        helpScroll.scrollTo(0, 0);
        helpLayout.setVisibility(View.VISIBLE);
    }

    private void exitActivity() {
        finish();
    }

    // Sizes the list to the full height of its rows so it can sit inside a ScrollView.
    public static void fitListViewHeight(ListView listView) {
        // Any exception is swallowed, which leaves the list's height as it was.
        try {
            ListAdapter adapter = listView.getAdapter();
            if (adapter == null) return;
            // The list's current width is passed with UNSPECIFIED mode, so rows are measured
            // without a width limit.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View itemView = null;
            for (int i = 0; i < adapter.getCount(); i++) {
                // Passes the previous row view back as convertView, so the adapter can rebind one
                // view for every row instead of inflating a new one; only each measured height is
                // kept.
                itemView = adapter.getView(i, itemView, listView);
                if (i == 0) {
                    // Only the first row gets layout params. With StockListAdapter, later rows are
                    // the same view object, so they already have them.
                    itemView.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                itemView.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                totalHeight += itemView.getMeasuredHeight();
            }
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            // Dividers only sit between rows, hence count minus one. For example, 3 rows of 40 px
            // with a 2 px divider give 120 + 2 × 2 = 124 px, and an empty adapter gives 0.
            layoutParams.height = totalHeight + (listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0));
            listView.setLayoutParams(layoutParams);
        } catch (Exception e) {
        }
    }

    /**
     * Static title read by showKeypadDialog; callers set it before opening the dialog.
     */
    static String dialogTitle = "";

    /**
     * Builds a keypad dialog with ten digit keys and nine letter keys, all routed to onKeyPressed,
     * plus clear and backspace. On OK the text is checked, written to targetButton and the list is
     * refreshed. Any exception while building, such as a missing view id, is swallowed, and then
     * no dialog appears.
     */
    private void showKeypadDialog() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            dialogBuilder.setTitle(dialogTitle);
            View dialogView = inflater.inflate(R.layout.dialog_stock, null);
            dialogBuilder.setView(dialogView);
            final TextView resultView = dialogView.findViewById(R.id.resultTextView);
            Button clearButton = dialogView.findViewById(R.id.btnClear);
            Button backspaceButton = dialogView.findViewById(R.id.btnBack);
            Button[] numberButtons = new Button[10];
            numberButtons[0] = dialogView.findViewById(R.id.btnNo0);
            numberButtons[1] = dialogView.findViewById(R.id.btnNo1);
            numberButtons[2] = dialogView.findViewById(R.id.btnNo2);
            numberButtons[3] = dialogView.findViewById(R.id.btnNo3);
            numberButtons[4] = dialogView.findViewById(R.id.btnNo4);
            numberButtons[5] = dialogView.findViewById(R.id.btnNo5);
            numberButtons[6] = dialogView.findViewById(R.id.btnNo6);
            numberButtons[7] = dialogView.findViewById(R.id.btnNo7);
            numberButtons[8] = dialogView.findViewById(R.id.btnNo8);
            numberButtons[9] = dialogView.findViewById(R.id.btnNo9);
            Button btnA = dialogView.findViewById(R.id.btnA);
            Button btnB = dialogView.findViewById(R.id.btnB);
            Button btnE = dialogView.findViewById(R.id.btnE);
            Button btnF = dialogView.findViewById(R.id.btnF);
            Button btnK = dialogView.findViewById(R.id.btnK);
            Button btnL = dialogView.findViewById(R.id.btnL);
            Button btnR = dialogView.findViewById(R.id.btnR);
            Button btnT = dialogView.findViewById(R.id.btnT);
            Button btnU = dialogView.findViewById(R.id.btnU);
            // The dialog starts from the text of the button stored in targetButton, with
            // any "%" removed.
            resultView.setText(targetButton.getText().toString().replace("%", ""));
            clearButton.setText(AppStrings.clearLabel);
            backspaceButton.setText(AppStrings.backLabel);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing writes a single space rather than an empty string; the trim in
                    // onKeyPressed and in the OK handler turns it back into empty text.
                    resultView.setText(" ");
                }
            });
            backspaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Works on trimmed text, so the placeholder space is ignored. For example,
                    // "2330" becomes "233", and "2" becomes the placeholder " ".
                    String current = resultView.getText().toString().trim();
                    if (current.length() >= 1) {
                        String updated = current.substring(0, current.length() - 1);
                        if (updated.equals("")) updated = " ";
                        resultView.setText(updated);
                        // The next digit is added to what is left.
                        replaceOnNextInput = false;
                    }
                }
            });
            // Every key uses the same handler, and the key's own label is what gets typed, so the
            // letter keys work the same way as the digits.
            numberButtons[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            numberButtons[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            numberButtons[2].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            numberButtons[3].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            numberButtons[4].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            numberButtons[5].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            numberButtons[6].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            numberButtons[7].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            numberButtons[8].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            numberButtons[9].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            btnA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            btnB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            btnE.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            btnF.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            btnK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            btnL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            btnR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            btnT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            btnU.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyPressed(view, resultView);
                }
            });
            // Set just before the dialog is shown so the first key replaces the prefilled id. It
            // is static and shared by every dialog opened from this class.
            replaceOnNextInput = true;
            dialogBuilder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Trimmed, so a cleared dialog's space counts as zero characters. For example,
                    // "5" shows the toast and leaves the button and the list unchanged, while "50"
                    // is accepted; either way the positive button closes the dialog.
                    String newStockId = resultView.getText().toString().trim();
                    if (newStockId.length() < 2) {
                        Toast.makeText(StockCloseActivity.this, "至少需輸入2碼", Toast.LENGTH_SHORT).show();
                    } else {
                        if (newStockId.equals("")) newStockId = "";
                        // inputValue is only stored here. refreshList filters by the button
                        // text instead.
                        StockCloseActivity.inputValue = newStockId;
                        // The button text must be written before refreshList, because refreshList
                        // reads its filter from this button.
                        StockCloseActivity.this.targetButton.setText(newStockId);
                        StockCloseActivity.this.refreshList();
                    }
                }
            });
            // Cancel does nothing, so the button keeps its old text.
            dialogBuilder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            dialogBuilder.show();
        } catch (Exception e) {
        }
    }

    // The first key pressed after opening the dialog replaces the prefilled id instead of appending to it.
    static boolean replaceOnNextInput;

    /**
     * Replaces or appends using the pressed key's label. The result view is passed in because each
     * dialog has its own.
     */
    public void onKeyPressed(View view, TextView resultView) {
        try {
            // findViewById on a view returns the view itself when the id matches, so this is
            // simply the pressed key cast to Button.
            Button pressedButton = (Button) view.findViewById(view.getId());
            // For example, with text "23" and key "3" pressed, the result is "233" if the flag is
            // clear and "3" if it is set.
            String current = resultView.getText().toString().trim();
            String pressed = pressedButton.getText().toString().trim();
            if (replaceOnNextInput) {
                resultView.setText(pressed);
            } else {
                current += pressed;
                resultView.setText(current);
            }
            // The flag is cleared by a key press or backspace. Clear leaves it set, so after it
            // the first key still replaces the text.
            replaceOnNextInput = false;
        } catch (Exception e) {
        }
    }

    /**
     * Runs fetchTask on a new plain thread and returns at once; the result comes back through
     * resultHandler.
     */
    public void startFetch() {
        new Thread(fetchTask).start();
    }

    /**
     * Shows the network error toast and returns false when AdHelper reports no network; onCreate
     * then skips the download, and only the stored data is shown.
     */
    public boolean checkNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!AdHelper.isNetworkAvailable(connectivityManager)) {
            Toast.makeText(this, AppStrings.networkErrorMsg,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Sets stockIdButton from the setting key that refreshList saves to, passing "50". It must run
     * before refreshList, which reads its filter from the button. Errors are ignored, so the
     * button keeps its layout text.
     */
    public void loadStockIdSetting() {
        try {
            PriceUtil.setSettingText(sysDataDao, stockIdButton, "STOCKCLOSE_STOCKID", "50");
        } catch (Exception e) {
        }
    }

    /**
     * Calls AdHelper.onAdEvent at once with isResumed, then schedules a second call through
     * eventHandler after AppConfig.adDelay, which always passes true. Replacing the timer first
     * drops any task still pending, so when calls come close together only the latest event type
     * is delivered late.
     */
    public void scheduleEvent(boolean isResumed, final String eventType) {
        AdHelper.onAdEvent(this, isResumed, eventType);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("eventType", eventType);
                message.setData(bundle);
                eventHandler.sendMessage(message);
            }
        };
        if (timer != null) {
            // A cancelled Timer cannot schedule again, which is why a new one is made right after;
            // this also covers the timer cancelled in onStop.
            timer.cancel();
            timer.purge();
            timer = new Timer();
        }
        // The delay is in milliseconds and comes straight from AppConfig.adDelay.
        timer.schedule(task, AppConfig.adDelay);
    }

    public void showTitle() {
        try {
            // A failure here is only printed.
            titleView.setText(AppStrings.closingPriceTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the filter from stockIdButton, saves it, shows the last close date and loads the
     * matching rows. It then sets a new adapter, sizes the list to its rows and scrolls both
     * scroll views back to the top left. Any exception stops the refresh partway and is swallowed.
     */
    public void refreshList() {
        try {
            String stockIdFilter = stockIdButton.getText().toString();
            // An empty button text is replaced by "00" for display and saving, but stockIdFilter
            // keeps the empty value, so all rows are loaded below. For example, "" saves "00" and
            // calls findAll, while "23" matches every id containing 23.
            if (stockIdFilter.equals("")) stockIdButton.setText("00");
            // Saves the text now on the button, so the next loadStockIdSetting restores it.
            PriceUtil.updateSetting(sysDataDao, "STOCKCLOSE_STOCKID", stockIdButton.getText().toString());
            lastCloseDate = PriceUtil.getSettingValue(sysDataDao, PriceUtil.lastCloseDateKey, "");
            lastCloseDateView.setText(lastCloseDate);
            if (stockIdFilter.equals("")) {
                stockList = stockCloseDao.findAll();
            } else {
                // A substring match on stock_id, sorted ascending. Single quotes are doubled so
                // the text stays inside the SQL string literal; for example, 23 becomes stock_id
                // like '%23%'.
                String keywordSql = "stock_id like '%" + stockIdFilter.replace("'", "''") + "%'";
                stockList = stockCloseDao.findWhere(keywordSql, "stock_id", "asc");
            }
            stockListView = (ListView) findViewById(R.id.list_view_stock_close);
            // A new adapter makes the ListView read the replaced stockList. The height is fitted
            // afterwards because fitListViewHeight measures through the adapter.
            stockListView.setAdapter(new StockListAdapter());
            fitListViewHeight(stockListView);
            stockListView.setFocusable(false);
            horizontalScroll.smoothScrollTo(0, 0);
            mainScroll.smoothScrollTo(0, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the help overlay if it is showing, and finishes the activity only when
        // the overlay is hidden.
        if (helpLayout.getVisibility() == View.VISIBLE) {
            helpLayout.setVisibility(View.INVISIBLE);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Views and DAOs are set up before checkNetwork may start the
        // download, and loadStockIdSetting runs before refreshList so the saved filter is applied.
        // Stored rows show at once and are replaced when resultHandler receives the download.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_close);
        AdHelper.isTestDevice(getApplicationContext());
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdImpression() {
                analytics.logEvent("AD_" + getLocalClassName(), null);
                // Counts shown ads in a static field of AdHelper.
                AdHelper.shownCount++;
            }

            @Override
            public void onAdClosed() {
                scheduleEvent(false, "onAdClosed");
            }

            @Override
            public void onAdLoaded() {
                // The first argument affects only the immediate AdHelper call; the delayed one
                // always passes true.
                scheduleEvent(AdHelper.shouldShowAd(StockCloseActivity.this), "onAdLoaded");
            }
        });
        // The listener is attached before this check, so it is in place for any load started here;
        // the ad is requested only when AdHelper allows it.
        if (AdHelper.canShowAd(this, adView)) {
            adView.loadAd(request);
        }
        getSupportActionBar().setTitle(AppStrings.appName);
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("StockCloseActivity", bundle);
        sysDataDao = new SysDataDao(this);
        stockCloseDao = new StockCloseDao(this);
        titleView = (TextView) findViewById(R.id.textViewTitle);
        stockIdButton = (Button) findViewById(R.id.btnStockId);
        lastCloseDateView = (TextView) findViewById(R.id.textViewLastCloseDate);
        helpLayout = (LinearLayout) findViewById(R.id.LinearLayoutHelp);
        helpScroll = (ScrollView) findViewById(R.id.ScrollViewHelp);
        horizontalScroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
        mainScroll = (ScrollView) findViewById(R.id.scrollView1);
        helpImage = (ImageView) findViewById(R.id.ImageViewHelp);
        closeButton = (Button) findViewById(R.id.btnClose);
        stockIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StockCloseActivity.this.onStockIdClick();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StockCloseActivity.this.hideHelp();
            }
        });
        helpLayout.setVisibility(View.INVISIBLE);
        // Looks up a drawable named like this screen's layout; getIdentifier returns 0 when no
        // such drawable exists.
        int drawableId = getResources().getIdentifier("activity_stock_close", "drawable", getPackageName());
        helpImage.setImageResource(drawableId);
        showTitle();
        // Without a network the download is skipped, and the list shows only stored rows.
        if (checkNetwork()) {
            startFetch();
        }
        loadStockIdSetting();
        refreshList();
        // Shown even when no download was started.
        Toast.makeText(this, AppStrings.loadingDataMsg,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 must match the cases in onOptionsItemSelected.
        menu.add(0, 1, 1, AppStrings.help);
        // getItem takes a position in the menu, not an item id; positions 0 and 1 are the two
        // items just added, in their order values 1 and 2.
        menu.getItem(0).setIcon(R.drawable.question);
        menu.getItem(0).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(1, 2, 2, AppStrings.mainScreen);
        menu.getItem(1).setIcon(R.drawable.home);
        menu.getItem(1).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                showHelp();
                return true;
            case 2:
                // Item 2 closes this screen.
                exitActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume schedules a fresh delayed event on the current timer.
        scheduleEvent(AdHelper.shouldShowAd(this), "Resume");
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

    /**
     * Reads stockList on every call, so refreshList must set a new adapter after replacing the
     * list; item ids are just positions.
     */
    private class StockListAdapter extends BaseAdapter {
        private StockListAdapter() {
        }

        public int getCount() {
            return stockList.size();
        }

        public Object getItem(int position) {
            return stockList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the row view and its ViewHolder when convertView is given, so each inflated row
         * looks up its text views only once.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            try {
                if (convertView == null) {
                    // Inflated without a parent, so the layout params on the row XML's root are
                    // not applied.
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_view_stock_close, null);
                    holder = new ViewHolder();
                    holder.stockIdView = (TextView) convertView.findViewById(R.id.stock_id);
                    holder.stockNameView = (TextView) convertView.findViewById(R.id.stock_name);
                    holder.closeView = (TextView) convertView.findViewById(R.id.close);
                    holder.updownView = (TextView) convertView.findViewById(R.id.updown_price);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                Log.d("StockCloseActivity", String.valueOf(position));
                StockRow row = stockList.get(position);
                holder.stockIdView.setText(row.getCode());
                holder.stockNameView.setText(row.getName());
                holder.closeView.setText(row.getClose());
                // The second column shows the sign and the value together, for example "+"
                // followed by the change.
                holder.updownView.setText(row.getSign() + row.getChange());
                String sign = row.getSign();
                // Colors are set in every branch because a reused row view keeps the color from
                // its previous row: "+" is red, "-" is green, and anything else is black.
                if (sign.equals("+")) {
                    holder.closeView.setTextColor(Color.RED);
                    holder.updownView.setTextColor(Color.RED);
                } else if (sign.equals("-")) {
                    holder.closeView.setTextColor(Color.parseColor("#088A08"));
                    holder.updownView.setTextColor(Color.parseColor("#088A08"));
                } else {
                    holder.closeView.setTextColor(Color.BLACK);
                    holder.updownView.setTextColor(Color.BLACK);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return convertView;
        }

        /**
         * Caches the four text views of one row and is stored as that row view's tag.
         */
        class ViewHolder {
            TextView stockIdView;
            TextView stockNameView;
            TextView closeView;
            TextView updownView;

            ViewHolder() {
            }
        }
    }
}
