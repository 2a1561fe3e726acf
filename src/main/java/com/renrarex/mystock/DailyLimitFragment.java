/*
 * Computes upper and lower daily price limits for a price the user enters, using a stored
 * percentage. Each limit is snapped to the tick size of the band it falls in, and the six tick
 * bands are listed in a table. onActivityCreated binds the views, seeds the price button, loads
 * the rate and runs updateLimits, which parses the button text, saves it as a setting and
 * refreshes the views. The price button opens a keypad dialog: keys go through appendDigit, and OK
 * writes the button and reruns updateLimits. The dialog code shares static fields, so
 * showPriceDialog sets them before each dialog.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.AdHelper;
import app.ads.AppStrings;
import app.ads.PriceUtil;
import app.ads.NavigationHelper;
import app.ads.SysDataDao;
import app.ads.TextItem;
import app.ads.Validatable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class DailyLimitFragment extends Fragment implements Validatable {
    /**
     * The keypad dialog's callbacks read these. showPriceDialog sets them before each dialog.
     */
    static String dialogTitle = "";
    /**
     * Holds the last value confirmed with OK, with a blank entry stored as "0". It is static, so
     * every instance shares it.
     */
    static String inputValue = "";
    /**
     * The button the keypad dialog edits: its text seeds the dialog, and OK overwrites it.
     */
    Button targetButton;
    /**
     * Set to true as each dialog opens so the first key replaces the shown value. appendDigit
     * clears it, so later keys append.
     */
    static boolean replaceOnNextInput;
    Timer timer = new Timer();
    /**
     * A percentage, not a fraction: 7 puts the limits at plus and minus 7 percent. loadRate sets
     * it, and updateLimits divides it by 100.
     */
    double changePercent = 0;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String eventType = msg.getData().getString("value");
        }
    };
    private DailyLimitListener listener;
    private SysDataDao sysDataDao;
    private FirebaseAnalytics analytics;
    private Button priceButton;
    private TextView upLimitView;
    private TextView downLimitView;
    private LinearLayout helpLayout;
    private ScrollView helpScroll;
    private ImageView helpImage;
    private Button closeButton;
    private ListView limitListView;
    /**
     * Rows for the tick table. updateLimits clears and refills them, and DailyLimitAdapter reads
     * them.
     */
    private List<TextItem> limitItems = new ArrayList<>();

    public DailyLimitFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Sets the static status text that AdFragment appends to its impression event name, giving
        // "AD_DailyLimitFragment".
        AdHelper.statusText = "DailyLimitFragment";
        analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("DailyLimitFragment", bundle);

        sysDataDao = new SysDataDao(getActivity());


        priceButton = getView().findViewById(R.id.btnPrice);
        upLimitView = getView().findViewById(R.id.textViewUp);
        downLimitView = getView().findViewById(R.id.textViewDown);
        helpLayout = getView().findViewById(R.id.LinearLayoutHelp);
        helpScroll = getView().findViewById(R.id.ScrollViewHelp);
        helpImage = getView().findViewById(R.id.ImageViewHelp);
        closeButton = getView().findViewById(R.id.btnClose);

        priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPriceDialog();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelp();
            }
        });
        // The help overlay starts hidden. The menu's help item shows it, and the close button
        // hides it.
        helpLayout.setVisibility(View.INVISIBLE);
        Resources res = getResources();
        // The help image is looked up by resource name at runtime. getIdentifier returns 0 when no
        // drawable has that name.
        int resId = res.getIdentifier("activity_daily_limit", "drawable", getActivity().getPackageName());
        helpImage.setImageResource(resId);

        setupExtras();

        // The button shows 100 first. loadRate then passes the button to PriceUtil.setSettingText
        // with the key updateLimits saves under and the same default.
        priceButton.setText("100");
        verifyNetwork();
        // loadRate must run before updateLimits, which reads changePercent.
        loadRate();
        updateLimits();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DailyLimitListener) {
            listener = (DailyLimitListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_daily_limit, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The help item opens the help overlay, and home returns to the main screen.
        if (itemId == R.id.help) {
            showHelp();
            return true;
        } else if (itemId == R.id.home) {
            returnToMain();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean isValid() {
        // Navigates back to MainFragment and reports valid in every case.
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
        return true;
    }

    public void setupExtras() {
    }

    /**
     * Recomputes both limits from the button's price and changePercent, then rebuilds the step
     * table. Any failure, such as non-numeric button text, leaves the views as they were.
     */
    public void updateLimits() {
        try {
            double upLimit;
            double downLimit;
            double price;
            double tick;
            // Display rows for the table, one per band in the same order as the tick chains below:
            // lower bound text, upper bound text and tick text.
            String[][] level = new String[][]{
                    {"\u4ee5\u4e0b", "10\u5143", "0.01\u5143"},
                    {"10\u5143", "50\u5143", "0.05\u5143"},
                    {"50\u5143", "100\u5143", "0.10\u5143"},
                    {"100\u5143", "500\u5143", "0.50\u5143"},
                    {"500\u5143", "1000\u5143", "1.00\u5143"},
                    {"1000\u5143", "\u4ee5\u4e0a", "5.00\u5143"}
            };
            int i = 0;
            // Parsing comes first, so non-numeric text throws before the setting on the next line
            // is written. Only text that parses is ever saved.
            price = Double.valueOf((priceButton.getText().toString()));
            PriceUtil.updateSetting(sysDataDao, "DEFAULT_DAILYLIMIT_PRICE", priceButton.getText().toString());

            // 计算幅度
            double changeRate = changePercent / 100;
            // 上限值
            upLimit = price * (1 + changeRate);
            // 下限值
            downLimit = price * (1 - changeRate);

            // The tick comes from the band the limit itself falls in, not the price's band, so the
            // two limits can use different ticks. Example: price 47 at 7 percent gives 50.29 up
            // and 43.71 down, so the up limit uses tick 0.1 and the down limit uses 0.05.
            if (upLimit >= 1000) {
                tick = 5;
            } else if (upLimit >= 500) {
                tick = 1;
            } else if (upLimit >= 100) {
                tick = 0.5;
            } else if (upLimit >= 50) {
                tick = 0.1;
            } else if (upLimit >= 10) {
                tick = 0.05;
            } else {
                tick = 0.01;
            }
            // Truncating to whole ticks keeps the upper limit at or below price times one plus the
            // rate: 50.29 / 0.1 is 502.9, cut to 502, giving 50.2. The 1e-9 stops a quotient
            // computed a hair below a whole number from losing a tick.
            upLimit = ((int) (upLimit / tick + 1e-9)) * tick;

            if (downLimit >= 1000) {
                tick = 5;
            } else if (downLimit >= 500) {
                tick = 1;
            } else if (downLimit >= 100) {
                tick = 0.5;
            } else if (downLimit >= 50) {
                tick = 0.1;
            } else if (downLimit >= 10) {
                tick = 0.05;
            } else {
                tick = 0.01;
            }
            // 向上取整，即“进一”
            // + 0.0 turns the -0.0 of an empty price into 0.0, which prints without a sign
            downLimit = Math.ceil(downLimit / tick - 1e-9) * tick + 0.0;

            // Higher rounded limits show fewer decimals: two below 50, one from 50 and none from
            // 500. In the example, 50.2 takes oneDecimalFormat and 43.75 takes twoDecimalFormat.
            if (upLimit >= 500) {
                upLimitView.setText(PriceUtil.integerFormat.format(upLimit));
            } else if (upLimit >= 50) {
                upLimitView.setText(PriceUtil.oneDecimalFormat.format(upLimit));
            } else {
                upLimitView.setText(PriceUtil.twoDecimalFormat.format(upLimit));
            }

            if (downLimit >= 500) {
                downLimitView.setText(PriceUtil.integerFormat.format(downLimit));
            } else if (downLimit >= 50) {
                downLimitView.setText(PriceUtil.oneDecimalFormat.format(downLimit));
            } else {
                downLimitView.setText(PriceUtil.twoDecimalFormat.format(downLimit));
            }

            // 准备列表数据
            limitItems.clear();
            // The same six rows are rebuilt on every call, because the table does not depend on
            // the price or the computed limits.
            for (i = 0; i < level.length; i++) {
                TextItem row = new TextItem();
                row.label = level[i][0];
                row.title = level[i][1];
                row.description = level[i][2];
                limitItems.add(row);
            }

            // 获得ListView
            limitListView = (ListView) getView().findViewById(R.id.list_view_daily_limit);
            /* 设置适配器
             */
            limitListView.setAdapter(new DailyLimitAdapter());
        }
        catch (Exception ex) {
        }
    }

    private void hideHelp() {
        helpLayout.setVisibility(View.INVISIBLE);
    }

    private void showPriceDialog() {
        // Points the shared dialog state at the price button before showKeypadDialog reads it.
        targetButton = priceButton;
        dialogTitle = "\u6536\u76e4\u50f9";
        showKeypadDialog();
    }

    private void showHelp() {
        // Scrolls back to the top each time, so the help always opens at its start.
        helpScroll.scrollTo(0, 0);
        helpLayout.setVisibility(View.VISIBLE);
    }

    private void returnToMain() {
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
    }

    private void showKeypadDialog() {
        // Any exception while building or showing the dialog is swallowed, so the press then does
        // nothing.
        try {
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);
            View view = inflater.inflate(R.layout.dialog_decimal, null);
            builder.setView(view);
            Button btnClear = (Button) view.findViewById(R.id.btnClear);
            Button btnDot = (Button) view.findViewById(R.id.btnDot);
            Button btnNo0 = (Button) view.findViewById(R.id.btnNo0);
            Button btnNo1 = (Button) view.findViewById(R.id.btnNo1);
            Button btnNo2 = (Button) view.findViewById(R.id.btnNo2);
            Button btnNo3 = (Button) view.findViewById(R.id.btnNo3);
            Button btnNo4 = (Button) view.findViewById(R.id.btnNo4);
            Button btnNo5 = (Button) view.findViewById(R.id.btnNo5);
            Button btnNo6 = (Button) view.findViewById(R.id.btnNo6);
            Button btnNo7 = (Button) view.findViewById(R.id.btnNo7);
            Button btnNo8 = (Button) view.findViewById(R.id.btnNo8);
            Button btnNo9 = (Button) view.findViewById(R.id.btnNo9);
            final TextView resultText = (TextView) view.findViewById(R.id.resultTextView);
            // Seeds the display from the target button with any percent sign removed, so "10%"
            // shows as 10.
            resultText.setText(targetButton.getText().toString().replace("%", ""));

            btnClear.setText(AppStrings.clearLabel);
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clear leaves a single space, not an empty string. Every reader trims it, so
                    // OK treats it as blank and stores "0".
                    resultText.setText(" ");
                }
            });
            // All eleven keys, the dot included, share appendDigit, which reads the pressed key's
            // own text.
            btnNo0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            btnDot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            btnNo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            btnNo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            btnNo3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            btnNo4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            btnNo5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            btnNo6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            btnNo7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            btnNo8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            btnNo9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });

            // Set after the listeners are wired and before the dialog shows, so the first key
            // press replaces the seeded value.
            replaceOnNextInput = true;

            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // A blank or cleared entry becomes "0", which updateLimits turns into limits
                    // of 0.
                    String currentValue = resultText.getText().toString().trim();
                    if (currentValue.equals("")) {
                        currentValue = "0";
                    }
                    inputValue = currentValue;

                    targetButton.setText(currentValue);
                    // Recomputes at once, which also saves the new price under
                    // DEFAULT_DAILYLIMIT_PRICE when it parses.
                    updateLimits();
                }
            });
            // Cancel leaves the button text and the limits as they were.
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Applies one key press. It replaces or appends the key text, then passes the old text, the
     * key and the candidate through PriceUtil.filterInput and shows the result.
     */
    public void appendDigit(View v, final TextView resultText) {
        try {
            // View.findViewById matches the view's own id first, so this returns the pressed
            // button itself.
            final Button btn = (Button) v.findViewById(v.getId());
            String newValue = resultText.getText().toString().trim();
            String btnValue = btn.getText().toString().trim();
            // Example: with 100 seeded, pressing 5 gives the candidate 5, not 1005. Pressing 2
            // next gives 52.
            if (replaceOnNextInput) {
                newValue = btnValue;
            } else {
                newValue = newValue + btnValue;
            }
            newValue = PriceUtil.filterInput(
                    resultText.getText().toString().trim(), btn.getText().toString().trim(),
                    newValue, 4, 4);
            resultText.setText(newValue);

            // Cleared only after the display updates. If anything above throws, the next key still
            // replaces.
            replaceOnNextInput = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Serves limitItems to the table's ListView. updateLimits sets a new adapter after each
     * rebuild.
     */
    private class DailyLimitAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            /* 设置ListView的条目数
             */
            return limitItems.size();
        }

        @Override
        public Object getItem(int position) {
            /* 设置与ListView绑定的数据项
             */
            return limitItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            /* 设置与ListView条目绑定的Id
             */
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder = null;
                // Holder pattern: a new row inflates the layout once and keeps its three text
                // views in the tag, and a recycled row reuses them without searching again.
                if (null == convertView) {
                    /* 初始化convertView
                     * 通过LayoutInflater的inflate方法来获得view
                     */
                    convertView = LayoutInflater.from(getActivity().getApplicationContext()).
                            inflate(R.layout.list_view_daily_limit, null);
                    holder = new ViewHolder();  // 初始化holder,往holder里面设置各个View
                    holder.lowText = (TextView)convertView.findViewById(R.id.low);
                    holder.highText = (TextView)convertView.findViewById(R.id.high);
                    holder.unitText = (TextView)convertView.findViewById(R.id.unit);

                    convertView.setTag(holder); // 绑定数据
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                Log.d("DailyLimitFragment", String.valueOf(position));
                TextItem item = limitItems.get(position);

                // 根据需要对convertView的子view进行数据的传递
                holder.lowText.setText(item.getLabel());
                holder.highText.setText(item.getTitle());
                holder.unitText.setText(item.getDescription());

                // On any failure, the stack trace is printed and null is returned for that row.
                return convertView;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        class ViewHolder {
            TextView lowText;
            TextView highText;
            TextView unitText;
        }
    }


    public boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The toast is shown directly here, not through runOnUiThread as in
        // AdFragment.checkConnection.
        if (!AdHelper.isNetworkAvailable(cm)) {
            Toast.makeText(getActivity(), AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    public void verifyNetwork() {
        // The result is dropped, so a missing network only shows the toast and does not stop the
        // limits from being computed.
        checkNetwork();
    }

    public void loadRate() {
        try {
            String rateString = PriceUtil.getSettingValue(sysDataDao, PriceUtil.dailyLimitPercentKey, PriceUtil.defaultRatePercent);
            // A stored rate of "7%" becomes "7", which parses to a changePercent of 7.
            rateString = rateString.replace("%", "");
            changePercent = AdHelper.parseDouble(rateString);
            // Any failure in this block leaves changePercent at its previous value.
            PriceUtil.setSettingText(sysDataDao, priceButton, "DEFAULT_DAILYLIMIT_PRICE", "100");
        }
        catch(Exception ex) {
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface DailyLimitListener {
    }

}
