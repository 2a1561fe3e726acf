/*
 * Shows the closing prices of locally stored stock rows, filtered by a code the user types on a
 * keypad dialog, and refreshes them from a download. On start, onActivityCreated wires the views
 * and DAOs, starts fetchTask on a background thread when a network is available, and shows the
 * stored rows at once through refreshList. fetchTask fills fetchedLines and posts to
 * resultHandler, which imports those lines through PriceUtil into stockCloseDao and redraws the
 * list. The keypad dialog edits the stock-code button. OK saves the code as a setting and reruns
 * refreshList, whose LIKE filter matches any code containing the typed text.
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
import android.view.MenuInflater;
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

import app.ads.AdHelper;
import app.ads.AesUtil;
import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.NavigationHelper;
import app.ads.PriceUtil;
import app.ads.StockCloseDao;
import app.ads.StockRow;
import app.ads.SysDataDao;
import app.ads.Validatable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;

public class StockCloseFragment extends androidx.fragment.app.Fragment implements Validatable {
    /**
     * Static, so the last confirmed code is shared by every instance and outlives this one; only
     * the keypad's OK button sets it.
     */
    static String inputValue = "";
    /**
     * Read back from the settings table on every refreshList and shown in lastCloseDateView.
     */
    static String lastCloseDate = "";
    // When set, the next key press replaces the dialog text instead of appending to it
    static boolean replaceOnNextInput;
    /**
     * Title for the next keypad dialog; onStockIdClick sets it before showKeypadDialog reads it.
     */
    static String dialogTitle = "";
    /**
     * The button whose text the keypad dialog starts from and writes back to on OK.
     */
    Button targetButton;

    private TextView titleView;
    private Button stockIdButton;
    private TextView lastCloseDateView;
    private ListView stockListView;
    private LinearLayout helpLayout;
    private ScrollView helpScroll;
    private HorizontalScrollView horizontalScroll;
    private ScrollView mainScroll;
    private ImageView helpImage;
    private Button closeButton;
    private OnFragmentInteractionListener listener;
    private FirebaseAnalytics analytics;
    private SysDataDao sysDataDao;
    private StockCloseDao stockCloseDao;
    /**
     * Replaced whole by each refreshList; StockCloseAdapter reads it at draw time, so a new
     * adapter is set after each replacement.
     */
    private List<StockRow> stockList = new ArrayList<>();
    /**
     * Created with each instance and canceled in onDestroy.
     */
    Timer timer;
    {
        timer = new Timer();
    }
    /**
     * Maps line number to line text for the current download. The fetch thread writes it, and the
     * import on the main thread reads it after the message arrives. Keys run 0, 1, 2 in read
     * order.
     */
    private Hashtable fetchedLines = new Hashtable<>();
    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs the fragment; that is what lets it touch views the fetch thread must not.
     */
    Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            msg.getData().getString("result");
            // The import must finish before refreshList(), which reads the rows back from
            // stockCloseDao.
            PriceUtil.importStatement(sysDataDao, stockCloseDao, fetchedLines);
            refreshList();
            // The page may have been left before the download ended.
            if (getActivity() != null) Toast.makeText(getActivity(), AppStrings.dataRefreshedMsg, Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Runs on the thread started by startFetch and touches no views; it only fills fetchedLines
     * and signals resultHandler.
     */
    Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Clearing first keeps lines from an earlier run out of this one, and makes size()
                // restart the keys at 0.
                fetchedLines.clear();
                // The request URL is not written in the code; it comes from decrypting a
                // configured value at run time.
                String url = AesUtil.decryptBase64(AppConfig.encryptedPayload);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // The response is decoded as Big5. The try-with-resources closes the reader, and
                // finally disconnects even when reading throws.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "big5"))) {
                    String currentLine;
                    while ((currentLine = reader.readLine()) != null) {
                        // Using the current size as the key numbers lines in order: the first line
                        // gets 0, the second 1, and so on.
                        fetchedLines.put(fetchedLines.size(), currentLine);
                    }
                } finally {
                    connection.disconnect();
                }

                // Send message to main thread
                Message msg = new Message();
                // The bundle carries only an empty result; the handler works from fetchedLines,
                // not from this value.
                Bundle bundle = new Bundle();
                bundle.putString("result", "");
                msg.setData(bundle);
                resultHandler.sendMessage(msg);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };

    /**
     * Sets the list's height to the sum of all row heights, so the whole list fits inside the
     * outer ScrollView without scrolling on its own. Each row is measured through the adapter,
     * reusing one row view. Example: three rows of 40 px with a 1 px divider give 40*3 + 1*2 =
     * 122.
     */
    public static void fitListViewHeight(ListView listView) {
        try {
            ListAdapter adapter = listView.getAdapter();

            // With no adapter there is nothing to measure, so the height stays as it is.
            if (adapter == null) return;

            // List's measure spec
            int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    listView.getWidth(),
                    View.MeasureSpec.UNSPECIFIED
            );

            // Total height
            int totalHeight = 0;

            View itemView = null;

            for (int i = 0; i < adapter.getCount(); i++) {
                // Passing the previous item view back as the convert view measures one view again
                // and again; its height is added before the next item overwrites it.
                itemView = adapter.getView(i, itemView, listView);

                // Only the first pass needs layout params; later passes reuse the same view, which
                // keeps them.
                if (i == 0) {
                    itemView.setLayoutParams(new ViewGroup.LayoutParams(
                            widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                }

                // An UNSPECIFIED height lets each row report its full natural height.
                itemView.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                totalHeight += itemView.getMeasuredHeight();
            }

            // List's height to total children view's height
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit between rows, hence count minus one. The max with 0 keeps an empty list
            // at height 0 rather than minus one divider.
            params.height = totalHeight + (listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0));
            listView.setLayoutParams(params);
        } catch (Exception exception) {}
    }

    /**
     * Keypad dialog that edits the text of targetButton. The caller must set
     * targetButton and dialogTitle first.
     */
    private void showKeypadDialog() {
        try {
            // Any exception, such as a missing view id, is swallowed and no dialog appears.
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            final LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);
            View view = inflater.inflate(R.layout.dialog_stock, null);
            builder.setView(view);

            Button clearButton = (Button) view.findViewById(R.id.btnClear);
            Button backButton = (Button) view.findViewById(R.id.btnBack);
            Button button0 = (Button) view.findViewById(R.id.btnNo0);
            Button button1 = (Button) view.findViewById(R.id.btnNo1);
            Button button2 = (Button) view.findViewById(R.id.btnNo2);
            Button button3 = (Button) view.findViewById(R.id.btnNo3);
            Button button4 = (Button) view.findViewById(R.id.btnNo4);
            Button button5 = (Button) view.findViewById(R.id.btnNo5);
            Button button6 = (Button) view.findViewById(R.id.btnNo6);
            Button button7 = (Button) view.findViewById(R.id.btnNo7);
            Button button8 = (Button) view.findViewById(R.id.btnNo8);
            Button button9 = (Button) view.findViewById(R.id.btnNo9);

            final TextView resultView = (TextView) view.findViewById(R.id.resultTextView);
            // The dialog starts from the button's current text with any percent sign removed.
            resultView.setText(targetButton.getText().toString().replace("%", ""));
            clearButton.setText(AppStrings.clearLabel);
            backButton.setText(AppStrings.backLabel);

            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A single space rather than an empty string; because later reads trim, it
                    // behaves as empty.
                    resultView.setText(" ");
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Trimming first makes the space left by clear count as nothing, so back on a
                    // cleared field does nothing.
                    String currentText = resultView.getText().toString().trim();

                    if (currentText.length() >= 1 ) {
                        currentText = currentText.substring(0, currentText.length() - 1);
                        // An emptied field is shown as a space, the same as after clear.
                        if (currentText.equals("")) currentText=" ";
                        resultView.setText(currentText);
                        // The next digit is added to what is left.
                        replaceOnNextInput = false;
                    }
                }
            });

            // Every digit and letter key passes its own view to onKeyPressed, which uses that
            // button's label; the keys differ only in label.
            button0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            button2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            button3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            button4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            button5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            button6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            button7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            button8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            button9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            // Letter keys work exactly like digits; their labels come from the dialog layout.
            Button buttonA = (Button) view.findViewById(R.id.btnA);
            Button buttonB = (Button) view.findViewById(R.id.btnB);
            Button buttonE = (Button) view.findViewById(R.id.btnE);
            Button buttonF = (Button) view.findViewById(R.id.btnF);
            Button buttonK = (Button) view.findViewById(R.id.btnK);
            Button buttonL = (Button) view.findViewById(R.id.btnL);
            Button buttonR = (Button) view.findViewById(R.id.btnR);
            Button buttonT = (Button) view.findViewById(R.id.btnT);
            Button buttonU = (Button) view.findViewById(R.id.btnU);

            buttonA.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            buttonB.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            buttonE.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            buttonF.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            buttonK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            buttonL.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            buttonR.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            buttonT.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            buttonU.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onKeyPressed(v, resultView);
                }
            });

            // Set just before the dialog shows, so the first key replaces the prefilled code
            // instead of extending it. Example: the button shows 50 and the user presses 2, so the
            // field reads 2, not 502.
            replaceOnNextInput = true;

            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Trimmed, so the placeholder space counts as zero characters.
                    String code = resultView.getText().toString().trim();
                    // Codes shorter than two characters are rejected with a toast, and the button
                    // keeps its old text.
                    if ( code.length() < 2 )
                        Toast.makeText(getActivity(), "至少需輸入2碼", Toast.LENGTH_SHORT).show();
                    else {
                        inputValue = "";
                        if (!code.equals("")) inputValue = code;
                        targetButton.setText(inputValue);
                        // refreshList saves the new code as a setting and filters the rows by it.
                        refreshList();
                    }
                }
            });

            // Cancel only closes the dialog; the button and the list stay unchanged.
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.show();
        } catch (Exception exception) {
        }
    }

    private void hideHelp() {
        // INVISIBLE keeps the help panel's space in the layout, unlike GONE.
        helpLayout.setVisibility(LinearLayout.INVISIBLE);
    }

    private void onStockIdClick() {
        // showKeypadDialog() edits whichever button is stored here.
        targetButton = stockIdButton;
        dialogTitle = "證券代號(至少2碼)";
        showKeypadDialog();
    }

    private void showHelp() {
        // Resetting the scroll makes the help always open at its top.
        helpScroll.scrollTo(0, 0);
        helpLayout.setVisibility(LinearLayout.VISIBLE);
    }

    private void openMainFragment() {
        // Replaces this fragment with the one tagged MainFragment.
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
    }

    /**
     * Also warns the user with a toast when no network is found; onActivityCreated then skips the
     * download.
     */
    public boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!AdHelper.isNetworkAvailable(cm)) {
            Toast.makeText(getActivity(), AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    public void loadStockIdSetting() {
        try {
            // Passes the STOCKCLOSE_STOCKID key with 50 as its default; any failure leaves the
            // button text unchanged.
            PriceUtil.setSettingText(sysDataDao, stockIdButton, "STOCKCLOSE_STOCKID", "50");
        } catch (Exception exception) {}
    }

    public void showTitle() {
        try {
            titleView.setText(AppStrings.closingPriceTitle);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Saves the current code, reloads the last close date, queries the matching rows and rebinds
     * the list. It needs the DAOs and views from onActivityCreated; before that, or after the view
     * is gone, the exception is swallowed.
     */
    public void refreshList() {
        try {
            List<StockRow> list;
            // Read before the default below is applied.
            String stockId = stockIdButton.getText().toString();

            // An empty code is shown and saved as 00, but stockId still holds the empty string, so
            // this call lists every row through findAll.
            if ( stockId.equals("") ) stockIdButton.setText("00");
            PriceUtil.updateSetting(sysDataDao, "STOCKCLOSE_STOCKID", stockIdButton.getText().toString());

            lastCloseDate = PriceUtil.getSettingValue(sysDataDao, PriceUtil.lastCloseDateKey, "");
            lastCloseDateView.setText(lastCloseDate);

            if (stockId.equals(""))
                list = stockCloseDao.findAll();
            else {
                // Matches codes that contain the text anywhere: 23 finds both 2330 and 1234.
                // Doubling single quotes keeps the typed text inside the SQL string literal.
                String where = "stock_id like '%" + stockId.replace("'", "''") + "%'";
                list = stockCloseDao.findWhere(where, "stock_id", "asc");
            }
            stockList = list;
            // Looked up on each call because onActivityCreated does not store the list view.
            stockListView = (ListView) getView().findViewById(R.id.list_view_stock_close);
            // A new adapter is set because stockList now refers to a different list.
            stockListView.setAdapter(new StockCloseAdapter());
            // Must run after setAdapter, since it measures rows through the adapter.
            fitListViewHeight(stockListView);
            stockListView.setFocusable(false);
            // Returns both scroll views to the top left, so the first row shows after each
            // refresh.
            horizontalScroll.smoothScrollTo(0, 0);
            mainScroll.smoothScrollTo(0, 0);
        } catch (Exception exception){}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        AdHelper.statusText = "StockCloseFragment";

        analytics = FirebaseAnalytics.getInstance(getActivity());

        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("StockCloseFragment", bundle);
        // The DAOs are created before any view work because loadStockIdSetting and refreshList
        // need them.
        sysDataDao = new SysDataDao(getActivity());
        stockCloseDao = new StockCloseDao(getActivity());

        titleView = (TextView) getView().findViewById(R.id.textViewTitle);
        stockIdButton = (Button) getView().findViewById(R.id.btnStockId);
        lastCloseDateView = (TextView) getView().findViewById(R.id.textViewLastCloseDate);
        helpLayout = (LinearLayout) getView().findViewById(R.id.LinearLayoutHelp);
        helpScroll = (ScrollView) getView().findViewById(R.id.ScrollViewHelp);
        horizontalScroll = (HorizontalScrollView) getView().findViewById(R.id.horizontalScrollView1);
        mainScroll = (ScrollView) getView().findViewById(R.id.scrollView1);
        helpImage = (ImageView) getView().findViewById(R.id.ImageViewHelp);
        closeButton = (Button) getView().findViewById(R.id.btnClose);

        stockIdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onStockIdClick();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHelp();
            }
        });

        helpLayout.setVisibility(LinearLayout.INVISIBLE);
        // Finds the help picture by its resource name; if no drawable has that name, the id is 0.
        int resID = getResources().getIdentifier("activity_stock_close", "drawable", getActivity().getPackageName());
        helpImage.setImageResource(resID);

        showTitle();

        // The fetch runs on its own thread. refreshList() below shows the stored rows until
        // resultHandler refreshes them again.
        if (checkNetwork())
            startFetch();

        // Loading the saved code before refreshList makes the first list use it.
        loadStockIdSetting();
        refreshList();
        // This toast appears even when the network check failed and no download started.
        Toast.makeText(getActivity(), AppStrings.loadingDataMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface is rejected at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public boolean isValid() {
        // Always returns true, after replacing this fragment with MainFragment.
        Boolean result = true;

        if (result) NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The inflated menu supplies the help and home items handled in onOptionsItemSelected; it
        // is shown because onActivityCreated calls setHasOptionsMenu.
        menuInflater.inflate(R.menu.fragment, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_stock_close, container, false);
    }

    @Override
    public void onDetach() { super.onDetach(); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // R.id.help shows the help panel and R.id.home goes to MainFragment. Other items go
            // to the superclass.
            case R.id.help:
                showHelp(); return true;
            case R.id.home:
                openMainFragment(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Appends the pressed key's label to the dialog text, or replaces the text when replaceOnNextInput is
     * set. Either way replaceOnNextInput is cleared afterwards.
     */
    public void onKeyPressed(View v, TextView resultView) {
        try {
            // findViewById on a view returns that view when the id matches, so this is the pressed
            // button itself.
            Button pressedButton = (Button) v.findViewById(v.getId());
            String current = resultView.getText().toString().trim();
            String pressed = pressedButton.getText().toString().trim();
            // Example: if the field shows 23 and 0 is pressed, it becomes 230; if
            // replaceOnNextInput is set, it becomes just 0.
            if (!replaceOnNextInput)
                resultView.setText(current + pressed);
            else
                resultView.setText(pressed);
            replaceOnNextInput = false;
        } catch (Exception exception) {}
    }

    @Override
    public void onResume() { super.onResume(); }

    @Override
    public void onStart() { super.onStart(); }

    @Override
    public void onStop() { super.onStop(); }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer created with this instance.
        timer.cancel();
    }

    /**
     * Each call starts a new thread. Results reach the screen only through resultHandler.
     */
    public void startFetch() {
        new Thread(fetchTask).start();
    }

    public interface OnFragmentInteractionListener {
    }

    /**
     * Shows the rows in stockList; each position's id is simply its index.
     */
    private class StockCloseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // stockList is read on every call, so the adapter follows whatever list is current at
            // draw time.
            return stockList.size();
        }

        @Override
        public Object getItem(int position) {
            return stockList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {
                ViewHolder holder;
                // Rows are recycled: a new row is inflated only when none is offered, and its
                // child views are cached in the tag for reuse.
                if (view == null) {
                    // Inflated with no parent, so the layout params on the row's root element in
                    // the XML are not applied.
                    view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.list_view_stock_close, null);
                    holder = new ViewHolder();
                    holder.stockIdView = (TextView) view.findViewById(R.id.stock_id);
                    holder.stockNameView = (TextView) view.findViewById(R.id.stock_name);
                    holder.closeView = (TextView) view.findViewById(R.id.close);
                    holder.updownView = (TextView) view.findViewById(R.id.updown_price);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                Log.d("StockCloseFragment", String.valueOf(position));
                StockRow stock = stockList.get(position);
                holder.stockIdView.setText(stock.getCode());
                holder.stockNameView.setText(stock.getName());
                holder.closeView.setText(stock.getClose());
                // The sign is shown directly in front of the change.
                holder.updownView.setText(stock.getSign() + stock.getChange());
                // Rises are red, falls are green, and anything else, such as an empty sign, is
                // black. Every branch sets a color, so a recycled row never keeps an old one.
                if (stock.getSign().equals("+")) {
                    holder.closeView.setTextColor(Color.RED);
                    holder.updownView.setTextColor(Color.RED);
                } else if (stock.getSign().equals("-")) {
                    holder.closeView.setTextColor(Color.parseColor("#088A08"));
                    holder.updownView.setTextColor(Color.parseColor("#088A08"));
                } else {
                    holder.closeView.setTextColor(Color.BLACK);
                    holder.updownView.setTextColor(Color.BLACK);
                }
                return view;
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }

        /**
         * Holds one row's four text views, so getView skips findViewById on recycled rows.
         */
        class ViewHolder {
            TextView stockIdView;
            TextView stockNameView;
            TextView closeView;
            TextView updownView;
        }
    }
}
