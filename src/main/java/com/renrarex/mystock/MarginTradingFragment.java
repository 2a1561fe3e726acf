/*
 * Builds a cost and profit calculator for a stock purchase that is partly paid with borrowed
 * money. Each input is a button showing its current value. Tapping one sets targetButton and
 * dialogTitle and opens one of three pickers: a decimal keypad, a whole-number pad or a list of
 * discount rules. Confirming a picker writes the value back to that button and calls recalculate.
 * recalculate parses every button, saves all of them as settings, works out fees, tax, interest,
 * proceeds, profit and rate of return, and fills the output views. On startup onActivityCreated
 * looks up the views, loads the discount rules, restores the saved values and then recalculates,
 * in that order, because recalculate reads the button texts and minFee.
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
import app.ads.PriceUtil;
import app.ads.NavigationHelper;
import app.ads.SysDataDao;
import app.ads.SysLovDao;
import app.ads.UpdownRule;
import app.ads.Validatable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Implements Validatable only through isValid, which navigates away and never rejects. The host
 * activity must implement the empty FragmentListener interface, which onAttach checks.
 */
public class MarginTradingFragment extends androidx.fragment.app.Fragment implements Validatable {

    /**
     * Holds the discount list dialog that showItemListDialog opens. resizeDialog sizes it, and a
     * row tap in DiscountListAdapter dismisses it. The keypad and number pad dialogs are not kept
     * here.
     */
    AlertDialog dialog = null;

    /**
     * A fresh copy of PriceUtil.updownDiscounts, taken each time the discount list opens.
     * DiscountListAdapter reads its rows, count and items from this list.
     */
    private List<UpdownRule> items = new ArrayList<UpdownRule>();

    /**
     * These are shared by every instance. The select methods set dialogTitle and targetButton
     * just before opening a dialog. The dialog handlers then write to whichever button is selected
     * when OK or a row is pressed.
     */
    static String dialogTitle = "";
    /**
     * The last value confirmed with OK, trimmed, with a blank entry turned into "0". Only the two
     * OK handlers write it, and each sets the button text from it straight away.
     */
    static String inputValue = "";
    /**
     * When true, the next key press replaces the dialog's text instead of appending to it. Both
     * pads set it just before showing, so the first key discards the prefilled value: a button
     * showing "100" followed by key 5 gives "5", not "1005". Any key press clears it, and so does
     * a back press that removes a character.
     */
    static boolean replaceOnNextInput;
    /**
     * Turns on the integer range check in inputNumber. inputDigit does not read it.
     */
    static boolean nonNegativeOnly;

    /**
     * Set in onAttach from the host context. FragmentListener declares no methods, so the cast
     * only enforces the host's type.
     */
    private FragmentListener listener;
    private LinearLayout helpLayout;
    private ScrollView helpScroll;
    private ImageView helpImage;
    private Button closeButton;
    private Button priceBuyButton, priceSellButton;
    private Button shareBuyButton, shareSellButton;
    private Button discountBuyButton, discountSellButton;
    private Button feeButton, taxButton;
    private Button marginPercentButton;
    private Button marginFeeButton;
    private Button marginDayButton;
    private TextView buyFeeView;
    private TextView marginInterestView;
    private TextView buyAmountView;
    private TextView sellFeeView;
    private TextView sellTaxView;
    private TextView sellAmountView;
    private TextView profitView;
    private TextView rateOfReturnView;
    private SysDataDao sysDataDao;
    private SysLovDao sysLovDao;
    private FirebaseAnalytics analytics;

    /**
     * The lowest commission, loaded by loadSettings and applied to both the buy fee and the sell
     * fee in recalculate. Because it is static, every instance sees the value loaded last.
     */
    static double minFee = 0;
    /**
     * The input button the open picker will write to. The select methods set it. The pads compare
     * it by identity with taxButton, feeButton and the margin buttons to choose a layout and to
     * decide whether to add "%". Unlike dialogTitle, it belongs to each instance.
     */
    Button targetButton;

    /**
     * Created with the fragment and cancelled in onDestroy.
     */
    Timer timer;

    public MarginTradingFragment() {
        timer = new Timer();
    }


    /**
     * Sizes the list dialog to the screen width less 300 pixels and to half the screen height, so
     * 1080 x 1920 gives 780 x 960. It has to run after the dialog is shown, because it resizes
     * that dialog's window. Any failure is ignored and the dialog keeps its default size.
     */
    private void resizeDialog() {
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = displaymetrics.widthPixels;
            int height = displaymetrics.heightPixels;
            dialog.getWindow().setLayout(width - 300, height / 2);
        } catch (Exception ex) {
        }
    }

    /**
     * Scrolls to the top before showing, so reopened help starts at the beginning rather than
     * where it was last left.
     */
    private void showHelp() {
        helpScroll.scrollTo(0, 0);
        helpLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Used by the home menu item. isValid performs the same navigation itself.
     */
    private void goToMain() {
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
    }

    /**
     * Opens the decimal keypad used for prices, the fee, the tax and the margin rate and
     * percentage. Every key goes to inputDigit, which passes the candidate text through
     * PriceUtil.filterInput. OK copies the entry to targetButton and runs recalculate, while
     * Cancel leaves the button as it was. Any exception while building the dialog is swallowed and
     * no dialog appears.
     */
    private void showKeypadDialog() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            dialogBuilder.setTitle(dialogTitle);
            View dialogView;
            // The tax button gets a layout of its own that adds three preset keys. Every other
            // target gets the plain decimal layout.
            if (targetButton == taxButton) {
                dialogView = inflater.inflate(R.layout.dialog_tax, null);
            } else {
                dialogView = inflater.inflate(R.layout.dialog_decimal, null);
            }
            dialogBuilder.setView(dialogView);
            final Button btnClear = (Button) dialogView.findViewById(R.id.btnClear);
            final Button btnDot = (Button) dialogView.findViewById(R.id.btnDot);
            final Button btnNo0 = (Button) dialogView.findViewById(R.id.btnNo0);
            final Button btnNo1 = (Button) dialogView.findViewById(R.id.btnNo1);
            final Button btnNo2 = (Button) dialogView.findViewById(R.id.btnNo2);
            final Button btnNo3 = (Button) dialogView.findViewById(R.id.btnNo3);
            final Button btnNo4 = (Button) dialogView.findViewById(R.id.btnNo4);
            final Button btnNo5 = (Button) dialogView.findViewById(R.id.btnNo5);
            final Button btnNo6 = (Button) dialogView.findViewById(R.id.btnNo6);
            final Button btnNo7 = (Button) dialogView.findViewById(R.id.btnNo7);
            final Button btnNo8 = (Button) dialogView.findViewById(R.id.btnNo8);
            final Button btnNo9 = (Button) dialogView.findViewById(R.id.btnNo9);
            final TextView resultView = (TextView) dialogView.findViewById(R.id.resultTextView);
            final Button btnNormal = (Button) dialogView.findViewById(R.id.btnNormal);
            final Button btnETF = (Button) dialogView.findViewById(R.id.btnETF);
            final Button btnDayTrade = (Button) dialogView.findViewById(R.id.btnDayTrade);

            // Prefills the entry with the button's current text minus any "%", so "1.425%" shows
            // as "1.425". OK adds the "%" back for the percentage buttons.
            resultView.setText(targetButton.getText().toString().replace("%", ""));
            btnClear.setText(AppStrings.clearLabel);
            btnClear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Writes a single space rather than an empty string. Every reader trims the
                    // text, so it counts as blank, and OK stores it as "0".
                    resultView.setText(" ");
                }
            });

            btnNo0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputDigit(view, resultView);
                }
            });
            // The dot key goes through the same path as the digits. inputDigit appends the key's
            // label, so whether a second dot is accepted depends on PriceUtil.filterInput.
            btnDot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputDigit(view, resultView);
                }
            });
            btnNo1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputDigit(view, resultView);
                }
            });
            btnNo2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputDigit(view, resultView);
                }
            });

            btnNo3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputDigit(view, resultView);
                }
            });
            btnNo4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputDigit(view, resultView);
                }
            });
            btnNo5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputDigit(view, resultView);
                }
            });
            btnNo6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputDigit(view, resultView);
                }
            });

            btnNo7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputDigit(view, resultView);
                }
            });
            btnNo8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputDigit(view, resultView);
                }
            });
            btnNo9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputDigit(view, resultView);
                }
            });
            // The presets are wired only for the tax layout. They overwrite the entry outright and
            // leave replaceOnNextInput unchanged, so a digit pressed right after a preset replaces
            // it if no key came before, and otherwise is appended.
            if (targetButton == taxButton) {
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

            // Set after the keys are wired and before the dialog shows, so the first key press
            // replaces the prefilled value.
            replaceOnNextInput = true;
            dialogBuilder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    String newValue = resultView.getText().toString().trim();
                    // An entry cleared to blank is saved as "0" rather than an empty string, so
                    // recalculate can still parse it.
                    inputValue = (newValue.equals("") == true) ? "0" : newValue;
                    // These four buttons hold percentages, so "%" is appended, and recalculate
                    // strips it again before parsing. Prices go back without a suffix.
                    if (targetButton == feeButton || targetButton == taxButton || targetButton == marginPercentButton || targetButton == marginFeeButton) {
                        targetButton.setText(inputValue + "%");
                    } else {
                        targetButton.setText(inputValue);
                    }
                    // recalculate also saves every input as a setting, so the confirmed value is
                    // kept for the next visit.
                    recalculate();
                }
            });
            dialogBuilder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            dialogBuilder.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Opens the whole-number pad used for share counts and margin days. Unlike the keypad, it has
     * a back key, and its keys go to inputNumber, which filters nothing unless nonNegativeOnly is
     * set. Any exception while building the dialog is swallowed and no dialog appears.
     */
    private void showNumberDialog() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            dialogBuilder.setTitle(dialogTitle);
            View dialogView;
            if (targetButton == taxButton) {
                dialogView = inflater.inflate(R.layout.dialog_tax, null);
            } else {
                dialogView = inflater.inflate(R.layout.dialog_number, null);
            }
            dialogBuilder.setView(dialogView);
            final Button btnClear = (Button) dialogView.findViewById(R.id.btnClear);
            final Button btnBack = (Button) dialogView.findViewById(R.id.btnBack);
            final Button btnNo0 = (Button) dialogView.findViewById(R.id.btnNo0);
            final Button btnNo1 = (Button) dialogView.findViewById(R.id.btnNo1);
            final Button btnNo2 = (Button) dialogView.findViewById(R.id.btnNo2);
            final Button btnNo3 = (Button) dialogView.findViewById(R.id.btnNo3);
            final Button btnNo4 = (Button) dialogView.findViewById(R.id.btnNo4);
            final Button btnNo5 = (Button) dialogView.findViewById(R.id.btnNo5);
            final Button btnNo6 = (Button) dialogView.findViewById(R.id.btnNo6);
            final Button btnNo7 = (Button) dialogView.findViewById(R.id.btnNo7);
            final Button btnNo8 = (Button) dialogView.findViewById(R.id.btnNo8);
            final Button btnNo9 = (Button) dialogView.findViewById(R.id.btnNo9);
            final TextView resultView = (TextView) dialogView.findViewById(R.id.resultTextView);
            final Button btnNormal = (Button) dialogView.findViewById(R.id.btnNormal);
            final Button btnETF = (Button) dialogView.findViewById(R.id.btnETF);
            final Button btnDayTrade = (Button) dialogView.findViewById(R.id.btnDayTrade);

            // Same prefill as the keypad: the button text with any "%" removed.
            resultView.setText(targetButton.getText().toString().replace("%", ""));
            btnClear.setText(AppStrings.clearLabel);
            btnBack.setText(AppStrings.backLabel);
            btnClear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    resultView.setText(" ");
                }
            });
            // Removes the last character, so "1000" becomes "100". If that empties the entry, a
            // space is written instead, so "5" becomes " ". A blank entry is left alone, and
            // replaceOnNextInput is then not cleared.
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String newValue = resultView.getText().toString().trim();
                    if (newValue.length() >= 1) {
                        newValue = newValue.substring(0, newValue.length() - 1);
                        if (newValue.equals("")) {
                            newValue = " ";
                        }
                        resultView.setText(newValue);
                        // The next digit is added to what is left.
                        replaceOnNextInput = false;
                    }
                }
            });

            btnNo0.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputNumber(view, resultView);
                }
            });

            btnNo1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputNumber(view, resultView);
                }
            });
            btnNo2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputNumber(view, resultView);
                }
            });

            btnNo3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputNumber(view, resultView);
                }
            });
            btnNo4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputNumber(view, resultView);
                }
            });
            btnNo5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputNumber(view, resultView);
                }
            });
            btnNo6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputNumber(view, resultView);
                }
            });

            btnNo7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputNumber(view, resultView);
                }
            });
            btnNo8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputNumber(view, resultView);
                }
            });
            btnNo9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    inputNumber(view, resultView);
                }
            });
            // Same three presets as on the keypad, wired only when the tax layout was chosen
            // above.
            if (targetButton == taxButton) {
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

            // As on the keypad, the first key press after opening replaces the prefilled value.
            replaceOnNextInput = true;
            dialogBuilder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    String newValue = resultView.getText().toString().trim();
                    inputValue = (newValue.equals("") == true) ? "0" : newValue;
                    // On this pad only the tax button gets "%". Share counts and day counts go
                    // back as plain numbers.
                    if (targetButton == taxButton) {
                        targetButton.setText(inputValue + "%");
                    } else {
                        targetButton.setText(inputValue);
                    }
                    recalculate();

                }
            });
            dialogBuilder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            dialogBuilder.show();

        } catch (Exception ex) {

        }
    }

    /**
     * Opens the list of discount rules, which has no OK button. A row tap, handled in
     * DiscountListAdapter, writes that rule's unit into targetButton, dismisses the dialog and
     * recalculates. Failures are swallowed, and the list then does not open.
     */
    private void showItemListDialog() {
        try {
            // The list is rebuilt from PriceUtil.updownDiscounts every time the picker opens, so it
            // matches whatever was last loaded there.
            items.clear();
            for (int i = 0; i < PriceUtil.updownDiscounts.size(); i++) {
                items.add(PriceUtil.updownDiscounts.get(i));
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            dialogBuilder.setTitle(dialogTitle);
            View dialogView = inflater.inflate(R.layout.dialog_listview, null);
            dialogBuilder.setView(dialogView);

            ListView listView = (ListView) dialogView.findViewById(R.id.listView1);
            listView.setAdapter(new DiscountListAdapter());

            // show returns the dialog, which is stored before resizeDialog reads it. A row tap
            // later relies on the same field to dismiss it.
            dialog = dialogBuilder.show();
            resizeDialog();
        } catch (Exception ex) {

        }
    }

    /**
     * Sets the overlay to INVISIBLE, so it keeps its place in the layout.
     */
    private void hideHelp() {
        helpLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Each select method pairs a target button with a title and a picker. Discounts use the list,
     * share counts and days use the number pad, and everything else uses the decimal keypad.
     * targetButton has to be set before the picker opens, because the layout choice, the prefill
     * and the OK handler all read it.
     */
    private void selectDiscountBuy() {
        targetButton = discountBuyButton;
        dialogTitle = "買入手續費折扣";
        showItemListDialog();
    }

    private void selectDiscountSell() {
        targetButton = discountSellButton;
        dialogTitle = "賣出手續費折扣";
        showItemListDialog();
    }

    private void selectFee() {
        targetButton = feeButton;
        dialogTitle = "手續費";
        showKeypadDialog();
    }

    /**
     * Days use the whole-number pad, so no decimal point can be entered.
     */
    private void selectMarginDay() {
        targetButton = marginDayButton;
        dialogTitle = "融資天數";
        showNumberDialog();
    }

    private void selectMarginFee() {
        targetButton = marginFeeButton;
        dialogTitle = "融資利率";
        showKeypadDialog();
    }

    private void selectMarginPercent() {
        targetButton = marginPercentButton;
        dialogTitle = "融資成數";
        showKeypadDialog();
    }

    private void selectPriceBuy() {
        targetButton = priceBuyButton;
        dialogTitle = "買入價格";
        showKeypadDialog();
    }

    private void selectPriceSell() {
        targetButton = priceSellButton;
        dialogTitle = "賣出價格";
        showKeypadDialog();
    }

    /**
     * The count is in single shares. recalculate divides it by 1000 and later multiplies by 1000
     * again, so the amount is price times shares.
     */
    private void selectShareBuy() {
        targetButton = shareBuyButton;
        dialogTitle = "買入股數(1張=1000股)";
        showNumberDialog();
    }

    private void selectShareSell() {
        targetButton = shareSellButton;
        dialogTitle = "賣出股數(1張=1000股)";
        showNumberDialog();
    }

    /**
     * With targetButton set to taxButton, showKeypadDialog picks the tax layout with its presets
     * 3, 1 and 1.5.
     */
    private void selectTax() {
        targetButton = taxButton;
        dialogTitle = "交易稅";
        showKeypadDialog();
    }

    /**
     * Appends the pressed key's label to the entry, or replaces the entry on the first press after
     * the dialog opens. view.findViewById(view.getId()) finds the pressed view itself. Errors are
     * swallowed, and the entry then keeps its old text.
     */
    public void inputNumber(View view, TextView resultView) {
        try {
            Button btn = ((Button) view.findViewById(view.getId()));
            String oldValue = resultView.getText().toString().trim();
            String newValue = btn.getText().toString().trim();
            // With the entry at "10" and key 5, this gives "105", or just "5" when
            // replaceOnNextInput is set.
            newValue = (replaceOnNextInput == true) ? newValue : oldValue + newValue;
            // When this flag is set, the entry must parse as an int of zero or more. A negative
            // value shows a toast, and a parse failure only prints the stack trace; in both cases
            // the field keeps its old text. replaceOnNextInput is still cleared afterwards.
            if (nonNegativeOnly) {
                int newValueInt = -1;
                try {
                    newValueInt = Integer.valueOf(newValue);
                    if (newValueInt >= 0) {
                        resultView.setText(newValue);
                    } else {
                        Toast.makeText(getActivity(), AppStrings.invalidNumberMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                resultView.setText(newValue);
            }

            // Cleared even when the range check rejected the key, so the next key appends to
            // whatever is shown.
            replaceOnNextInput = false;
        } catch (Exception ex) {

        }
    }

    /**
     * The keypad's version of inputNumber, used for the digits and the dot alike. Errors are
     * swallowed and the entry is left unchanged.
     */
    public void inputDigit(View view, TextView resultView) {
        try {
            Button btn = ((Button) view.findViewById(view.getId()));
            String oldValue = resultView.getText().toString().trim();
            String btnValue = btn.getText().toString().trim();
            String newValue = (replaceOnNextInput == true) ? btnValue : oldValue + btnValue;
            // The combined text is not written directly. PriceUtil.filterInput receives the old
            // text, the key and the candidate, and its result is what appears.
            resultView.setText(PriceUtil.filterInput(oldValue, btnValue, newValue, 4, 4));
            // Cleared after every key, so only the first press after opening replaces the
            // prefilled text.
            replaceOnNextInput = false;
        } catch (Exception ex) {

        }
    }

    /**
     * Lists the discount rules held in items, showing each rule's unit and description.
     */
    private class DiscountListAdapter extends BaseAdapter {

        /**
         * Reuses a recycled row and its holder when one is passed in, and inflates list_data only
         * for new rows. The click listener is set again on each bind, so it always captures the
         * rule at the current position. If anything fails, the stack trace is printed and null is
         * returned.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            try {
                View view = convertView;
                ItemViewHolder holder = null;
                if (view == null) {
                    view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.list_data, null);
                    holder = new ItemViewHolder();
                    holder.titleView = (TextView) view.findViewById(R.id.text1);
                    holder.valueView = (TextView) view.findViewById(R.id.value1);
                    view.setTag(holder);
                } else {
                    holder = (ItemViewHolder) view.getTag();
                }
                Log.d(MarginTradingFragment.class.getSimpleName(), String.valueOf(position));
                final UpdownRule rule = items.get(position);
                holder.titleView.setText(rule.unit);
                holder.valueView.setText(rule.description);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // targetButton is still the discount button chosen by selectDiscountBuy or
                        // selectDiscountSell, so the rule's unit goes into that button.
                        // recalculate then reads this text as the discount.
                        targetButton.setText(rule.unit);
                        dialog.dismiss();
                        recalculate();
                    }
                });
                return view;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }


        /**
         * Counts the items copied when the list opened. Changes to PriceUtil.updownDiscounts made
         * afterwards are not seen.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * A row's position doubles as its ID.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the two text views of a row, so a recycled row needs no new lookups.
         */
        class ItemViewHolder {
            TextView titleView;
            TextView valueView;
        }
    }

    /**
     * Asks AdHelper.isNetworkAvailable for the current connection state, shows a toast when there
     * is none, and returns the result.
     */
    public boolean checkNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = AdHelper.isNetworkAvailable(connManager);
        if (connected == false) {
            Toast.makeText(getActivity(), AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }


    /**
     * Restores each input button from its stored setting, or from the default shown when nothing
     * is stored. The keys are the same ones recalculate writes, so values survive between visits.
     * It has to run after the buttons are looked up and before recalculate. The first exception
     * stops the rest, and any later buttons keep their layout text.
     */
    public void loadSettings() {
        try {

            // minFee must be loaded before recalculate runs, since every commission is
            // raised to at least this value.
            minFee = AdHelper.parseDouble(PriceUtil.getSettingValue(sysDataDao, PriceUtil.minimalFeeKey, PriceUtil.defaultMinimalFee));


            // The defaults are buy 100, sell 110, 1000 shares each way, no discount, fee 1.425%,
            // tax 3%, 60% financed, 5% interest and 1 day. They produce the worked numbers in
            // recalculate.
            PriceUtil.setSettingText(sysDataDao, priceBuyButton, "MARGINTRADING_PRICE_BUY", "100");
            PriceUtil.setSettingText(sysDataDao, priceSellButton, "MARGINTRADING_PRICE_SELL", "110");
            PriceUtil.setSettingText(sysDataDao, shareBuyButton, "MARGINTRADING_SHARE_BUY", "1000");
            PriceUtil.setSettingText(sysDataDao, shareSellButton, "MARGINTRADING_SHARE_SELL", "1000");
            PriceUtil.setSettingText(sysDataDao, discountBuyButton, "MARGINTRADING_DISCOUNT_BUY", "無折扣");
            PriceUtil.setSettingText(sysDataDao, discountSellButton, "MARGINTRADING_DISCOUNT_SELL", "無折扣");
            PriceUtil.setSettingText(sysDataDao, feeButton, "MARGINTRADING_FEE", "1.425%");
            PriceUtil.setSettingText(sysDataDao, taxButton, "MARGINTRADING_TAX", "3%");
            PriceUtil.setSettingText(sysDataDao, marginPercentButton, "MARGINTRADING_MARGINPERCENT", "60%");
            PriceUtil.setSettingText(sysDataDao, marginFeeButton, "MARGINTRADING_MARGINFEE", "5%");
            PriceUtil.setSettingText(sysDataDao, marginDayButton, "MARGINTRADING_MARGINDAY", "1");

        } catch (Exception e) {
        }
    }

    /**
     * Calls checkNetwork and discards its result, so the only effect is the offline toast.
     */
    public void recheckNetwork() {
        checkNetwork();
    }

    /**
     * Fails fast with a RuntimeException when the host context does not implement
     * FragmentListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof FragmentListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        listener = (FragmentListener) context;
    }

    /**
     * An empty hook, called in onActivityCreated before the network check and the settings load.
     */
    public void setupExtras() {
    }


    /**
     * Parses every input, saves all of them, and then fills the outputs. Prices are per share. Fee
     * and tax are read per thousand, so 1.425 means 0.1425% and 3 means 0.3%. The margin share and
     * the interest rate are plain percentages. Any input that fails to parse ends the method
     * before anything is saved, and the outputs keep their previous values.
     */
    public void recalculate() {
        try {
            double priceBuy = Double.valueOf(priceBuyButton.getText().toString());
            double priceSell = Double.valueOf(priceSellButton.getText().toString());
            // Share counts are converted to thousands here and multiplied back by 1000 below.
            double shareBuy = (Double.valueOf(shareBuyButton.getText().toString()) / 1000);
            double shareSell = (Double.valueOf(shareSellButton.getText().toString()) / 1000);
            // "%" is stripped before parsing, because Double.valueOf rejects the suffix.
            double feePercent = Double.valueOf(feeButton.getText().toString().replace("%", ""));
            double taxPercent = Double.valueOf(taxButton.getText().toString().replace("%", ""));

            double marginPercent = Double.valueOf(marginPercentButton.getText().toString().replace("%", ""));
            // The percentage paid in cash: 60 financed leaves 40.
            double marginFreePercent = 100 - marginPercent;
            double marginFee = Double.valueOf(marginFeeButton.getText().toString().replace("%", ""));
            double marginDay = Double.valueOf(marginDayButton.getText().toString());


            // Saving happens only once every numeric input has parsed, and before the discounts
            // are read, so an unparseable discount label is still stored.
            PriceUtil.updateSetting(sysDataDao, "MARGINTRADING_PRICE_BUY", priceBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "MARGINTRADING_PRICE_SELL", priceSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "MARGINTRADING_SHARE_BUY", shareBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "MARGINTRADING_SHARE_SELL", shareSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "MARGINTRADING_DISCOUNT_BUY", discountBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "MARGINTRADING_DISCOUNT_SELL", discountSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "MARGINTRADING_FEE", feeButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "MARGINTRADING_TAX", taxButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "MARGINTRADING_MARGINPERCENT", marginPercentButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "MARGINTRADING_MARGINFEE", marginFeeButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "MARGINTRADING_MARGINDAY", marginDayButton.getText().toString());

            double discountBuy;
            double discountSell;
            // "無折扣" means the full fee is paid (100) and "免手續費" means no fee is paid (0). Any
            // other label is parsed as the whole-number percentage of the fee still paid, after
            // removing "%", so "60" or "60%" becomes 0.6 after the division below. A label such as
            // "28.5" throws in Integer.valueOf, and the outer catch then leaves every output
            // unchanged.
            switch (discountBuyButton.getText().toString()) {
                case "無折扣":
                    discountBuy = 100;
                    break;
                case "免手續費":
                    discountBuy = 0;
                    break;
                default:
                    discountBuy = Integer.valueOf(discountBuyButton.getText().toString().replace("%", ""));
                    break;
            }
            discountBuy /= 100;
            switch (discountSellButton.getText().toString()) {
                case "無折扣":
                    discountSell = 100;
                    break;
                case "免手續費":
                    discountSell = 0;
                    break;
                default:
                    discountSell = Integer.valueOf(discountSellButton.getText().toString().replace("%", ""));
                    break;
            }
            discountSell /= 100;

            // Because of the earlier division, this is price times shares: 100 x 1000 = 100000 to
            // buy and 110 x 1000 = 110000 to sell.
            double grossBuyAmount = priceBuy * shareBuy * 1000;
            double grossSellAmount = shareSell * priceSell * 1000;
            // The amount financed at the chosen percentage, computed before any rounding: 60% of
            // 100000 = 60000.
            double marginValue = marginPercent / 100 * grossBuyAmount;

            // The fee per thousand scaled by the discount: 100000 x 1.425 / 1000 = 142.5 before
            // rounding at the full fee, or 85.5 at a 0.6 discount.
            double buyFee = discountBuy * (grossBuyAmount * feePercent / 1000);
            buyFee = AdHelper.roundValue(buyFee, 0);
            // The minimum commission is applied after the discount and the rounding, but not to a
            // "免手續費" discount.
            buyFee = (buyFee < minFee && discountBuy > 0) ? minFee : buyFee;

            // The sell fee follows the same rule: 110000 x 1.425 / 1000 = 156.75, which rounds to
            // 157.
            double sellFee = discountSell * (grossSellAmount * feePercent / 1000);
            sellFee = AdHelper.roundValue(sellFee, 0);
            sellFee = (sellFee < minFee && discountSell > 0) ? minFee : sellFee;

            // Tax applies only to the sale and has no discount or minimum: 110000 x 3 / 1000 =
            // 330.
            double sellTax = (grossSellAmount * taxPercent / 1000);
            sellTax = AdHelper.roundValue(sellTax, 0);

            // Cash paid at purchase is the unfinanced part plus the buy fee: 100000 x 40% + the
            // fee, about 40143.
            double buyAmount = AdHelper.roundValue((grossBuyAmount * (marginFreePercent / 100)) + buyFee, 0);
            double marginInterest = 0;
            // A second try that wraps the interest, profit and display steps. If a step fails
            // here, the outputs written before the failure keep their new text and the rest keep
            // their old text.
            try {
                // financed amount, rounded down to whole thousands
                double marginAmount = ((int) (marginValue / 1000)) * 1000;
                // Simple daily interest over a 365-day year on the amount rounded down to
                // thousands, so 60500 counts as 60000. For 60000 at 5% for 1 day, 60000 x (5 /
                // 365) x 1 / 100 ≈ 8.22.
                double realMarginInterest = marginAmount * (marginFee / 365) * marginDay / 100;
                double profitRate = 0;

                marginInterest = realMarginInterest;
                // The proceeds are the sale less the loan repaid with its interest, the fee and the
                // tax: 110000 - 60000 - 8.22 - 157 - 330 ≈ 49505.
                double sellAmount = AdHelper.roundValue(grossSellAmount - marginValue - realMarginInterest - sellFee - sellTax, 0);

                // Profit is worked out from the gross amounts: 110000 − 100000 − about 143 − 157 −
                // 330 − 8.22 ≈ 9362. The financed amount cancels out, and only its interest
                // counts.
                double profit = (grossSellAmount - grossBuyAmount - buyFee - sellFee - sellTax - realMarginInterest);
                // The rate is taken against the cash actually paid (buyAmount), not the gross
                // cost: 9362 / 40143 x 100 ≈ 23.32%. This is double division, so a zero buyAmount
                // gives an infinite or NaN rate instead of throwing.
                profitRate = (profit / buyAmount) * 100;

                // integerFormat is applied to the raw doubles, so the unrounded interest (8.22) is
                // shown however that format rounds it.
                buyFeeView.setText(PriceUtil.integerFormat.format(buyFee));
                marginInterestView.setText(PriceUtil.integerFormat.format(marginInterest));
                buyAmountView.setText(PriceUtil.integerFormat.format(buyAmount));
                sellFeeView.setText(PriceUtil.integerFormat.format(sellFee));
                sellTaxView.setText(PriceUtil.integerFormat.format(sellTax));
                sellAmountView.setText(PriceUtil.integerFormat.format(sellAmount));

                profitView.setText(PriceUtil.integerFormat.format(profit));
                rateOfReturnView.setText(PriceUtil.twoDecimalFormat.format(profitRate) + "%");

                marginInterestView.setText(PriceUtil.integerFormat.format(marginInterest));

                // Gains are shown in red, losses in green and zero in black.
                if (profitRate > 0) {
                    profitView.setTextColor(Color.RED);
                    rateOfReturnView.setTextColor(Color.RED);
                } else if (profitRate != 0) {
                    profitView.setTextColor(Color.parseColor("#088A08"));//green
                    rateOfReturnView.setTextColor(Color.parseColor("#088A08"));
                } else {
                    profitView.setTextColor(Color.BLACK);
                    rateOfReturnView.setTextColor(Color.BLACK);
                }

            } catch (Exception ex) {

            }
        } catch (Exception ex) {
        }

    }

    /**
     * Navigates to the main screen and reports the screen as valid, without checking any input.
     */
    @Override
    public boolean isValid() {
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");

        }
    }

    /**
     * Called only because onActivityCreated calls setHasOptionsMenu(true). The menu supplies the
     * home and help items that onOptionsItemSelected handles.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only inflates the layout. Every view lookup waits until onActivityCreated, when getView
     * returns this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_margin_trading, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Looks up every button and output view, wires each input button to its select method, logs an
     * analytics event and creates the two DAOs. It ends with a startup sequence whose order
     * matters: the discount rules load first so the list has rows, loadSettings then fills the
     * buttons and minFee, and recalculate finally parses them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        AdHelper.statusText = "MarginTradingFragment";

        analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        // Logs an event named after this screen with a Method value of "onCreate", even though it
        // is sent from onActivityCreated.
        bundle.putString("Method","onCreate");
        analytics.logEvent("MarginTradingFragment", bundle);
        // Created before loadSettings and recalculate, both of which read and write settings
        // through sysDataDao.
        sysDataDao = new SysDataDao(getActivity());
        sysLovDao = new SysLovDao(getActivity());

        priceBuyButton = (Button) getView().findViewById(R.id.btnPriceBuy);
        priceSellButton = (Button) getView().findViewById(R.id.btnPriceSell);
        shareBuyButton = (Button) getView().findViewById(R.id.btnShareBuy);
        shareSellButton = (Button) getView().findViewById(R.id.btnShareSell);
        discountBuyButton = (Button) getView().findViewById(R.id.btnDiscountBuy);
        discountSellButton = (Button) getView().findViewById(R.id.btnDiscountSell);
        feeButton = (Button) getView().findViewById(R.id.btnFee);
        taxButton = (Button) getView().findViewById(R.id.btnTax);
        marginPercentButton = (Button) getView().findViewById(R.id.btnMarginPercent);
        marginFeeButton = (Button) getView().findViewById(R.id.btnMarginFee);
        marginDayButton = (Button) getView().findViewById(R.id.btnMarginDay);


        buyFeeView = (TextView) getView().findViewById(R.id.textViewBuyFee);
        marginInterestView = (TextView) getView().findViewById(R.id.textViewMarginInterest);
        buyAmountView = (TextView) getView().findViewById(R.id.textViewBuyAmount);

        sellFeeView = (TextView) getView().findViewById(R.id.textViewSellFee);
        sellTaxView = (TextView) getView().findViewById(R.id.textViewSellTax);
        sellAmountView = (TextView) getView().findViewById(R.id.textViewSellAmount);
        profitView = (TextView) getView().findViewById(R.id.textViewProfit);
        rateOfReturnView = (TextView) getView().findViewById(R.id.textViewRateOfReturn);

        helpLayout = (LinearLayout) getView().findViewById(R.id.LinearLayoutHelp);
        helpScroll = (ScrollView) getView().findViewById(R.id.ScrollViewHelp);
        helpImage = (ImageView) getView().findViewById(R.id.ImageViewHelp);
        closeButton = (Button) getView().findViewById(R.id.btnClose);

        // Each listener only calls its select method, which picks the target button and the
        // picker.
        priceBuyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectPriceBuy();
            }
        });
        shareBuyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectShareBuy();
            }
        });
        priceSellButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectPriceSell();
            }
        });
        shareSellButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectShareSell();
            }
        });
        discountBuyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectDiscountBuy();
            }
        });
        discountSellButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectDiscountSell();
            }
        });
        feeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectFee();
            }
        });
        taxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTax();
            }
        });

        marginPercentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMarginPercent();
            }
        });
        marginFeeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMarginFee();
            }
        });
        marginDayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMarginDay();
            }
        });


        // The close button inside the help overlay hides it again.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHelp();
            }
        });

        // The help overlay starts hidden. The help menu item shows it, and the close button
        // hides it again.
        helpLayout.setVisibility(View.INVISIBLE);
        // The drawable is looked up by name at run time. getIdentifier returns 0 when no drawable
        // of that name exists.
        helpImage.setImageResource(getResources().getIdentifier("activity_buy_sell", "drawable", getActivity().getPackageName()));

        setupExtras();
        recheckNetwork();

        // Fills PriceUtil.updownDiscounts from sysLovDao, which showItemListDialog copies into
        // items whenever the list opens.
        PriceUtil.loadUpdownDiscounts(sysLovDao);
        loadSettings();
        recalculate();
    }


    /**
     * Handles the two items from R.menu.fragment and passes every other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home:
                goToMain();
                return true;
            case R.id.help:
                showHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Cancels the Timer created in the constructor, ending its background thread along with the
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    /**
     * Declares no methods. onAttach uses it only to check that the host context implements it.
     */
    public interface FragmentListener {
    }


}
