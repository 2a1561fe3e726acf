/*
 * Builds a short-selling profit calculator screen: a set of input buttons show the current values
 * as text, and result text views show the fees, tax, interest, amounts, profit and return derived
 * from them. Tapping an input sets targetButton and dialogTitle and opens one of three dialogs: a
 * decimal keypad, an integer keypad, or a list of discount rules. Confirming a dialog writes the
 * new text back into targetButton and calls recalculate(), which parses every button, saves all
 * inputs through SysDataDao, and refreshes every result view. On start, saved values are loaded
 * into the buttons before the first recalculation, so the screen reopens with the last inputs.
 * Keypad state lives in static fields shared by every dialog and every instance of the fragment.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

import androidx.appcompat.app.AlertDialog;

import app.ads.AdHelper;
import app.ads.AppStrings;
import app.ads.NavigationHelper;
import app.ads.PriceUtil;
import app.ads.SysDataDao;
import app.ads.SysLovDao;
import app.ads.UpdownRule;
import app.ads.Validatable;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Fragment for the short-selling calculator. Its isValid() answers the Validatable check by
 * navigating back to MainFragment.
 */
public class ShortSellingFragment extends Fragment implements Validatable
{
    /**
     * Set in onAttach, which throws a RuntimeException if the host context does not implement
     * OnFragmentInteractionListener.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Created in onActivityCreated. loadSettings reads the saved inputs through it, and
     * recalculate writes them back.
     */
    private SysDataDao sysDataDao;
    /**
     * Only passed to PriceUtil.loadUpdownDiscounts, which fills the rules shown by the discount
     * list dialog.
     */
    private SysLovDao sysLovDao;
    private FirebaseAnalytics analytics;
    /**
     * The input buttons hold their values as display text. Fee, tax, short percent, short fee and
     * rate carry a trailing "%", which recalculate strips before parsing.
     */
    private Button priceBuyButton;
    private Button priceSellButton;
    private Button shareBuyButton;
    private Button shareSellButton;
    private Button discountBuyButton;
    private Button discountSellButton;
    private Button feeButton;
    private Button taxButton;
    private Button shortPercentButton;
    private Button shortFeeButton;
    private Button dayButton;
    private Button rateButton;
    /**
     * The result views are written only by recalculate, and only when every parse in it succeeds.
     */
    private TextView buyFeeView;
    private TextView shortInterestView;
    private TextView buyAmountView;
    private TextView sellFeeView;
    private TextView sellTaxView;
    private TextView sellAmountView;
    private TextView profitView;
    private TextView rateOfReturnView;
    private TextView priceOfRateView;
    /**
     * The help overlay is hidden when the fragment starts. showHelp and hideHelp toggle it.
     */
    private LinearLayout helpLayout;
    private ScrollView helpScroll;
    private ImageView helpImage;
    private Button closeButton;
    /**
     * targetButton and dialogTitle are set just before a dialog opens, and its callbacks read
     * them later. Only one input dialog at a time can rely on them.
     */
    Button targetButton;
    /**
     * Set to true when a keypad dialog is built, so the first key tapped replaces the prefilled
     * value instead of appending to it. Any digit or dot key, or Back in the integer keypad,
     * clears it. Because it is static, it is shared by all dialogs and instances.
     */
    static boolean replaceOnNextInput;
    /**
     * Holds the text from the last OK in a keypad dialog, with empty text turned into "0".
     */
    static String inputValue = "";
    static String dialogTitle = "";
    /**
     * Read only by appendDigit. It is false unless something sets it, so by default the integer
     * keypad appends digits without checking them.
     */
    static boolean nonNegativeOnly;
    /**
     * This is the floor for both the buy and the sell fee. It is read from settings in
     * loadSettings(), so recalculate() uses 0 until that has run.
     */
    static double minFee;
    /**
     * Holds only the discount list dialog. resizeDialog sizes it, and a row click dismisses it.
     */
    AlertDialog dialog = null;
    /**
     * A copy of PriceUtil.updownDiscounts, refilled each time the list dialog opens.
     * DiscountListAdapter reads it directly.
     */
    private List<UpdownRule> items = new ArrayList<UpdownRule>();

    /**
     * Created with the fragment and cancelled in onDestroy.
     */
    Timer timer;

    /**
     * Each instance gets its own Timer, which has to exist before onDestroy cancels it.
     */
    public ShortSellingFragment() {
        timer = new Timer();
    }

    /**
     * Each select method sets targetButton and dialogTitle before it opens a dialog. The dialog
     * reads both when it is built, and the OK handler writes its result back into targetButton.
     */
    private void selectTax()
    {
        this.targetButton = this.taxButton;
        dialogTitle = "交易稅";
        showDecimalDialog();
    }

    /**
     * Makes the window 300 px narrower than the screen and half its height. For example, a 1080 x
     * 1920 display gives 780 x 960. It is called after the dialog is shown, so this size replaces
     * the one the window took on show. Any exception leaves the default size.
     */
    private void resizeDialog()
    {
        try
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            dialog.getWindow().setLayout(width - 300, height/2 );
        } catch (Exception e)
        {
        }

    }

    /**
     * Scrolls back to the top before showing, so each opening of help starts at its first line.
     */
    private void showHelp()
    {
        helpScroll.scrollTo(0,0);
        helpLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces this fragment with MainFragment through NavigationHelper.
     */
    private void openMainFragment()
    {
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
    }

    /**
     * Keypad dialog for values that may have a decimal point. On OK the typed text is written into
     * targetButton and everything is recalculated. Any exception while building it means no
     * dialog appears.
     */
    private void showDecimalDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View dialogView;

            // Tax uses its own layout, which adds preset buttons next to the keypad. Every other
            // decimal input uses the plain decimal keypad.
            if(targetButton==taxButton){
                dialogView  = inflater.inflate(R.layout.dialog_tax, null);
            }else{
                 dialogView  = inflater.inflate(R.layout.dialog_decimal, null);
            }

            builder.setView(dialogView);

            final Button buttonClear = (Button) dialogView.findViewById(R.id.btnClear);
            final Button buttonDot= (Button) dialogView.findViewById(R.id.btnDot);

            final Button buttonZero = (Button) dialogView.findViewById(R.id.btnNo0);
            final Button buttonOne = (Button) dialogView.findViewById(R.id.btnNo1);
            final Button buttonTwo = (Button) dialogView.findViewById(R.id.btnNo2);
            final Button buttonThree = (Button) dialogView.findViewById(R.id.btnNo3);
            final Button buttonFour = (Button) dialogView.findViewById(R.id.btnNo4);
            final Button buttonFive = (Button) dialogView.findViewById(R.id.btnNo5);
            final Button buttonSix = (Button) dialogView.findViewById(R.id.btnNo6);
            final Button buttonSeven = (Button) dialogView.findViewById(R.id.btnNo7);
            final Button buttonEight = (Button) dialogView.findViewById(R.id.btnNo8);
            final Button buttonNine = (Button) dialogView.findViewById(R.id.btnNo9);
            final TextView resultView = (TextView) dialogView.findViewById(R.id.resultTextView);

            // findViewById returns null for ids a layout lacks. These three buttons are only given
            // listeners in the tax branch below.
            final Button buttonNormal = (Button) dialogView.findViewById(R.id.btnNormal);
            final Button buttonETF = (Button) dialogView.findViewById(R.id.btnETF);
            final Button buttonDayTrade = (Button) dialogView.findViewById(R.id.btnDayTrade);

            // Prefills the display with the current value minus its percent sign. For example,
            // "1.425%" shows as "1.425".
            resultView.setText(targetButton.getText().toString().replace("%", ""));

            buttonClear.setText(AppStrings.clearLabel);

            buttonClear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A single space, not empty text, is shown. The OK handler and
                    // appendDecimalDigit both trim it away, so OK after Clear stores "0".
                    resultView.setText(" ");
                }
            });

            // Every digit key and the dot key go through appendDecimalDigit, which takes the
            // character to add from the tapped button's own label.
            buttonZero.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v,resultView);
                }
            });

            buttonDot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v,resultView);
                }
            });

            buttonOne.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v,resultView);
                }
            });

            buttonTwo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v,resultView);
                }
            });

            buttonThree.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v,resultView);
                }
            });

            buttonFour.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v,resultView);
                }
            });

            buttonFive.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v,resultView);
                }
            });

            buttonSix.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v,resultView);
                }
            });

            buttonSeven.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v,resultView);
                }
            });

            buttonEight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v,resultView);
                }
            });

            buttonNine.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v,resultView);
                }
            });

            // A preset replaces the whole display rather than appending. replaceOnNextInput is
            // left as it was, so a digit typed next may still replace the preset.
            if(targetButton==taxButton) {
                buttonNormal.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resultView.setText("3");
                    }
                });

                buttonETF.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resultView.setText("1");
                    }
                });

                buttonDayTrade.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resultView.setText("1.5");
                    }
                });
            }


            // Set after the dialog is built, so the first keypress in this dialog replaces the
            // prefilled text. For example, "100" followed by tapping 5 gives a candidate of just
            // "5", not "1005".
            replaceOnNextInput = true;
//按下OK後要處理的事
            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Trimming turns the Clear placeholder back into empty text, which is stored
                    // as "0".
                    String value = resultView.getText().toString().trim();
                    inputValue = (value.equals("")) ? "0": value;

                    // These five buttons show percentages, so the "%" removed when prefilling is
                    // added back. Price and day buttons get the bare number.
                    if(targetButton==feeButton||targetButton==taxButton||targetButton==shortPercentButton||targetButton==shortFeeButton||targetButton==rateButton) {
                        targetButton.setText(inputValue + "%");
                    }else{
                        targetButton.setText(inputValue);
                    }

                    // Runs after the button text changes, so the results and the saved settings
                    // pick up the new value.
                    recalculate();

                }
            });

            //按下Cancel後要處理的事
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                // Cancel leaves targetButton and the results untouched.
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            builder.show();
        } catch (Exception e)
        {
        }

    }

    /**
     * Integer keypad with a Back key and no dot key. In the code shown, only the buy and sell
     * share inputs open it.
     */
    private void showNumberDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View dialogView;

            // Same tax layout choice as the decimal keypad.
            if(targetButton==taxButton){
                dialogView  = inflater.inflate(R.layout.dialog_tax, null);
            }else{
                dialogView  = inflater.inflate(R.layout.dialog_number, null);
            }

            builder.setView(dialogView);

            final Button  buttonClear = (Button) dialogView.findViewById(R.id.btnClear);
            final Button  buttonBack= (Button) dialogView.findViewById(R.id.btnBack);

            final Button buttonZero = (Button) dialogView.findViewById(R.id.btnNo0);
            final Button buttonOne = (Button) dialogView.findViewById(R.id.btnNo1);
            final Button buttonTwo = (Button) dialogView.findViewById(R.id.btnNo2);
            final Button buttonThree = (Button) dialogView.findViewById(R.id.btnNo3);
            final Button buttonFour = (Button) dialogView.findViewById(R.id.btnNo4);
            final Button buttonFive = (Button) dialogView.findViewById(R.id.btnNo5);
            final Button buttonSix = (Button) dialogView.findViewById(R.id.btnNo6);
            final Button buttonSeven = (Button) dialogView.findViewById(R.id.btnNo7);
            final Button buttonEight = (Button) dialogView.findViewById(R.id.btnNo8);
            final Button buttonNine = (Button) dialogView.findViewById(R.id.btnNo9);
            final TextView resultView = (TextView) dialogView.findViewById(R.id.resultTextView);

            final Button buttonNormal = (Button) dialogView.findViewById(R.id.btnNormal);
            final Button buttonETF = (Button) dialogView.findViewById(R.id.btnETF);
            final Button buttonDayTrade = (Button) dialogView.findViewById(R.id.btnDayTrade);

            // Same prefill as the decimal keypad: the current text without "%".
            resultView.setText(targetButton.getText().toString().replace("%", ""));

            buttonClear.setText(AppStrings.clearLabel);
            buttonBack.setText(AppStrings.backLabel);

            buttonClear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    resultView.setText(" ");
                }
            });

            buttonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String value = resultView.getText().toString().trim();
                        // On empty text, Back does nothing.
                        if (value.length() >= 1) {
                            value = value.substring(0, value.length() - 1);//去除最後一個數字或小數點
                            // Removing the last character of "7" leaves empty text, so the space
                            // placeholder is shown instead, as Clear does.
                            value = (value.equals("")) ? " " : value;
                            resultView.setText(value);
                            // The next digit is added to what is left.
                            replaceOnNextInput = false;
                        }
                }
            });

            // Digits go through appendDigit, which appends without the filter used by the decimal
            // keypad.
            buttonZero.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v,resultView);
                }
            });

            buttonOne.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v,resultView);
                }
            });

            buttonTwo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v,resultView);
                }
            });

            buttonThree.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v,resultView);
                }
            });

            buttonFour.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v,resultView);
                }
            });

            buttonFive.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v,resultView);
                }
            });

            buttonSix.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v,resultView);
                }
            });

            buttonSeven.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v,resultView);
                }
            });

            buttonEight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v,resultView);
                }
            });

            buttonNine.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v,resultView);
                }
            });

            if(targetButton==taxButton){
                buttonNormal.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resultView.setText("3");
                    }
                });

                buttonETF.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resultView.setText("1");
                    }
                });

                buttonDayTrade.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resultView.setText("1.5");
                    }
                });
            }


            replaceOnNextInput = true;
//按下OK後要處理的事
            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    String value = resultView.getText().toString().trim();
                    inputValue = (value.equals("")) ? "0": value;

                    // Only tax gets "%" back here. Share counts are stored bare.
                    if(targetButton==taxButton) {
                        targetButton.setText(inputValue + "%");
                    }else{
                        targetButton.setText(inputValue);
                    }

                    recalculate();

                }
            });

            //按下Cancel後要處理的事
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            builder.show();
        } catch (Exception e)
        {
        }

    }

    /**
     * Lists the fee discount choices from PriceUtil.updownDiscounts. Tapping a row writes its unit
     * text into targetButton.
     */
    private void showItemListDialog()
    {
        try {

            // Clearing first keeps repeated openings from stacking duplicate rows.
            items.clear();

            for (int i = 0; i < PriceUtil.updownDiscounts.size(); i++) {
                items.add(PriceUtil.updownDiscounts.get(i));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            final View dialogView = inflater.inflate(R.layout.dialog_listview, null);

            builder.setView(dialogView);

            final ListView listView = (ListView) dialogView.findViewById(R.id.listView1);
            listView.setAdapter(new DiscountListAdapter());

            // Kept so resizeDialog can size it and a row click can dismiss it.
            dialog = builder.show();

            // Runs after show, so the size set there replaces the one the window took on show.
            resizeDialog();

        } catch (Exception e) {
        }
    }


    /**
     * Adapter over the items list. Row order and count follow that list directly.
     */
    private class DiscountListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the row position as its id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try {
                final ViewHolder holder;
                // A new row view is inflated only when there is none to reuse. A reused view gets
                // its holder back from the tag instead of repeating the lookups.
                if (view == null) {
                    // Inflates with the application context and no parent.
                    view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.list_data, null);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.text1);
                    holder.valueView = (TextView) view.findViewById(R.id.value1);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // Logs each position as its row is bound.
                Log.d("ShortSellingFragment", String.valueOf(i));

                final UpdownRule rule = items.get(i);
                holder.nameView.setText(rule.unit);
                holder.valueView.setText(rule.description);

                // The click listener is set again on each bind, so a reused view acts on this
                // row's rule. The unit text goes into targetButton before recalculate runs, so the
                // new discount is the one that gets parsed and saved.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        targetButton.setText(rule.unit);
                        dialog.dismiss();
                        recalculate();
                    }
                });

                return view;
            }catch(Exception ex){
                ex.printStackTrace();
                // On an exception the row is logged and null is returned.
                return null;
            }
        }

        /**
         * Caches a row's two text views so rebinding skips the lookups.
         */
        class ViewHolder {
            TextView nameView, valueView;
        }
    }

    /**
     * INVISIBLE hides the overlay but keeps its place in the layout.
     */
    private void hideHelp()
    {
        helpLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Days use the decimal keypad, and recalculate parses them with Double.valueOf, so fractional
     * days are accepted.
     */
    private void selectDays()
    {
        targetButton = dayButton;
        dialogTitle = "計息天數";
        showDecimalDialog();
    }

    /**
     * Discounts are picked from the rule list rather than typed. Their text is parsed by the
     * switch in recalculate.
     */
    private void selectBuyDiscount()
    {
        targetButton = discountBuyButton;
        dialogTitle = "買入手續費折扣";
        showItemListDialog();
    }

    private void selectSellDiscount()
    {
        targetButton = discountSellButton;
        dialogTitle = "賣出手續費折扣";
        showItemListDialog();
    }


    private void selectFee()
    {
        targetButton = feeButton;
        dialogTitle = "手續費";
        showDecimalDialog();
    }

    private void selectBuyPrice()
    {
        targetButton = priceBuyButton;
        dialogTitle = "買入價格";
        showDecimalDialog();
    }

    private void selectSellPrice()
    {
        targetButton = priceSellButton;
        dialogTitle = "賣出價格";
        showDecimalDialog();
    }

    private void selectRate()
    {
        targetButton = rateButton;
        dialogTitle = "借券費率";
        showDecimalDialog();
    }

    /**
     * Share counts use the integer keypad. recalculate divides them by 1000 into lots and
     * multiplies back.
     */
    private void selectBuyShares()
    {
        targetButton = shareBuyButton;
        dialogTitle = "買入股數(1張=1000股)";
        showNumberDialog();
    }

    private void selectSellShares()
    {
        targetButton = shareSellButton;
        dialogTitle = "賣出股數(1張=1000股)";
        showNumberDialog();
    }

    private void selectShortFeeRate()
    {
        targetButton = shortFeeButton;
        dialogTitle = "融券利率";
        showDecimalDialog();
    }

    private void selectShortPercent()
    {
        targetButton = shortPercentButton;
        dialogTitle = "融券成數";
        showDecimalDialog();
    }

    /**
     * Calling findViewById on a view with its own id returns that view, so button is the key that
     * was tapped.
     */
    public void appendDecimalDigit(View v,TextView resultView)
    {
        try {
            Button button = (Button) v.findViewById(v.getId());
            String value = resultView.getText().toString().trim();
            String digit = button.getText().toString().trim();
            // With the flag set, the display becomes just the digit. Otherwise the digit is
            // appended, so "12" and "3" give "123".
            String newValue =  (replaceOnNextInput) ? digit:value + digit;
            // Passes the old text, the key and the candidate to PriceUtil.filterInput with the two
            // limits 4 and 4, and shows whatever it returns.
            resultView.setText(PriceUtil.filterInput(value,digit,newValue,4,4));
            replaceOnNextInput = false;
        } catch (Exception ex) {
        }
    }


    /**
     * Appends one digit to the integer display. The check for an int value is done only in
     * nonNegativeOnly. Otherwise the text is appended unchecked.
     */
    public void appendDigit(View v, TextView resultView)
    {
        try {
            Button button = (Button) v.findViewById(v.getId());
            String value = resultView.getText().toString().trim();
            String digit = button.getText().toString().trim();
            // The same replace-or-append rule as the decimal keypad, with no filter afterwards.
            value = (!replaceOnNextInput) ? value + digit : digit;

            if (nonNegativeOnly) {
                Integer val = null;
                try {
                    // Text beyond the int range makes Integer.valueOf throw. The display then
                    // stays unchanged, but replaceOnNextInput is still cleared below.
                    val = Integer.valueOf(value);
                    if (val >= 0) {
                        resultView.setText(value);
                    } else {
                        Toast.makeText(getActivity(), AppStrings.invalidNumberMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without nonNegativeOnly, the candidate is shown as is.
                resultView.setText(value);
            }

            // Also cleared when the int check fails or the value is negative, so the next key
            // appends to the unchanged display.
            replaceOnNextInput = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Runs after onCreateView, so getView() returns the inflated layout. The order is: look up
     * views, attach listeners, set up help, load discount rules, load settings, then compute once.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Records this screen's name in the shared AdHelper.statusText.
        AdHelper.statusText = "ShortSellingFragment";

        // Logs one analytics event with the method name each time this runs.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        //紀錄事件
        analytics.logEvent("ShortSellingFragment", bundle);

        sysDataDao = new SysDataDao(getActivity());
        sysLovDao = new SysLovDao(getActivity());

        // The lookups below must finish before any listener or recalculate touches these fields.
        priceBuyButton = (Button) getView().findViewById(R.id.btnPriceBuy);
        priceSellButton = (Button) getView().findViewById(R.id.btnPriceSell);
        shareBuyButton = (Button) getView().findViewById(R.id.btnShareBuy);
        shareSellButton = (Button) getView().findViewById(R.id.btnShareSell);
        discountBuyButton = (Button) getView().findViewById(R.id.btnDiscountBuy);
        discountSellButton = (Button) getView().findViewById(R.id.btnDiscountSell);
        feeButton = (Button) getView().findViewById(R.id.btnFee);
        taxButton = (Button) getView().findViewById(R.id.btnTax);
        shortPercentButton = (Button) getView().findViewById(R.id.btnShortPercent);
        shortFeeButton = (Button) getView().findViewById(R.id.btnShortFee);
        dayButton = (Button) getView().findViewById(R.id.btnDay);
        rateButton = (Button) getView().findViewById(R.id.btnRate);
        buyFeeView = (TextView) getView().findViewById(R.id.textViewBuyFee);
        shortInterestView = (TextView) getView().findViewById(R.id.textViewShortInterest);
        buyAmountView = (TextView) getView().findViewById(R.id.textViewBuyAmount);
        sellFeeView = (TextView) getView().findViewById(R.id.textViewSellFee);
        sellTaxView = (TextView) getView().findViewById(R.id.textViewSellTax);
        sellAmountView = (TextView) getView().findViewById(R.id.textViewSellAmount);
        profitView = (TextView) getView().findViewById(R.id.textViewProfit);
        rateOfReturnView = (TextView) getView().findViewById(R.id.textViewRateOfReturn);
        priceOfRateView = (TextView) getView().findViewById(R.id.textViewPriceOfRate);

        helpLayout = (LinearLayout) getView().findViewById(R.id.LinearLayoutHelp);
        helpScroll = (ScrollView) getView().findViewById(R.id.ScrollViewHelp);
        helpImage = (ImageView) getView().findViewById(R.id.ImageViewHelp);
        closeButton = (Button) getView().findViewById(R.id.btnClose);

        // Each input button only records its target and title and opens a dialog. The values
        // change only when that dialog is confirmed.
        priceBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBuyPrice();
            }
        });

        shareBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBuyShares();
            }
        });

        priceSellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSellPrice();
            }
        });

        shareSellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSellShares();
            }
        });

        discountBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBuyDiscount();
            }
        });

        discountSellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSellDiscount();
            }
        });

        feeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFee();
            }
        });

        taxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTax();
            }
        });

        shortPercentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectShortPercent();
            }
        });

        shortFeeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectShortFeeRate();
            }
        });

        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDays();
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRate();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelp();
            }
        });

        // The image is looked up by resource name at run time. getIdentifier returns 0 when the
        // name is absent.
        helpLayout.setVisibility(View.INVISIBLE);
        helpImage.setImageResource(getResources().getIdentifier("activity_buy_sell" , "drawable", getActivity().getPackageName()));

        // The hook is empty here.
        setupExtra();
        // The result is discarded. The only visible effect is the toast shown when no network is
        // found.
        refreshNetworkState();

        // Fills PriceUtil.updownDiscounts, which showItemListDialog copies each time it opens.
        PriceUtil.loadUpdownDiscounts(sysLovDao);

        // loadSettings() fills every input button before the first recalculate(). Without it, the
        // first parse would fail and the results would stay empty.
        loadSettings();
        recalculate();
    }

    /**
     * The cast only happens after the instanceof check. Any other host makes attach fail with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if ((context instanceof OnFragmentInteractionListener))
        {
            this.listener = ((OnFragmentInteractionListener) context);
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    public boolean checkNetwork()
    {
        // On failure it shows a toast and returns false.
        if (!AdHelper.isNetworkAvailable((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)))
        {
            Toast.makeText(getActivity(), AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Reads minFee first, then gives each input button its saved value under its key, with the
     * default shown. An exception stops the rest with no message, leaving later buttons as they
     * were.
     */
    public void loadSettings()
    {
        try {
            // minFee is static, so the last value loaded applies to every instance of this
            // fragment.
            minFee = AdHelper.parseDouble(PriceUtil.getSettingValue(sysDataDao, PriceUtil.minimalFeeKey, PriceUtil.defaultMinimalFee));

            // The defaults are a buy price of 100, a sell price of 110 and 1000 shares each side.
            // recalculate turns these into gross amounts of 100000 and 110000.
            PriceUtil.setSettingText(sysDataDao,priceBuyButton,"SHORTSELLING_PRICE_BUY","100");
            PriceUtil.setSettingText(sysDataDao,priceSellButton,"SHORTSELLING_PRICE_SELL","110");
            PriceUtil.setSettingText(sysDataDao,shareBuyButton,"SHORTSELLING_SHARE_BUY","1000");
            PriceUtil.setSettingText(sysDataDao,shareSellButton,"SHORTSELLING_SHARE_SELL","1000");
            PriceUtil.setSettingText(sysDataDao,discountBuyButton,"SHORTSELLING_DISCOUNT_BUY","無折扣");
            PriceUtil.setSettingText(sysDataDao,discountSellButton,"SHORTSELLING_DISCOUNT_SELL","無折扣");
            PriceUtil.setSettingText(sysDataDao,feeButton,"SHORTSELLING_FEE","1.425%");
            PriceUtil.setSettingText(sysDataDao,taxButton,"SHORTSELLING_TAX","3%");
            PriceUtil.setSettingText(sysDataDao,shortPercentButton,"SHORTSELLING_MARGINPERCENT","90%");
            PriceUtil.setSettingText(sysDataDao,shortFeeButton,"SHORTSELLING_MARGINFEE","5%");
            PriceUtil.setSettingText(sysDataDao,dayButton,"SHORTSELLING_DAY","1");
            PriceUtil.setSettingText(sysDataDao,rateButton,"SHORTSELLING_RATE","0.08%");

        } catch(Exception ex) {

        }
    }

    /**
     * Checks the network and ignores the result.
     */
    public void refreshNetworkState()
    {
        checkNetwork();
    }

    /**
     * Always returns true, after asking NavigationHelper to replace this fragment with
     * MainFragment.
     */
    @Override
    public boolean isValid()
    {
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both lookups are guarded by the null check. Their results are not kept.
        if (getArguments() != null)
        {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * Called once from onActivityCreated, before the network check and the loading of settings.
     */
    public void setupExtra()
    {

    }

    /**
     * Adds the menu items that onOptionsItemSelected handles.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.fragment, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * attachToRoot is false because the fragment manager adds the view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_short_selling, container, false);
    }

    public interface OnFragmentInteractionListener
    {
    }

    /**
     * Parses every input, saves them, turns discounts into multipliers, computes amounts, fees,
     * tax, interest, lending cost, profit and return, then updates the views and the profit
     * colors. Any exception, such as a button whose text does not parse, ends the method silently,
     * and nothing after the failing step runs.
     */
    public void recalculate() {
        try {
            // Double.valueOf throws NumberFormatException on text it cannot read. The catch at the
            // end then skips the saving and the display updates.
            double priceBuy = Double.valueOf(priceBuyButton.getText().toString());
            double priceSell = Double.valueOf(priceSellButton.getText().toString());

            double numShareBuy = Double.valueOf(shareBuyButton.getText().toString());
            // Converts shares to lots. For example, 1000 becomes 1.0, and the gross amount below
            // multiplies by 1000 again.
            numShareBuy = numShareBuy / 1000.0d;

            double numShareSell = Double.valueOf(shareSellButton.getText().toString());
            numShareSell = numShareSell / 1000.0d;

            // The percent sign is stripped before parsing. For example, "1.425%" becomes 1.425.
            double valueFee = Double.valueOf(feeButton.getText().toString().replace("%", ""));
            double valueTax = Double.valueOf(taxButton.getText().toString().replace("%", ""));
            double valueShortPercent = Double.valueOf(shortPercentButton.getText().toString().replace("%", ""));
            double valueShortFee = Double.valueOf(shortFeeButton.getText().toString().replace("%", ""));
            double valueDay = Double.valueOf(dayButton.getText().toString());

            // Every numeric input above is parsed before the save below, so text that fails these
            // parses is never written to the store.
            double valueRate = Double.valueOf(rateButton.getText().toString().replace("%", ""));

            /////////////////////////////////////////////////
            // Save to settings
            /////////////////////////////////////////////////

            PriceUtil.updateSetting(sysDataDao, "SHORTSELLING_PRICE_BUY", priceBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "SHORTSELLING_PRICE_SELL", priceSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "SHORTSELLING_SHARE_BUY", shareBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "SHORTSELLING_SHARE_SELL", shareSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "SHORTSELLING_DISCOUNT_BUY", discountBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "SHORTSELLING_DISCOUNT_SELL", discountSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "SHORTSELLING_FEE", feeButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "SHORTSELLING_TAX", taxButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "SHORTSELLING_MARGINPERCENT", shortPercentButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "SHORTSELLING_MARGINFEE", shortFeeButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "SHORTSELLING_DAY", dayButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "SHORTSELLING_RATE", rateButton.getText().toString());

            // Discount multiplier: fee-free, no discount, or a percentage of the fee
            String discountBuy = discountBuyButton.getText().toString();
            double valueDiscountBuy = 0;

            // Turns the discount text into a multiplier: 0 for the first case, 1 for the second,
            // and otherwise a whole percentage. For example, "60%" gives 0.6. Text that
            // Integer.valueOf cannot read, such as "6.5%", throws after the settings are already
            // saved.
            switch(discountBuy){
                case "免手續費":
                    valueDiscountBuy = 0 / 100.0d;
                    break;
                case "無折扣":
                    valueDiscountBuy =  100 / 100.0d;
                    break;
                default:
                    valueDiscountBuy =  Integer.valueOf(discountBuyButton.getText().toString().replace("%","")) / 100.0d;
            }

            String discountSell = discountSellButton.getText().toString();
            double valueDiscountSell = 0;

            switch(discountSell){
                case "免手續費":
                    valueDiscountSell = 0 / 100.0d;
                    break;
                case "無折扣":
                    valueDiscountSell =  100 / 100.0d;
                    break;
                default:
                    valueDiscountSell = Integer.valueOf(discountSellButton.getText().toString().replace("%","")) / 100.0d;
            }

            // With price 100 and 1.0 lot, this is 100 × 1.0 × 1000 = 100000.
            double grossBuyAmount = priceBuy * numShareBuy * 1000.0d;
            double grossSellAmount = priceSell * numShareSell * 1000.0d;
            // With 90%, the margin is 100000 × 0.9 = 90000.
            double marginBuy =  grossBuyAmount * (valueShortPercent / 100.0d);
            // Interest per 365-day year, left unrounded. For example, 100000 × 1 day × 5 / 100 /
            // 365 ≈ 13.70.
            double interest = (grossBuyAmount) * valueDay * valueShortFee / 100.0d / 365.0d;
            // The same percentage applied to the sell side. For example, 0.9 × 110000 = 99000.
            double marginSell =  valueShortPercent / 100.0d * grossSellAmount;

            // Fees never go below the minimum fee, unless they are free
            double buyFee = AdHelper.roundValue(grossBuyAmount * valueFee / 1000.0d * valueDiscountBuy, 0);
            // For example, 100000 × 1.425 / 1000 × 1.0 = 142.5 before rounding to 0 places. The
            // floor applies only when the multiplier is above 0, so a free discount keeps the fee
            // at 0.
            if (buyFee < minFee && valueDiscountBuy > 0) {
                buyFee = minFee;
            }
            
            // With the defaults this is 110000 × 1.425 / 1000 = 156.75 before rounding.
            double sellFee = AdHelper.roundValue(grossSellAmount * valueFee / 1000.0d * valueDiscountSell, 0);
            if (sellFee < minFee && valueDiscountSell > 0) {
                sellFee = minFee;
            }

            // Computed from grossBuyAmount. For example, 100000 × 3/1000 = 300.
            double sellTax = AdHelper.roundValue(grossBuyAmount * valueTax / 1000.0d, 0);
            // The cash put in: buy-side margin plus buy fee, rounded. For example, 90000 + the
            // rounded 142.5.
            double totalBuyAmount = AdHelper.roundValue(marginBuy + buyFee, 0);
            // Sell-side margin minus sell fee and tax, rounded to 0 places.
            double totalSellAmount = AdHelper.roundValue(marginSell - sellFee - sellTax, 0);
            // For example, 0.08 × 100000 / 100 = 80.
            double priceOfRate = AdHelper.roundValue(valueRate * grossBuyAmount/100, 0);
            // The buy gross minus the sell gross, less every cost. With the defaults, 100000 −
            // 110000 = −10000 before costs, so the result is a loss.
            double profit = grossBuyAmount - grossSellAmount - buyFee - sellFee - sellTax - interest - priceOfRate;
            // Uses the rounded total from above. If that total is 0, double division gives
            // ±Infinity for a nonzero profit, or NaN for zero.
            double rateOfReturn = (profit / totalBuyAmount) * 100.0d;

            // Values go through the shared PriceUtil formats: whole numbers for amounts, and two
            // decimals plus "%" for the return.
            buyFeeView.setText(PriceUtil.integerFormat.format(buyFee));
            shortInterestView.setText(PriceUtil.integerFormat.format(interest));
            buyAmountView.setText(PriceUtil.integerFormat.format(totalBuyAmount));
            sellFeeView.setText(PriceUtil.integerFormat.format(sellFee));
            sellTaxView.setText(PriceUtil.integerFormat.format(sellTax));
            sellAmountView.setText(PriceUtil.integerFormat.format(totalSellAmount));
            profitView.setText(PriceUtil.integerFormat.format(profit));
            rateOfReturnView.setText(PriceUtil.twoDecimalFormat.format(rateOfReturn) + "%");
            priceOfRateView.setText(PriceUtil.integerFormat.format(priceOfRate));
            shortInterestView.setText(PriceUtil.integerFormat.format(interest));

            // Gains are red, zero black and losses green. NaN fails every comparison, so it shows
            // green.
            if(rateOfReturn>0){
                profitView.setTextColor(Color.RED);
                rateOfReturnView.setTextColor(Color.RED);
            }else if(rateOfReturn==0){
                profitView.setTextColor(Color.BLACK);
                rateOfReturnView.setTextColor(Color.BLACK);
            }else{
                profitView.setTextColor(Color.parseColor("#088A08"));
                rateOfReturnView.setTextColor(Color.parseColor("#088A08"));
            }


        } catch(Exception ex){

        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The help item opens the help overlay, and the home item goes back to MainFragment.
        switch (item.getItemId())
        {
            // Listing default first does not change matching. It runs only when neither id below
            // matches, and passes the item to the superclass.
            default:
                return super.onOptionsItemSelected(item);
            case R.id.home:
                openMainFragment();
                return true;
            case R.id.help:
                showHelp();
                return true;
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Cancelling stops the timer's thread. A cancelled Timer cannot schedule again, and each new
     * fragment instance makes its own.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        timer.cancel();
    }
}
