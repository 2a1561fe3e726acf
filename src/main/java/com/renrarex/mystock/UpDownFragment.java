/*
 * Builds a profit table for a stock position: 21 rows of possible sell prices around a base buy
 * price, each with its sell fee, transaction tax and net income. The on-screen input buttons hold
 * all the inputs as their own text. Tapping a button records it as targetButton and opens either a
 * keypad dialog or a rule list dialog. Confirming writes the new text back into that button and
 * calls recalculateTable. recalculateTable parses every button, saves the values, rebuilds
 * updownItems and attaches a fresh list adapter. Several static fields (replaceOnNextInput,
 * dialogTitle, displayMode, minFee) and the rules list are shared between the dialogs, the
 * adapters and the calculation.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import app.ads.FeeBreakdown;
import app.ads.PriceUtil;
import app.ads.NavigationHelper;
import app.ads.SysDataDao;
import app.ads.SysLovDao;
import app.ads.UpdownRule;
import app.ads.Validatable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

// Fragment that calculates fee, tax and net income for a range of price changes.
public class UpDownFragment extends androidx.fragment.app.Fragment implements Validatable {

    /**
     * Each button's text is the stored value itself, and recalculateTable parses it directly.
     * Price and share texts must be plain numbers, and fee and tax texts a number with an optional
     * trailing %.
     */
    private Button buttonPrice;
    private Button buttonShare;
    private Button buttonDiscount;
    private Button buttonFee;
    private Button buttonTax;
    private Button buttonMethod;
    /**
     * The help panel views start hidden; showHelp and hideHelp switch them on and off.
     */
    private LinearLayout helpLayout;
    private ScrollView helpScroll;
    private ImageView helpImage;
    private Button btnClose;
    /**
     * The list view is looked up again on every recalculation, just before a new adapter is set on
     * it.
     */
    private ListView updownListView;
    /**
     * sysDataDao stores the UPDOWN_* settings and the minimum fee. sysLovDao is handed to
     * PriceUtil when the discount and method rule lists are loaded.
     */
    private SysDataDao sysDataDao;
    private SysLovDao sysLovDao;

    /**
     * Set by the keypad OK handlers to the trimmed display text, or to "0" when the display was
     * cleared. Being static, it is shared by every instance of this fragment.
     */
    private static String inputValue = "";     // cache last input from keypad
    /**
     * Rebuilt by recalculateTable and read by UpDownListAdapter. Index 0 holds the +10 row and the
     * last index holds the -10 row.
     */
    private List<FeeBreakdown> updownItems = new ArrayList<FeeBreakdown>();

    /**
     * The keypad OK handlers and the list-item click write into whichever button was chosen last.
     */
    private Button targetButton; // button user selected
    /**
     * Set just before a dialog is built, so each dialog shows the title of the button that opened
     * it.
     */
    private static String dialogTitle = "";   // dialog title
    /**
     * Set to true each time a keypad dialog opens. It is cleared by the first digit key or by a
     * successful backspace.
     */
    private static boolean replaceOnNextInput = false;  // if true - replace input value by new input, else - input is added
    /**
     * When true, appendNumber accepts a keypad result only if it parses as an int of zero or more.
     */
    private static boolean nonNegativeOnly = false;

    /**
     * Holds "percent" when the method button reads 依百分比, otherwise "price". recalculateTable sets
     * it and the row adapter reads it to pick the change format.
     */
    private static String displayMode = "";   		// percentage or price

    /**
     * Floor for each buy and sell fee, loaded in loadSettings. It is skipped when the discount is
     * zero, so waived fees stay at 0.
     */
    private static double minFee = 0;

    /**
     * Holds the host activity once onAttach has checked that it implements the interface.
     */
    private OnFragmentInteractionListener fragmentListener;

    /**
     * Used to log one event when the fragment's activity is created.
     */
    private FirebaseAnalytics analytics;

    /**
     * Replaces this fragment with the one registered as "MainFragment".
     */
    private void returnToMain() {
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
    }

    /**
     * Has no methods; onAttach only checks that the host activity implements it.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so one must
     * exist.
     */
    public UpDownFragment() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                String message = bundle.getString("value");
            }
        };
    }

    /**
     * Runs after onCreateView, so getView() already returns the inflated layout. The order
     * matters: views and listeners come first, then the rule lists, then loadSettings, and
     * recalculateTable runs last so it parses the final button texts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        AdHelper.statusText = "UpDownFragment";

        // Logs an "UpDownFragment" event with Method set to onCreate.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("UpDownFragment", bundle);

        // Both DAOs must exist before loadSettings and recalculateTable, which read and write
        // through them.
        sysDataDao = new SysDataDao(getActivity());
        sysLovDao = new SysLovDao(getActivity());

        // Each lookup relies on the ids in fragment_up_down; a missing id gives null and a crash
        // when its listener is set below.
        buttonPrice = (Button) getView().findViewById(R.id.btnPrice);
        buttonShare = (Button) getView().findViewById(R.id.btnShare);
        buttonDiscount = (Button) getView().findViewById(R.id.btnDiscount);
        buttonFee = (Button) getView().findViewById(R.id.btnFee);
        buttonTax = (Button) getView().findViewById(R.id.btnTax);
        buttonMethod = (Button) getView().findViewById(R.id.btnMethod);
        helpLayout = (LinearLayout) getView().findViewById(R.id.LinearLayoutHelp);
        helpScroll = (ScrollView) getView().findViewById(R.id.ScrollViewHelp);
        helpImage = (ImageView) getView().findViewById(R.id.ImageViewHelp);
        btnClose = (Button) getView().findViewById(R.id.btnClose);

        // Each input button routes to a choose method that records the button as targetButton and
        // opens the dialog for that input.
        buttonPrice.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                choosePrice();
            }
        });
        buttonShare.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                chooseShare();
            }
        });
        buttonDiscount.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                chooseDiscount();
            }
        });
        buttonFee.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                chooseFee();
            }
        });
        buttonTax.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                chooseTax();
            }
        });
        buttonMethod.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                chooseMethod();
            }
        });
        // The close button on the help panel hides it again.
        btnClose.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                hideHelp();
            }
        });

        // Help starts hidden and is shown only from the options menu.
        helpLayout.setVisibility(View.INVISIBLE);
        // Set the help Image
        int res = 0;
        // The help drawable is resolved by name at run time through getIdentifier, which gives 0
        // when no such drawable exists.
        Resources resources =  getResources();
        res = resources.getIdentifier(("activity_up_down"), "drawable", getActivity().getPackageName());
        helpImage.setImageResource(res);


        clearPending();

        // These starting texts keep the buttons readable if loadSettings throws before it sets
        // them.
        buttonPrice.setText("100");
        buttonDiscount.setText("無折扣");
        buttonMethod.setText("依金額");
        // Only shows a toast when there is no network; setup continues either way.
        warnIfOffline();

        // Cloud setting
        PriceUtil.loadUpdownDiscounts(sysLovDao);
        // The list dialogs later copy their rows from PriceUtil.updownDiscounts and
        // PriceUtil.updownMethods.
        PriceUtil.loadUpdownMethods(sysLovDao);
        // Must run before recalculateTable, because it sets minFee and the button texts that the
        // calculation parses.
        loadSettings();
        // Builds the first table from whatever the buttons now show.
        recalculateTable();
    }
    /**
     * Attaching to an activity that does not implement OnFragmentInteractionListener throws at
     * once, naming the activity in the message.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            fragmentListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    // Back navigation returns to the main fragment
    @Override
    public boolean isValid() {
        // The navigation happens as a side effect of the check, and true is always returned.
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
        return true;
    }

    /**
     * Shows the network error toast and returns false when AdHelper reports no network, otherwise
     * returns true. It needs an attached activity.
     */
    public boolean checkNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!AdHelper.isNetworkAvailable(connectivityManager)) {
            Toast.makeText(getActivity(), AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * The container is passed only for layout parameters; false leaves attaching the view to the
     * framework.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                        ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout containing the up/down list
        return inflater.inflate(R.layout.fragment_up_down, container, false);
    }

    public void clearPending() {
    }

    /**
     * Price accepts decimals, so it uses the decimal keypad.
     */
    private void choosePrice() {
        targetButton = buttonPrice;
        dialogTitle = "買入價格";
        showKeypadDialog();
    }

    /**
     * Shares are entered as a whole count. recalculateTable divides it by 1000 to get lots,
     * matching the title's 1 lot = 1000 shares.
     */
    private void chooseShare() {
        targetButton = buttonShare;
        dialogTitle = "買入股數(1張=1000股)";
        showNumberDialog();
    }

    /**
     * The discount is chosen only from the loaded rule list, never typed.
     */
    private void chooseDiscount() {
        targetButton = buttonDiscount;
        dialogTitle = "手續費折扣";
        showFeeDiscountList();
    }

    /**
     * The fee is typed on the decimal keypad; OK appends a % sign.
     */
    private void chooseFee() {
        targetButton = buttonFee;
        dialogTitle = "手續費";
        showKeypadDialog();
    }

    /**
     * The tax uses the decimal keypad with the dialog_tax layout, which also offers preset
     * buttons.
     */
    private void chooseTax() {
        targetButton = buttonTax;
        dialogTitle = "交易稅";
        showKeypadDialog();
    }


    /**
     * No title is set here because showTickUnitList sets its own.
     */
    private void chooseMethod() {
        targetButton = buttonMethod;
        showTickUnitList();
    }

    // Allow user to enter input vis keypad and verify if the input is valid
    private void showKeypadDialog() {
        // Any exception while building or showing the dialog is swallowed, and then no dialog
        // appears.
        try {
            AlertDialog.Builder newDialog = new AlertDialog.Builder( getActivity());

            LayoutInflater inflater = getLayoutInflater();
            newDialog.setTitle(dialogTitle);
            View view = null;
            // Show tax dialog box for picking normal/ETF/daytrade
            if (targetButton == buttonTax) {
                // The tax target gets a layout with preset buttons; the preset listeners below are
                // attached only when the target is the tax button.
                view = inflater.inflate(R.layout.dialog_tax, null);
            } else {
                view = inflater.inflate(R.layout.dialog_decimal, null);
            }
            newDialog.setView(view);
            // map views
            final Button btnClear = (Button) view.findViewById(R.id.btnClear);
            final Button btnDot = (Button) view.findViewById(R.id.btnDot);
            final Button btnNo0 = (Button) view.findViewById(R.id.btnNo0);
            final Button btnNo1 = (Button) view.findViewById(R.id.btnNo1);
            final Button btnNo2 = (Button) view.findViewById(R.id.btnNo2);
            final Button btnNo3 = (Button) view.findViewById(R.id.btnNo3);
            final Button btnNo4 = (Button) view.findViewById(R.id.btnNo4);
            final Button btnNo5 = (Button) view.findViewById(R.id.btnNo5);
            final Button btnNo6 = (Button) view.findViewById(R.id.btnNo6);
            final Button btnNo7 = (Button) view.findViewById(R.id.btnNo7);
            final Button btnNo8 = (Button) view.findViewById(R.id.btnNo8);
            final Button btnNo9= (Button) view.findViewById(R.id.btnNo9);
            final TextView resultView = (TextView) view.findViewById(R.id.resultTextView);
            // Tax options
            final Button btnNormal = (Button) view.findViewById(R.id.btnNormal);
            final Button btnETF = (Button) view.findViewById(R.id.btnETF);
            final Button btnDayTrade = (Button) view.findViewById(R.id.btnDayTrade);

            // display selected button value in number dialog
            resultView.setText(targetButton.getText().toString().replace("%", ""));
            // The display was preloaded with the target's text minus any %, so "1.425%" shows as
            // 1.425. Clear writes a single space, which the OK handler trims and turns into "0".
            btnClear.setText(AppStrings.clearLabel);
            // attach listener into OK, CANCEL and symbol buttons
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resultView.setText(" ");
                }
            });
            // Every digit and the dot go through appendDigit, which lets PriceUtil.filterInput
            // decide what the display becomes.
            btnNo0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });
            // The dot uses the same handler as the digits, so rules about a second dot or decimal
            // places are left to filterInput.
            btnDot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });
            btnNo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });
            btnNo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });
            btnNo3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });
            btnNo4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });
            btnNo5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });
            btnNo6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });
            btnNo7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });
            btnNo8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });
            btnNo9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit(view, resultView);
                }
            });
            // Tax option
            if (targetButton == buttonTax) {
                // Each preset replaces the whole display with a fixed number, and OK later adds
                // the % sign. Presets do not clear replaceOnNextInput, so a digit typed right
                // after a preset replaces it.
                btnNormal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resultView.setText("3");
                    }
                });
                btnETF.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resultView.setText("1");
                    }
                });
                btnDayTrade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resultView.setText("1.5");
                    }
                });
            }

            // Set after the listeners are wired so that the first key replaces the preloaded
            // value. For example, with 100 shown, pressing 5 produces the candidate "5", not
            // "1005".
            replaceOnNextInput = true;
            // Trims the display and turns an empty result into "0". Fee and tax get a trailing %,
            // so a cleared fee becomes "0%". recalculateTable then re-reads every button.
            newDialog.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String input = resultView.getText().toString().trim();
                    inputValue = input.equals("") ? "0" : input;
                    if (targetButton == buttonFee || targetButton == buttonTax) {
                        targetButton.setText(inputValue + "%");
                    } else {
                        targetButton.setText(inputValue);
                    }
                    recalculateTable();
                }
            });
            // Cancel leaves the target button's text as it was, and no recalculation happens.
            newDialog.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ;
                }
            });

            newDialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Whole-number version of showKeypadDialog, built on the dialog_number layout. It has a
     * backspace key but no dot key, and its digits go through appendNumber. The tax branches
     * mirror the ones in showKeypadDialog.
     */
    private void showNumberDialog() {
        try {
            AlertDialog.Builder newDialog = new AlertDialog.Builder( getActivity());

            LayoutInflater inflater = getLayoutInflater();
            newDialog.setTitle(dialogTitle);
            View view = null;
            // Show tax dialog box for picking normal/ETF/daytrade
            if (targetButton == buttonTax) {
                view = inflater.inflate(R.layout.dialog_tax, null);
            } else {
                view = inflater.inflate(R.layout.dialog_number, null);
            }
            newDialog.setView(view);
            // map views
            final Button btnClear = (Button) view.findViewById(R.id.btnClear);
            // Backspace is found only in this dialog's layout.
            final Button btnBack = (Button) view.findViewById(R.id.btnBack);
            final Button btnNo0 = (Button) view.findViewById(R.id.btnNo0);
            final Button btnNo1 = (Button) view.findViewById(R.id.btnNo1);
            final Button btnNo2 = (Button) view.findViewById(R.id.btnNo2);
            final Button btnNo3 = (Button) view.findViewById(R.id.btnNo3);
            final Button btnNo4 = (Button) view.findViewById(R.id.btnNo4);
            final Button btnNo5 = (Button) view.findViewById(R.id.btnNo5);
            final Button btnNo6 = (Button) view.findViewById(R.id.btnNo6);
            final Button btnNo7 = (Button) view.findViewById(R.id.btnNo7);
            final Button btnNo8 = (Button) view.findViewById(R.id.btnNo8);
            final Button btnNo9= (Button) view.findViewById(R.id.btnNo9);
            final TextView resultView = (TextView) view.findViewById(R.id.resultTextView);
            // Tax options
            final Button btnNormal = (Button) view.findViewById(R.id.btnNormal);
            final Button btnETF = (Button) view.findViewById(R.id.btnETF);
            final Button btnDayTrade = (Button) view.findViewById(R.id.btnDayTrade);

            // display selected button value in number dialog
            // if the text contains %, remove it
            resultView.setText(targetButton.getText().toString().replace("%", ""));
            // Both labels come from AppStrings, like the decimal keypad's Clear label.
            btnClear.setText(AppStrings.clearLabel);
            btnBack.setText(AppStrings.backLabel);
            // attach listener into OK, CANCEL and symbol buttons
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A single space rather than an empty string, so OK trims it and falls back to
                    // "0".
                    resultView.setText(" ");
                }
            });
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Drops the last character of the trimmed text, so "1000" becomes "100".
                    // Removing the only character leaves a single space.
                    String input = resultView.getText().toString().trim();
                    int inputLength = input.length();
                    // On an empty display backspace does nothing, and replaceOnNextInput keeps its
                    // value.
                    if (inputLength >= 1) {
                        input = input.substring(0,inputLength - 1);
                        // reset resultview
                        input = input.equals("") ? " " : input;
                        resultView.setText(input);
                        // The next digit is added to what is left.
                        replaceOnNextInput = false;
                    }
                }
            });
            // Each digit goes through appendNumber, which handles replace-first and the
            // non-negative check.
            btnNo0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendNumber(view, resultView);
                }
            });
            btnNo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendNumber(view, resultView);
                }
            });
            btnNo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendNumber(view, resultView);
                }
            });
            btnNo3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendNumber(view, resultView);
                }
            });
            btnNo4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendNumber(view, resultView);
                }
            });
            btnNo5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendNumber(view, resultView);
                }
            });
            btnNo6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendNumber(view, resultView);
                }
            });
            btnNo7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendNumber(view, resultView);
                }
            });
            btnNo8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendNumber(view, resultView);
                }
            });
            btnNo9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendNumber(view, resultView);
                }
            });
            // Tax option
            if (targetButton == buttonTax) {
                btnNormal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resultView.setText("3");
                    }
                });
                btnETF.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resultView.setText("1");
                    }
                });
                btnDayTrade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resultView.setText("1.5");
                    }
                });
            }

            // Same replace-first rule as the decimal keypad: the first digit typed overwrites the
            // preloaded count.
            replaceOnNextInput = true;
            // Only the tax target gets a % suffix here. Any other target's text is stored bare, so
            // recalculateTable can parse it with Double.valueOf.
            newDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String input = resultView.getText().toString().trim();
                    inputValue = input.equals("") ? "0" : input;
                    if (targetButton == buttonTax) {
                        targetButton.setText(inputValue + "%");
                    } else {
                        targetButton.setText(inputValue);
                    }
                    recalculateTable();
                }
            });
            newDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ;
                }
            });

            // The builder shows a new dialog each time; nothing here keeps a reference to it.
            newDialog.show();
        } catch (Exception ex) {
        }
    }


    /**
     * Fills the shared rules list with the discount rules and shows them in a list dialog.
     * The row click writes rule.unit into targetButton, so a unit must be text that
     * recalculateTable can read as a discount.
     */
    private void showFeeDiscountList() {
        try {
            // The title is set here as well, so this list always opens with the discount title.
            dialogTitle = "手續費折扣";
            // rules is shared by both list dialogs and read live by the adapter, so it is
            // refilled each time a dialog opens.
            rules.clear();

            // Copies the rules in PriceUtil's order, which becomes the row order in the dialog.
            for (int i = 0; i < PriceUtil.updownDiscounts.size(); i++) {
                UpdownRule rule = PriceUtil.updownDiscounts.get(i);
                rules.add(rule);
            }


            // A custom view holding one ListView replaces the usual single-choice list.
            AlertDialog.Builder newDialog = new AlertDialog.Builder( getActivity());
            LayoutInflater inflater = getLayoutInflater();
            newDialog.setTitle(dialogTitle);
            View view = inflater.inflate(R.layout.dialog_listview, null);
            newDialog.setView(view);
            ListView listView1 = (ListView) view.findViewById(R.id.listView1);
            // A new adapter is created each time, and it reads the shared rules list live.
            listView1.setAdapter(new ItemListAdapter());

            // The shown dialog is kept in the dialog field so a row click can dismiss it and
            // resizeDialog can resize it.
            dialog = newDialog.show();
            // resize the dialog so that it appears as similar to Android native dialog
            resizeDialog();

        } catch (Exception ex) {
        }
    }

    /**
     * Same flow as showFeeDiscountList, but with the tick-method rules. The chosen unit lands in
     * buttonMethod, and recalculateTable treats the text 依百分比 as percent mode and anything else as
     * price mode.
     */
    private void showTickUnitList() {
        try {
            dialogTitle = "漲跌升降單位";
            // Clearing first stops discount rules from a previous dialog from showing up among the
            // methods.
            rules.clear();

            for (int i = 0; i < PriceUtil.updownMethods.size(); i++) {
                UpdownRule rule = PriceUtil.updownMethods.get(i);
                rules.add(rule);
            }

            AlertDialog.Builder newDialog = new AlertDialog.Builder( getActivity());
            LayoutInflater inflater = getLayoutInflater();
            newDialog.setTitle(dialogTitle);
            View view = inflater.inflate(R.layout.dialog_listview, null);
            newDialog.setView(view);
            ListView listView1 = (ListView) view.findViewById(R.id.listView1);
            listView1.setAdapter(new ItemListAdapter());

            dialog = newDialog.show();
            // resize the dialog so that it appears as similar to Android native dialog
            resizeDialog();

        } catch (Exception ex) {
        }
    }

    // List adapter for showing the rule table
    private class ItemListAdapter extends BaseAdapter {

        /**
         * The count follows the shared rules list, so it reflects whichever list dialog last
         * refilled it.
         */
        @Override
        public int getCount() {
            return rules.size();
        }

        @Override
        public Object getItem(int position) {
            return rules.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since rules have no id of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Uses the view-holder pattern: a recycled row reuses the holder stored in its tag.
            // Any exception is printed and null is returned.
            try {
                //Define the holder object
                ItemViewHolder holder = null;
                // The inflated row has no parent, so the ListView supplies its layout parameters.
                if (convertView == null) {
                    //if there are no view, inflate  it from xml file and set the holder
                    convertView = LayoutInflater.from(getActivity()
                            .getApplicationContext()).inflate(R.layout.list_data, null);
                    holder = new ItemViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.text1);
                    holder.valueView = (TextView) convertView.findViewById(R.id.value1);
                    convertView.setTag(holder);
                } else {
                    holder = (ItemViewHolder) convertView.getTag();
                }
                Log.d("UpDownFragment", String.valueOf(position));
                // Final so the click listener below can capture the rule bound to this row.
                final UpdownRule rule = rules.get(position);
                holder.titleView.setText(rule.unit);
                holder.valueView.setText(rule.description);

                // The listener is set again on every bind, so a recycled row always acts on its
                // current rule.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes the rule's unit into whichever button opened the list, closes the
                        // dialog, then recalculates. A discount unit of "60%", for example,
                        // becomes a factor of 0.6 in recalculateTable.
                        targetButton.setText(rule.unit);
                        dialog.dismiss();
                        recalculateTable();
                    }
                });

                return convertView;
            } catch(Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Caches a row's two text views so a recycled row needs no further lookups.
         */
        class ItemViewHolder {
            TextView titleView;
            TextView valueView;

        }
    }

    public void recalculateTable() {
        // The four numbers are parsed before anything is saved, so unparseable input saves
        // nothing. Any failure leaves the previously shown table in place.
        try {
            // recalculate based on the base price
            double basePrice = Double.valueOf(buttonPrice.getText().toString());
            // The share count is converted to lots: 1000 becomes 1.0 and 500 becomes 0.5. The fee
            // lines multiply by 1000 again to get back to shares.
            double lotSize = Double.valueOf(buttonShare.getText().toString()) / 1000;
            // The rate keeps its displayed number, and the fee lines divide it by 1000. A rate of
            // 1.425 on 100 x 1000 shares gives 100 x 1000 x 1.425 / 1000 = 142.5 before rounding.
            double updownFeeRate = Double.valueOf(buttonFee.getText().toString().replace("%", ""));
            double updownTaxRate = Double.valueOf(buttonTax.getText().toString().replace("%", ""));
            // Each button's raw text is saved under the same UPDOWN_* key that loadSettings reads
            // back on the next start.
            PriceUtil.updateSetting(sysDataDao, "UPDOWN_PRICE", buttonPrice.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "UPDOWN_SHARE", buttonShare.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "UPDOWN_DISCOUNT", buttonDiscount.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "UPDOWN_FEE", buttonFee.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "UPDOWN_TAX", buttonTax.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "UPDOWN_METHOD", buttonMethod.getText().toString());

            // Ends up as the fraction of the computed fee that is charged: 1 means the full fee, 0
            // means no fee.
            double discount = 0;
            // if displayed as 無折扣, the full fee (100%) is charged
            // if displayed as 免手續費, no fee (0%) is charged
            switch(buttonDiscount.getText().toString()) {
                case "無折扣":
                    discount = 100.0;
                    break;
                case "免手續費":
                    discount = 0;
                    break;
                default:
                    // Any other text must be a whole number with an optional %. "28%" gives 28 and
                    // then 0.28, while "2.8%" throws NumberFormatException and the outer catch
                    // leaves the table unchanged.
                    discount = Integer.valueOf(buttonDiscount.getText().toString().replace("%",""));
            }
            // Convert the percentage to a fraction
            discount = discount / 100;
            // Only the exact text 依百分比 selects percent mode; any other method text means price
            // mode.
            displayMode = buttonMethod.getText().toString().equals("依百分比") ? "percent" : "price";

            // Cleared before the loop so each recalculation shows only the 21 new rows.
            updownItems.clear();
            // if display mode is price, start display entire price range
            if (displayMode.equals("price")){
                // Prepares PriceUtil.tickOffsets, which the loop reads with get(i) for every i
                // from 10 down to -10, so it must answer for all 21 keys.
                PriceUtil.buildTickOffsets(basePrice);
            }

            // evaluate the fee, tax and net income
            for (int i = 10; i >= -10; i--) {
                // One row per step from +10 down to -10. In percent mode the step is the
                // percentage itself; in price mode it picks an offset from tickOffsets.
                FeeBreakdown item = new FeeBreakdown();
                // if display mode is percentage, show percentage from 10 to -10
                if (displayMode.equals("percent")){
                    // use percentage, 1% per row
                    item.updown = i;
                    item.price =  basePrice * (1 + item.updown / 100);
                } else {
                    // use price - evaluated by applying tick method
                    item.updown = PriceUtil.tickOffsets.get(i);
                    // In price mode the offset is added to the base price as a plain amount.
                    item.price = basePrice + item.updown;
                }
                // The row price is rounded to two decimals before any fee or tax is computed from
                // it.
                item.price = AdHelper.roundValue(item.price, 2);
                // Evaluate the buy fee, rounded to whole amount
                double buyFee = AdHelper.roundValue(basePrice * lotSize * 1000 * updownFeeRate / 1000 * discount, 0);
                // apply the minimum fee, unless the fee is waived
                if (buyFee < minFee && discount > 0) buyFee = minFee;
                // round the sell fee
                double sellFee = AdHelper.roundValue(item.price * lotSize * 1000 * updownFeeRate / 1000 * discount, 0);
                // apply the minimum fee, unless the fee is waived
                if (sellFee < minFee && discount > 0) sellFee = minFee;

                // The buy fee is computed on the base price and the sell fee on the row price.
                // Only the sell fee is shown as the row's fee; the buy fee goes into cost. With
                // minFee 20, a computed fee of 8 is raised to 20, unless the discount is zero.
                item.fee = sellFee;

                // Tax is charged only on the sell side and is not discounted. With a rate of 3 on
                // 100 x 1000 shares it is 100000 x 3 / 1000 = 300.
                item.tax = AdHelper.roundValue(item.price * lotSize * 1000 * updownTaxRate / 1000, 0);
                // Net income = sell amount (price x share) - fee - tax
                item.income = AdHelper.roundValue(item.price * lotSize * 1000 - sellFee - item.tax, 0);
                // Total = share (price x share) + Fee
                item.cost = AdHelper.roundValue(basePrice * lotSize * 1000 + buyFee, 0);
                // With price 100, 1000 shares, a fee of about 142.5 and tax of 300, income is
                // about 99557. Cost is 100000 plus the buy fee, and the adapter colours income
                // against that cost.
                updownItems.add(item);
            }
            // set the grid cells to each row
            updownListView = (ListView) getView().findViewById(R.id.list_view_updown_percent);
            // A new adapter is set after every rebuild instead of notifying the old one.
            updownListView.setAdapter(new UpDownListAdapter());
        } catch (Exception ex) {
        }
    }

    // List adapter for displaying the charts within each row
    private class UpDownListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Always 21 after a successful recalculation, and 0 before the first one.
            return updownItems.size();
        }

        @Override
        public Object getItem(int position) {
            return updownItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Same view-holder pattern as the rule list. Any exception, including an unparseable
            // price button, is printed and null is returned for the row.
            try {
                RowViewHolder holder = null;
                if (convertView == null) {
                    //if there are no view, inflate  it from xml file and set the holder
                    convertView = LayoutInflater.from(getActivity()
                            .getApplicationContext()).inflate(R.layout.list_view_up_down, null);
                    holder = new RowViewHolder();
                    holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.LinearLayoutItem);
                    holder.updownView = (TextView) convertView.findViewById(R.id.updown);
                    holder.priceView = (TextView) convertView.findViewById(R.id.price);
                    holder.feeView = (TextView) convertView.findViewById(R.id.fee);
                    holder.taxView = (TextView) convertView.findViewById(R.id.tax);
                    holder.incomeView = (TextView) convertView.findViewById(R.id.income);
                    convertView.setTag(holder);
                } else {
                    holder = (RowViewHolder) convertView.getTag();
                }
                Log.d("UpDownFragment", String.valueOf(position));
                // Items are read by position, so row 0 is the +10 step.
                FeeBreakdown rowItem = updownItems.get(position);
                // if display mode is percentage, show the percentage figure
                // else show price change
                if (displayMode.equals("percent")) {
                    // Percent mode shows the step number followed by %.
                    holder.updownView.setText(
                            new StringBuilder()
                                    .append(String.valueOf(rowItem.getUpdown()))
                                    .append(displayMode=="percent"? "%":"").toString());
                } else {
                    // price of 500 or more
                    if (rowItem.getPrice() >= 500) {
                        // In price mode the offset's precision follows the row price: at 500 or
                        // more it uses integerFormat, at 100 or more oneDecimalFormat, below that
                        // twoDecimalFormat. A row priced 150 shows its offset with one decimal.
                        holder.updownView.setText(
                                new StringBuilder()
                                        .append(PriceUtil.integerFormat.format(rowItem.getUpdown())).toString());
                    } else{
                        // price of 100 or more
                        if (rowItem.getPrice() >= 100) {
                            holder.updownView.setText(
                                    new StringBuilder()
                                            .append(PriceUtil.oneDecimalFormat.format(rowItem.getUpdown())).toString());
                            // lower prices
                        } else {
                            holder.updownView.setText(
                                    new StringBuilder()
                                            .append(PriceUtil.twoDecimalFormat.format(rowItem.getUpdown())).toString());
                        }

                    }
                }
                // Show price and fee amount
                if (rowItem.getPrice() >= 500) {
                    // The price uses the same thresholds: 512 shows as an integer, 150 with one
                    // decimal and 48.5 with two.
                    holder.priceView.setText(
                            new StringBuilder()
                                    .append(PriceUtil.integerFormat.format(rowItem.getPrice())).toString());
                } else{
                    // price of 100 or more
                    if (rowItem.getPrice() >= 100) {
                        holder.priceView.setText(
                                new StringBuilder()
                                        .append(PriceUtil.oneDecimalFormat.format(rowItem.getPrice())).toString());
                    } else {
                        // lower prices
                        holder.priceView.setText(
                                new StringBuilder()
                                        .append(PriceUtil.twoDecimalFormat.format(rowItem.getPrice())).toString());


                    }
                }

                // Fee, tax and income are whole amounts, so they all use integerFormat.
                holder.feeView.setText(
                        new StringBuilder()
                                .append(PriceUtil.integerFormat.format(rowItem.getFee())).toString());

                holder.taxView.setText(
                        new StringBuilder()
                        .append(PriceUtil.integerFormat.format(rowItem.getTax())).toString());

                holder.incomeView.setText(
                        new StringBuilder()
                                .append(PriceUtil.integerFormat.format(rowItem.getIncome())).toString());

                // Re-read from the button on each row so the colours and highlight use the current
                // base price.
                double basePrice = Double.valueOf(buttonPrice.getText().toString());
                // The change is compared with 0, the price with the base price, and income with
                // the full buy cost. Income shows red only when selling brings in more than the
                // buy cost: income 99557 against cost 100143 shows green.
                int colorupdown = pickColor(0, rowItem.updown);
                int colorPrice= pickColor(basePrice, rowItem.price);
                int colorIncome = pickColor(rowItem.cost, rowItem.income);

                holder.updownView.setTextColor(colorupdown);
                holder.priceView.setTextColor(colorPrice);
                // Fee and tax are set to black on every bind, because a recycled row view could
                // otherwise keep an old colour.
                holder.feeView.setTextColor(Color.BLACK);
                holder.taxView.setTextColor(Color.BLACK);
                holder.incomeView.setTextColor(colorIncome);

                // Highlight the base price row in cyan
                // and white for none
                if (rowItem.getPrice() == basePrice) {
                    // Exact equality after two-decimal rounding, which holds for the zero-change
                    // row in percent mode with a base of 100. The background is set both ways so a
                    // recycled row loses an old highlight.
                    holder.itemContainer.setBackgroundColor(Color.parseColor("#00FFFF"));    // color: cyan
                } else {
                    holder.itemContainer.setBackgroundColor(Color.WHITE);	// color: white

                }
                return convertView;
            } catch(Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        // Class for holding a row in the chart (percentage/price/fee/tax/income)
        class RowViewHolder {
            /**
             * Holds the row container, whose background marks the base row, and the five text
             * cells of one row.
             */
            LinearLayout itemContainer;
            TextView priceView;
            TextView updownView;
            TextView feeView;
            TextView taxView;
            TextView incomeView;

        }
    }

    /**
     * The first argument is only the reference point; callers pass 0, the base price or the buy
     * cost. Red means above it, black equal and dark green below.
     */
    private int pickColor(double basePrice, double value) {
        try {
            // when the value is bigger than purchase price - show it in red
            // if the value equals purchase price, show black
            // if the value is smaller, show green
            return value == basePrice ? Color.BLACK :
                    (value > basePrice) ?
                            (Color.RED) :
                            (Color.parseColor("#088A08"));
        } catch (Exception ex) {
            // 0 is a fully transparent colour value.
            return 0;
        }
    }

    /**
     * Digit handler for the whole-number keypad. On the first key after opening, replaceOnNextInput
     * makes the key replace the preloaded value. When nonNegativeOnly is set, the result must
     * parse as an int of at least 0, or the display is left unchanged.
     */
    public void appendNumber(View view, TextView resultView) {
        try {
            // Looking a view up by its own id returns the tapped view, so its label is the digit
            // pressed.
            Button button = (Button)view.findViewById(view.getId());
            String input = resultView.getText().toString().trim();
            String digitInput = button.getText().toString().trim();
            // With 100 shown and replace pending, pressing 5 gives "5"; then pressing 0 gives
            // "50".
            input =  replaceOnNextInput? digitInput :  input + digitInput;
            if (nonNegativeOnly) {
                try {
                    // A result beyond int range, such as ten nines, throws NumberFormatException,
                    // which is printed, and the display stays as it was.
                    if (Integer.valueOf(input) >= 0) {
                        resultView.setText(input);
                    } else {
                        Toast.makeText(getActivity(), AppStrings.invalidNumberMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                resultView.setText(input);
            }
            // Cleared even when the digit was rejected, so the next key appends to what is shown.
            replaceOnNextInput = false;
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Digit handler for the decimal keypad. It passes the current text, the key, and the candidate
     * text (the key alone when replacing, otherwise current text plus key) to
     * PriceUtil.filterInput, and shows whatever that returns.
     */
    public void appendDigit(View view, TextView resultView) {
        try {
            Button button = (Button)view.findViewById(view.getId());
            String input = resultView.getText().toString().trim();
            // The key's label is the text it adds, such as "." for the dot key.
            String digitInput = button.getText().toString().trim();
            // if the default is replace, clear the input once user press any key
            // and then enter only the keyed in number to the text view
            resultView.setText(PriceUtil.filterInput(input, digitInput, replaceOnNextInput? digitInput :  input + digitInput, 4, 4));
            // Cleared after the first key so later keys append to the filtered text.
            replaceOnNextInput = false;
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * The most recently shown list dialog. Both list methods overwrite it, the row click dismisses
     * it and resizeDialog resizes it.
     */
    AlertDialog dialog = null;

    /**
     * Shared by both list dialogs and refilled each time one opens, since ItemListAdapter reads it
     * live.
     */
    private List<UpdownRule> rules = new ArrayList<UpdownRule>();

    // resize the radio list dialog box smaller
    // similar to Android native dialog width

    private void resizeDialog() {
        // Sizes are raw pixels: a 1080 x 2340 screen gives a 780 x 1170 dialog. Any failure leaves
        // the dialog at its default size.
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            dialog.getWindow().setLayout(width - 300, height / 2);
        } catch (Exception ex) {
        }
    }

    private void showHelp() {
        // Scrolls to the top first so the help always opens at its start.
        helpScroll.scrollTo(0, 0);
        helpLayout.setVisibility(View.VISIBLE);
    }

    private void hideHelp() {
        // INVISIBLE keeps the panel's layout space while hiding it.
        helpLayout.setVisibility(View.INVISIBLE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item help shows the help panel, and items home and 2 return to the main fragment.
        switch (item.getItemId()) {
            case R.id.home:
                returnToMain();
                return true;
            case R.id.help:
                showHelp();
                return true;
            case 2:
                returnToMain();
                return true;
            // call the default handling
            default:
                // Unhandled ids go to the default handling, which lets other handlers process the
                // item.
                return super.onOptionsItemSelected(item);
        }

    }

    // load initial settings from local database
    public void loadSettings() {
        try {
            // minFee is parsed before any button is set. If this throws, minFee keeps its previous
            // static value, which starts at 0.
            minFee = AdHelper.parseDouble(PriceUtil.getSettingValue(sysDataDao, PriceUtil.minimalFeeKey, PriceUtil.defaultMinimalFee));
            // Uses the same UPDOWN_* keys that recalculateTable saves under, so the last values
            // entered come back on the next start.
            PriceUtil.setSettingText(sysDataDao, buttonPrice, "UPDOWN_PRICE", "50");
            PriceUtil.setSettingText(sysDataDao, buttonShare, "UPDOWN_SHARE", "1000");
            PriceUtil.setSettingText(sysDataDao, buttonDiscount, "UPDOWN_DISCOUNT", "無折扣");
            PriceUtil.setSettingText(sysDataDao, buttonFee, "UPDOWN_FEE", "1.425%");
            PriceUtil.setSettingText(sysDataDao, buttonTax, "UPDOWN_TAX", "3%");
            PriceUtil.setSettingText(sysDataDao, buttonMethod, "UPDOWN_METHOD", "依金額");
        } catch (Exception ex) {
            ;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add items to the action bar if it is present.
        inflater.inflate(R.menu.fragment, menu);
        // Inflating the menu here takes effect only because setHasOptionsMenu(true) was called
        // earlier.
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onDetach() {
        super.onDetach();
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

    public void warnIfOffline() {
        // The returned flag is ignored; only the toast tells the user that the network is down.
        checkNetwork();
    }
}
