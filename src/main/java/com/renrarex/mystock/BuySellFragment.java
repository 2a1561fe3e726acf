/*
 * Computes the cost, fee, tax, net proceeds, profit and rate of return of buying shares at one
 * price and selling at another. Each input is held only as the text of a button. Tapping a button
 * stores it in targetButton and sets dialogTitle, then opens a keypad dialog or a discount list,
 * which writes its result back into that button's text and calls recalculate. recalculate parses
 * all eight button texts, saves each one through PriceUtil.updateSetting, and fills the result
 * views. At start-up, loadSettings restores the saved texts before the first recalculation.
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

import androidx.fragment.app.Fragment;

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
 * Implements Validatable through isValid, which navigates to MainFragment and reports success.
 */
public class BuySellFragment extends Fragment implements Validatable {
    /**
     * When set, appendDigit shows only text that parses as a non-negative Integer. Anything else
     * is rejected and the display keeps its old text.
     */
    static boolean nonNegativeOnly = false;
    /**
     * Shared by every dialog builder as its title. Because it is static, it holds whatever the
     * last show*Dialog call assigned.
     */
    static String dialogTitle = "";
    /**
     * Only showItemListDialog assigns this field. The keypad dialogs are shown without being
     * stored, so the adapter's dismiss call always reaches the most recent list dialog.
     */
    AlertDialog dialog = null;
    /**
     * Assigned in onAttach from the host context. onAttach throws if the host does not implement
     * the interface.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Created in onActivityCreated. It is read by loadSettings and written by every recalculate,
     * so both must run after it exists.
     */
    private SysDataDao sysDataDao;
    /**
     * Used only to load PriceUtil's discount list during onActivityCreated.
     */
    private SysLovDao sysLovDao;
    /**
     * These buttons are the input model. Prices and share counts hold bare numbers. Fee and tax
     * hold a number followed by "%". The discount buttons hold "無折扣", "免手續費", or a unit text taken
     * from the discount list.
     */
    private Button priceBuyButton, priceSellButton, shareBuyButton, shareSellButton, discountBuyButton, discountSellButton,
            feeButton, taxButton;
    /**
     * recalculate writes all of these on success. On any exception they keep their previous
     * values.
     */
    private TextView buyFeeView, buyAmountView, sellFeeView, sellTaxView, sellAmountView, profitView, rateOfReturnView;
    /**
     * Help overlay. showHelp makes it visible and hideHelp makes it invisible again;
     * onActivityCreated starts it hidden.
     */
    private LinearLayout helpLayout;
    /**
     * showHelp scrolls this back to the top each time, so the help always opens at its first line.
     */
    private ScrollView helpScroll;
    private ImageView helpImage;
    /**
     * Hides the help overlay when tapped.
     */
    private Button closeButton;
    /**
     * Rows of the discount list dialog. It is rebuilt from PriceUtil.updownDiscounts each time the
     * dialog opens.
     */
    private List<UpdownRule> items = new ArrayList<UpdownRule>();
    /**
     * Logs a single event when the activity is created.
     */
    private FirebaseAnalytics analytics;
    /**
     * The button the open dialog writes its result back to. Each show*Dialog caller must set it
     * before the dialog is built.
     */
    Button targetButton = null;
    /**
     * Holds the last confirmed keypad text after trimming. A blank entry becomes "0" before it is
     * written to the target button.
     */
    static String inputValue = "";
    /**
     * Set to true while a keypad dialog is being built, so the first key press replaces the
     * preloaded value. The digit handlers and the back key clear it. Because the field is static,
     * all instances share it.
     */
    static boolean replaceOnNextInput = false;
    /**
     * Lower bound applied to both buy and sell fee after rounding and discount. It is loaded in
     * loadSettings.
     */
    static double minFee = 0;

    /**
     * Adapter for the discount list. Tapping a row copies its unit text into targetButton,
     * closes the dialog and recalculates.
     */
    private class DiscountListAdapter extends BaseAdapter {

        /**
         * Row count follows items, which is refilled just before the adapter is attached.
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
         * Rows have no stable ids, so the position serves as the id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row through its ViewHolder tag, so findViewById runs only once per
         * inflated row. Any exception is printed and null is returned for that row.
         */
        @Override
        public View getView(int position,
                            View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                if (convertView == null) {
                    // Inflated without a parent, so the row's root layout parameters from the XML
                    // are not applied by this call.
                    convertView = LayoutInflater.from(getActivity()
                            .getApplicationContext()).inflate(R.layout.list_data, null);
                    holder = new ViewHolder();
                    holder.label = (TextView) convertView.findViewById(R.id.text1);
                    holder.value = (TextView) convertView.findViewById(R.id.value1);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                Log.d("BuySellFragment", String.valueOf(position));
                // Declared final so the click listener keeps the rule for this row, even after the
                // row view is reused.
                final UpdownRule item = items.get(position);
                holder.label.setText(item.unit);
                holder.value.setText(item.description);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Writes the rule's unit text, not its description, into the discount
                        // button. recalculate parses that text later, so the unit must be "無折扣",
                        // "免手續費", or an integer with an optional "%".
                        targetButton.setText(item.unit);
                        dialog.dismiss();
                        // Runs the calculation with the new discount. This also saves the new text
                        // as a setting.
                        recalculate();
                    }
                });
                return convertView;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Caches the two text views of a row so getView can skip findViewById on reused rows.
         */
        class ViewHolder {
            TextView label, value;
        }
    }

    /**
     * Opened from the help menu item.
     */
    private void showHelp() {
        helpScroll.scrollTo(0, 0);
        helpLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by the home menu item. isValid calls NavigationHelper directly instead.
     */
    private void goBackToMain() {
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
    }

    /**
     * Builds the decimal keypad used for prices, fee and tax. The target is read from
     * targetButton, which the caller must set first. Every key except Clear and the tax presets
     * goes through appendDecimalDigit. OK writes the trimmed text back and recalculates.
     */
    private void showDecimalDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);
            View view;
            // The layout is chosen by comparing object identity with taxButton. Only the tax
            // target gets the layout with preset buttons.
            if (targetButton == taxButton){
                view = inflater.inflate(R.layout.dialog_tax, null);
            } else {
                view = inflater.inflate(R.layout.dialog_decimal, null);
            }
            builder.setView(view);
            final TextView resultText = (TextView) view.findViewById(R.id.resultTextView);
            Button clearButton = (Button) view.findViewById(R.id.btnClear);
            Button no0Button = (Button) view.findViewById(R.id.btnNo0);
            Button dotButton = (Button) view.findViewById(R.id.btnDot);
            Button no1Button = (Button) view.findViewById(R.id.btnNo1);
            Button no2Button = (Button) view.findViewById(R.id.btnNo2);
            Button no3Button = (Button) view.findViewById(R.id.btnNo3);
            Button no4Button = (Button) view.findViewById(R.id.btnNo4);
            Button no5Button = (Button) view.findViewById(R.id.btnNo5);
            Button no6Button = (Button) view.findViewById(R.id.btnNo6);
            Button no7Button = (Button) view.findViewById(R.id.btnNo7);
            Button no8Button = (Button) view.findViewById(R.id.btnNo8);
            Button no9Button = (Button) view.findViewById(R.id.btnNo9);
            Button lowTaxButton = (Button) view.findViewById(R.id.btnNormal);
            Button etfTaxButton = (Button) view.findViewById(R.id.btnETF);
            Button dayTradeTaxButton = (Button) view.findViewById(R.id.btnDayTrade);
            // Preloads the current value without its "%". For example, "1.425%" appears as "1.425"
            // and can be edited directly.
            resultText.setText(targetButton.getText().toString().replace("%", ""));
            clearButton.setText(AppStrings.clearLabel);
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clear leaves a single space rather than an empty string. appendDecimalDigit
                    // trims it away, and OK trims it to "" and turns that into "0".
                    resultText.setText(" ");
                }
            });
            // Every digit key and the dot share one handler. The handler reads the pressed key's
            // own label, so each button only needs the right text in the layout.
            no0Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v, resultText);
                }
            });
            dotButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v, resultText);
                }
            });
            no1Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v, resultText);
                }
            });
            no2Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v, resultText);
                }
            });
            no3Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v, resultText);
                }
            });
            no4Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v, resultText);
                }
            });
            no5Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v, resultText);
                }
            });
            no6Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v, resultText);
                }
            });
            no7Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v, resultText);
                }
            });
            no8Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v, resultText);
                }
            });
            no9Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDecimalDigit(v, resultText);
                }
            });
            // The three presets replace the entry directly and bypass filterInput. They do not
            // touch replaceOnNextInput, so if no key was pressed yet, the next digit replaces the
            // preset.
            if (targetButton == taxButton) {
                lowTaxButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resultText.setText("3");
                    }
                });
                etfTaxButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resultText.setText("1");
                    }
                });
                dayTradeTaxButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resultText.setText("1.5");
                    }
                });
            }
            // Set while the dialog is built, so it holds until the first key press inside this
            // dialog.
            replaceOnNextInput = true;
            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Example: an entry of " " is saved as "0". An entry of "0.6" for the fee
                    // target becomes "0.6%" on the button.
                    inputValue = resultText.getText().toString().trim();
                    if (inputValue.equals("")) {
                        inputValue = "0";
                    }
                    // Only fee and tax carry "%". recalculate strips it from those two texts and
                    // parses the prices bare.
                    if (targetButton == feeButton || targetButton == taxButton) {
                        targetButton.setText(inputValue + "%");
                    } else {
                        targetButton.setText(inputValue);
                    }
                    recalculate();
                }
            });
            // Cancel leaves the target button and the saved settings unchanged, and no
            // recalculation runs.
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the integer keypad used for share counts. It has a back key and no dot, and it routes
     * digits through appendDigit. OK writes the trimmed text back, adding "%" only for the tax
     * target, and then recalculates.
     */
    private void showNumberDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);
            View view;
            if (targetButton == taxButton){
                view = inflater.inflate(R.layout.dialog_tax, null);
            } else {
                view = inflater.inflate(R.layout.dialog_number, null);
            }
            builder.setView(view);
            final TextView resultText = (TextView) view.findViewById(R.id.resultTextView);
            Button clearButton = (Button) view.findViewById(R.id.btnClear);
            Button backButton = (Button) view.findViewById(R.id.btnBack);
            Button no0Button = (Button) view.findViewById(R.id.btnNo0);
            Button no1Button = (Button) view.findViewById(R.id.btnNo1);
            Button no2Button = (Button) view.findViewById(R.id.btnNo2);
            Button no3Button = (Button) view.findViewById(R.id.btnNo3);
            Button no4Button = (Button) view.findViewById(R.id.btnNo4);
            Button no5Button = (Button) view.findViewById(R.id.btnNo5);
            Button no6Button = (Button) view.findViewById(R.id.btnNo6);
            Button no7Button = (Button) view.findViewById(R.id.btnNo7);
            Button no8Button = (Button) view.findViewById(R.id.btnNo8);
            Button no9Button = (Button) view.findViewById(R.id.btnNo9);
            Button lowTaxButton = (Button) view.findViewById(R.id.btnNormal);
            Button etfTaxButton = (Button) view.findViewById(R.id.btnETF);
            Button dayTradeTaxButton = (Button) view.findViewById(R.id.btnDayTrade);
            // Preloads the current count. For example, "1000" is shown and the first digit typed
            // replaces it.
            resultText.setText(targetButton.getText().toString().replace("%", ""));
            clearButton.setText(AppStrings.clearLabel);
            backButton.setText(AppStrings.backLabel);
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    resultText.setText(" ");
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Trims before deleting, so a text of " " counts as empty and the key does
                    // nothing. For example, "1000" becomes "100", and "5" becomes " ".
                    String s = resultText.getText().toString().trim();
                    if (s.length() >= 1) {
                        s  = s.substring(0, s.length() - 1);
                        if (s.equals("")) {
                            s = " ";
                        }
                        resultText.setText(s);
                        // The next digit is added to what is left.
                        replaceOnNextInput = false;
                    }
                }
            });
            // All ten digit keys share one handler. The handler appends the key's label or
            // replaces the entry with it.
            no0Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            no1Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            no2Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            no3Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            no4Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            no5Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            no6Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            no7Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            no8Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            no9Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    appendDigit(v, resultText);
                }
            });
            if (targetButton == taxButton) {
                lowTaxButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resultText.setText("3");
                    }
                });
                etfTaxButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resultText.setText("1");
                    }
                });
                dayTradeTaxButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        resultText.setText("1.5");
                    }
                });
            }
            replaceOnNextInput = true;
            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Same confirmation rule as the decimal keypad: blank becomes "0" before it is
                    // written back.
                    inputValue = resultText.getText().toString().trim();
                    if (inputValue.equals("")) {
                        inputValue = "0";
                    }
                    if (targetButton == taxButton) {
                        targetButton.setText(inputValue + "%");
                    } else {
                        targetButton.setText(inputValue);
                    }
                    recalculate();
                }
            });
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes items from PriceUtil.updownDiscounts and shows them in a list dialog. Choosing a
     * row is handled by DiscountListAdapter, which needs both targetButton and the stored dialog.
     */
    private void showItemListDialog() {
        try {
            // Emptied first so rows from an earlier opening are not added a second time.
            items.clear();
            for (int i = 0; i < PriceUtil.updownDiscounts.size(); i++) {
                items.add(PriceUtil.updownDiscounts.get(i));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);
            View layout = inflater.inflate(R.layout.dialog_listview, null);
            builder.setView(layout);
            ListView list = (ListView) layout.findViewById(R.id.listView1);
            list.setAdapter(new DiscountListAdapter());
            // The result of builder.show() is kept in dialog so resizeDialog and the row click listener can
            // reach the shown window.
            dialog = builder.show();
            // Must run after builder.show(), because the window layout is set on the dialog that was created.
            resizeDialog();
        } catch (Exception e) {
        }
    }

    /**
     * The overlay is hidden, not removed, so showHelp can show it again without inflating it.
     */
    private void hideHelp() {
        helpLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Each show*Dialog sets targetButton and dialogTitle first, because the dialog code reads
     * both fields while it is built.
     */
    private void showBuyDiscountDialog() {
        targetButton = discountBuyButton;
        dialogTitle = "買入手續費折扣";
        showItemListDialog();
    }

    private void showSellDiscountDialog() {
        targetButton = discountSellButton;
        dialogTitle = "賣出手續費折扣";
        showItemListDialog();
    }

    /**
     * Uses the decimal keypad. On OK, the fee text gets "%" appended.
     */
    private void showFeeDialog() {
        targetButton = feeButton;
        dialogTitle = "手續費";
        showDecimalDialog();
    }

    private void showBuyPriceDialog() {
        targetButton = priceBuyButton;
        dialogTitle = "買入價格";
        showDecimalDialog();
    }

    private void showSellPriceDialog() {
        targetButton = priceSellButton;
        dialogTitle = "賣出價格";
        showDecimalDialog();
    }

    /**
     * Share counts use the integer keypad. recalculate divides the count by 1000 and multiplies it
     * back, so the amount is price times shares.
     */
    private void showBuyShareDialog() {
        targetButton = shareBuyButton;
        dialogTitle = "買入股數(1張=1000股)";
        showNumberDialog();
    }

    private void showSellShareDialog() {
        targetButton = shareSellButton;
        dialogTitle = "賣出股數(1張=1000股)";
        showNumberDialog();
    }

    /**
     * Uses the decimal keypad with the tax layout, so the three tax presets are active.
     */
    private void showTaxDialog() {
        targetButton = taxButton;
        dialogTitle = "交易稅";
        showDecimalDialog();
    }

    /**
     * Sizes the list dialog to the screen width minus 300 pixels and to half the screen height.
     * For example, a 1080 by 1920 display gives a 780 by 960 window. Any exception, such as a null
     * dialog, is ignored and the default size is kept.
     */
    private void resizeDialog() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            dialog.getWindow().setLayout(width-300, height/2);
        } catch (Exception e) {
        }
    }

    /**
     * Shows a short toast when AdHelper reports no network, and returns the same flag.
     */
    public boolean checkNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = AdHelper.isNetworkAvailable(connManager);
        if (!connected) {
            Toast.makeText(getActivity(), AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    /**
     * Reads the minimum fee, then gives each input button its saved text, or a default when
     * nothing is saved. The keys match the ones recalculate writes, so values survive a restart.
     * An exception stops the remaining loads silently, leaving later buttons with their layout
     * text.
     */
    public void loadSettings() {
        try {
            // The setting text is converted with AdHelper.parseDouble. The default comes from
            // PriceUtil.defaultMinimalFee.
            minFee = AdHelper.parseDouble(PriceUtil.getSettingValue(sysDataDao, PriceUtil.minimalFeeKey, PriceUtil.defaultMinimalFee));
            PriceUtil.setSettingText(sysDataDao, priceBuyButton, "BUYSELL_PRICE_BUY", "100");
            PriceUtil.setSettingText(sysDataDao, priceSellButton, "BUYSELL_PRICE_SELL", "110");
            PriceUtil.setSettingText(sysDataDao, shareBuyButton, "BUYSELL_SHARE_BUY", "1000");
            PriceUtil.setSettingText(sysDataDao, shareSellButton, "BUYSELL_SHARE_SELL", "1000");
            PriceUtil.setSettingText(sysDataDao, discountBuyButton, "BUYSELL_DISCOUNT_BUY", "無折扣");
            PriceUtil.setSettingText(sysDataDao, discountSellButton, "BUYSELL_DISCOUNT_SELL", "無折扣");
            PriceUtil.setSettingText(sysDataDao, feeButton, "BUYSELL_FEE", "1.425%");
            PriceUtil.setSettingText(sysDataDao, taxButton, "BUYSELL_TAX", "3%");
        } catch (Exception e) {
        }
    }

    /**
     * Calls checkNetwork and discards its result.
     */
    public void refreshNetwork() {
        checkNetwork();
    }

    public void setupExtra() {
    }

    /**
     * Parses every input, saves all eight texts, and computes fees, tax, totals, profit and
     * return. Any parse failure throws, which ends the method silently and leaves the result views
     * as they were.
     */
    public void recalculate() {
        try {
            // Double.valueOf accepts leading zeros, so a count typed as "05" is read as 5. A blank
            // text throws and ends the calculation.
            double buyPrice = Double.valueOf(priceBuyButton.getText().toString());
            double sellPrice = Double.valueOf(priceSellButton.getText().toString());
            double buyQty = Double.valueOf(shareBuyButton.getText().toString()) / 1000;
            double sellQty = Double.valueOf(shareSellButton.getText().toString()) / 1000;
            double feePercent = Double.valueOf(feeButton.getText().toString().replace("%", ""));
            double taxPercent = Double.valueOf(taxButton.getText().toString().replace("%", ""));
            // These writes run before the discount texts are parsed. A discount that then fails to
            // parse is still stored, and it is reloaded on the next start.
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_PRICE_BUY", priceBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_PRICE_SELL", priceSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_SHARE_BUY", shareBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_SHARE_SELL", shareSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_DISCOUNT_BUY", discountBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_DISCOUNT_SELL", discountSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_FEE", feeButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "BUYSELL_TAX", taxButton.getText().toString());
            double buyDiscountPercent;
            String discount = discountBuyButton.getText().toString();
            // Maps the discount text to a percentage of the normal fee. "無折扣" means 100 and "免手續費"
            // means 0. Any other text must be an integer, with "%" allowed. For example, "60%"
            // gives 60, which becomes 0.6 below.
            switch (discount) {
                case "無折扣":
                    buyDiscountPercent = 100;
                    break;
                case "免手續費":
                    buyDiscountPercent = 0;
                    break;
                default:
                    // Integer.valueOf rejects a decimal such as "6.5", which ends the calculation
                    // through the outer catch.
                    buyDiscountPercent = Integer.valueOf(discountBuyButton.getText().toString().replace("%", ""));
            }
            buyDiscountPercent = buyDiscountPercent / 100;
            double sellDiscountPercent;
            discount = discountSellButton.getText().toString();
            switch (discount) {
                case "無折扣":
                    sellDiscountPercent = 100;
                    break;
                case "免手續費":
                    sellDiscountPercent = 0;
                    break;
                default:
                    sellDiscountPercent = Integer.valueOf(discountSellButton.getText().toString().replace("%", ""));
            }
            sellDiscountPercent = sellDiscountPercent / 100;
            double buyAmount = buyPrice * buyQty * 1000;
            // The fee figure is divided by 1000, so a value of 1.425 charges 1.425 per thousand of
            // the amount. Worked example: 4000 shares at 100 give an amount of 400000 and a fee of
            // 400000 × 1.425 / 1000 × 1 = 570.
            double buyFee = AdHelper.roundValue(buyAmount * feePercent / 1000 * buyDiscountPercent, 0);
            // The minimum applies after the discount, but not to "免手續費".
            if (buyFee < minFee && buyDiscountPercent > 0) {
                buyFee = minFee;
            }
            double sellAmount = sellPrice * sellQty * 1000;
            // Continuing the example: selling 4000 at 110 gives 440000, and the sell fee is 627,
            // assuming minFee is below both fees.
            double sellFee = AdHelper.roundValue(sellAmount * feePercent / 1000 * sellDiscountPercent,0);
            if (sellFee < minFee && sellDiscountPercent > 0) {
                sellFee = minFee;
            }
            // Tax is charged on the sell side only. It has neither the discount nor the minimum.
            // In the example, 440000 × 3 / 1000 = 1320.
            double sellTax = AdHelper.roundValue(sellAmount * taxPercent / 1000, 0);
            // The buy total adds the fee and the sell total subtracts fee and tax. In the example
            // this gives 400570 and 438053.
            buyAmount = AdHelper.roundValue(buyAmount + buyFee, 0);
            sellAmount = AdHelper.roundValue(sellAmount - sellFee - sellTax, 0);
            // The profit in the example is 37483.
            double profit = sellAmount - buyAmount;
            // The return is measured against the buy total including its fee. In the example,
            // 37483 / 400570 × 100 gives 9.36% after two-decimal formatting.
            double rateOfReturn = profit / buyAmount * 100;
            buyFeeView.setText(PriceUtil.integerFormat.format(buyFee));
            buyAmountView.setText(PriceUtil.integerFormat.format(buyAmount));
            sellFeeView.setText(PriceUtil.integerFormat.format(sellFee));
            sellTaxView.setText(PriceUtil.integerFormat.format(sellTax));
            sellAmountView.setText(PriceUtil.integerFormat.format(sellAmount));
            profitView.setText(PriceUtil.integerFormat.format(profit));
            rateOfReturnView.setText(PriceUtil.twoDecimalFormat.format(rateOfReturn) + "%");
            // A positive return is shown in red. A negative return is shown in the colour parsed
            // from the hex string. Exactly zero is shown in black.
            if (rateOfReturn > 0) {
                profitView.setTextColor(Color.RED);
                rateOfReturnView.setTextColor(Color.RED);
            } else if (rateOfReturn != 0) {
                profitView.setTextColor(Color.parseColor("#088A08"));
                rateOfReturnView.setTextColor(Color.parseColor("#088A08"));
            } else {
                profitView.setTextColor(Color.BLACK);
                rateOfReturnView.setTextColor(Color.BLACK);

            }
        } catch (Exception e) {
        }
    }

    /**
     * Created with the fragment and cancelled in onDestroy, which ends the timer's thread.
     */
    Timer timer;

    public BuySellFragment() {
        timer = new Timer();
    }

    /**
     * Binds all views, wires the input buttons to their dialogs, hides the help overlay and runs
     * the first calculation. getView is non-null here because onCreateView returned the inflated
     * layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Records the name of the current screen in AdHelper's shared status text.
        AdHelper.statusText = "BuySellFragment";
        // Sends one analytics event named after this fragment, with Method set to onCreate.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("BuySellFragment", bundle);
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
        buyFeeView = (TextView) getView().findViewById(R.id.textViewBuyFee);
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
        priceBuyButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showBuyPriceDialog();
            }
        });
        shareBuyButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showBuyShareDialog();
            }
        });
        priceSellButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showSellPriceDialog();
            }
        });
        shareSellButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showSellShareDialog();
            }
        });
        discountBuyButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showBuyDiscountDialog();
            }
        });
        discountSellButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showSellDiscountDialog();
            }
        });
        feeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showFeeDialog();
            }
        });
        taxButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showTaxDialog();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                hideHelp();
            }
        });
        helpLayout.setVisibility(View.INVISIBLE);
        // The help picture is looked up by resource name at run time. getIdentifier returns 0 when
        // no drawable has that name.
        helpImage.setImageResource(getResources().getIdentifier("activity_buy_sell", "drawable", getActivity().getPackageName()));
        // Order matters. The discount list is loaded before the defaults, and recalculate needs
        // the button texts and minFee that loadSettings sets.
        setupExtra();
        refreshNetwork();
        PriceUtil.loadUpdownDiscounts(sysLovDao);
        loadSettings();
        recalculate();
    }

    /**
     * Fails fast if the host activity does not implement OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Returning true after navigating lets the caller treat leaving this screen as allowed.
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
     * Adds the shared fragment menu, which holds the home and help items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.fragment, menu);
        super.onCreateOptionsMenu(menu,menuInflater);
    }

    /**
     * The inflated view is not attached here. The fragment manager adds it to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy_sell, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Item ids not handled here fall through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home:
                goBackToMain();
                return true;
            // The help menu item scrolls the help to the top and shows it.
            case R.id.help:
                showHelp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Adds the pressed key's label to the decimal entry, or replaces the entry on the first key.
     * The result then passes through PriceUtil.filterInput before it is shown.
     */
    public void appendDecimalDigit(View view, TextView resultText) {
        try {
            // findViewById on a view checks the view's own id first, so this returns the pressed
            // button itself.
            Button keyButton = (Button) view.findViewById(view.getId());
            // Example: the entry shows "100" and the flag is clear, so pressing "." builds "100.".
            // If the flag is set, the same key gives "." alone.
            String numberString = keyButton.getText().toString().trim();
            String oldNumber = resultText.getText().toString().trim();
            String newNumber;
            // The first key after opening the dialog replaces the shown value
            if (replaceOnNextInput) {
                newNumber = numberString;
            } else {
                newNumber = oldNumber + numberString;
            }
            // The old text, the key and the candidate text are passed with the limits 4 and 4.
            // Whatever filterInput returns is shown unchanged.
            newNumber = PriceUtil.filterInput(oldNumber, numberString, newNumber, 4, 4);
            resultText.setText(newNumber);
            // Cleared after every key, so only the first key press replaces the value.
            replaceOnNextInput = false;
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Appends the pressed digit to the integer entry, or replaces the entry on the first key. When
     * nonNegativeOnly is false, the text is shown without checks, so leading zeros such as "05"
     * are kept.
     */
    public void appendDigit(View view, TextView resultText) {
        try {
            Integer number;
            Button keyButton = (Button) view.findViewById(view.getId());
            String oldNumber = resultText.getText().toString().trim();
            String numberString = keyButton.getText().toString().trim();
            // The first key after opening the dialog replaces the shown value
            if (!replaceOnNextInput) {
                // Example: the entry shows "100" and the flag is clear, so the key "0" makes
                // "1000". On the first key after opening, "5" replaces "1000" with "5".
                numberString = oldNumber + numberString;
            }
            if (nonNegativeOnly) {
                try {
                    // A text past the Integer range, such as ten nines, throws here. It is caught
                    // and printed, and the display keeps its old text.
                    number = Integer.valueOf(numberString);
                    if (number >= 0) {
                        resultText.setText(numberString);
                    } else {
                        Toast.makeText(getActivity(), AppStrings.invalidNumberMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                resultText.setText(numberString);
            }
            // Runs on both branches, including a rejected negative. The inner catch keeps an
            // overflow from skipping this line.
            replaceOnNextInput = false;
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The timer is cancelled after the superclass call, once the fragment is being destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    /**
     * Has no methods. onAttach only checks that the host activity implements it.
     */
    public interface OnFragmentInteractionListener {
    }
}
