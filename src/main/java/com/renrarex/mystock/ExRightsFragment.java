/*
 * Works out a buy, hold and sell of a stock through a cash dividend and a share dividend, giving
 * fees, tax, net amounts, profit, rate of return, shares held afterwards and cost per share. Each
 * input is a button whose text is the value. Tapping a button records targetButton and
 * dialogTitle, then opens either a keypad dialog or a list of discount rules. Confirming writes
 * text back to that button and calls updateResults, which parses every button, saves each text as
 * a setting, and fills the result views. loadDefaults restores those settings at start-up, and
 * keypad state lives in static fields shared by every instance.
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
 * The view fields are assigned only in onActivityCreated, so every click handler and updateResults
 * depend on it having run. The host activity must implement OnFragmentInteractionListener or
 * onAttach throws.
 */
public class ExRightsFragment extends androidx.fragment.app.Fragment implements Validatable  {


    /**
     * Input buttons whose shown text is the value itself. updateResults parses these texts and
     * saves them verbatim, so texts such as "1.425%" or "無折扣" must stay in a form that
     * updateResults can parse.
     */
    private Button priceBuyButton, priceSellButton, shareBuyButton, shareSellButton, discountBuyButton, discountSellButton, feeButton, taxButton, cashButton, shareButton;
    /**
     * Output views, written only by updateResults with PriceUtil's integer or two-decimal formats.
     */
    private TextView buyFeeView, buyAmountView, sellFeeView, sellTaxView, sellAmountView, shareAfterView, stockCostView, cashView, profitView,
     rateOfReturnView;
    /**
     * Help overlay: hidden at start, shown from the help menu item, and hidden again by
     * closeButton.
     */
    private LinearLayout helpLayout;
    private ScrollView helpScrollView;
    private ImageView helpImageView;
    private Button closeButton;
    private FirebaseAnalytics analytics;
    private SysDataDao sysDataDao;
    private SysLovDao sysLovDao;
    private OnFragmentInteractionListener listener;

    /**
     * Text confirmed by the last OK press of either keypad, trimmed, with an empty entry turned
     * into "0".
     */
    static String inputValue = "";
    /**
     * Input state shared by the click handlers and the dialogs. Each onXxxClick sets
     * targetButton and dialogTitle before opening its dialog. OK handlers and list rows write
     * into whatever button targetButton holds at that moment.
     */
    Button targetButton;
    /**
     * replaceOnNextInput is set true whenever a keypad opens, so the first key replaces the shown
     * value. Each key press and Back clear it, so later keys append. integerOnly makes onNumberKey
     * require the candidate text to parse as a non-negative int.
     */
    static boolean replaceOnNextInput, integerOnly;
    static String dialogTitle = "";
    /**
     * Read in loadDefaults from the minimal-fee setting. updateResults raises any smaller fee to
     * it when the discount factor is above zero, so loadDefaults must run before the first
     * updateResults.
     */
    static double minFee;
    /**
     * Holds only the discount-picker dialog. List rows dismiss it and resizeDialog sizes it
     * through this field, so it must be assigned before either runs.
     */
    AlertDialog dialog = null;
    /**
     * Fresh copy of PriceUtil.updownDiscounts made each time the picker opens; RightsAdapter reads
     * its rows from this list by position.
     */
    private List<UpdownRule> records = new ArrayList<UpdownRule>();

    /**
     * Sets the picker to the screen width less 300 pixels and half the screen height, so a 1080 ×
     * 1920 display gives 780 × 960. Any failure, such as dialog still being null, is swallowed and
     * the dialog keeps its own size.
     */
    private void resizeDialog() {
        try {
            // Get screen size
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // Resize dialog
            dialog.getWindow().setLayout(width - 300, height / 2);

        } catch (Exception e) {
        }
    }

    private void showHelp() {
        // Scrolls back to the top first, so help always opens at its start even after an earlier
        // visit scrolled it.
        helpScrollView.scrollTo(0, 0);
        helpLayout.setVisibility(View.VISIBLE);

    }
    private void openMainFragment(){
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
    }
    /**
     * Keypad for the decimal inputs: both prices, fee, tax and both dividends. The dialog is not
     * kept in a field; its listeners reach the display only through the captured resultView. Any
     * exception while building it is swallowed and no dialog appears.
     */
    private void showDecimalDialog() {
        try {
            // Build dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();

            builder.setTitle(dialogTitle);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View layout = null;
            // Only the tax button gets the layout with preset keys; every other target gets the
            // plain decimal keypad.
            if (targetButton == taxButton) {
                layout = inflater.inflate(R.layout.dialog_tax, null);
            } else {
                layout = inflater.inflate(R.layout.dialog_decimal, null);
            }
            builder.setView(layout);

            // Find elements
            Button clearButton = (Button) layout.findViewById(R.id.btnClear);
            Button decimalButton = (Button) layout.findViewById(R.id.btnDot);
            Button keyButtonNo0 = (Button) layout.findViewById(R.id.btnNo0);
            Button keyButtonNo1 = (Button) layout.findViewById(R.id.btnNo1);
            Button keyButtonNo2 = (Button) layout.findViewById(R.id.btnNo2);
            Button keyButtonNo3 = (Button) layout.findViewById(R.id.btnNo3);
            Button keyButtonNo4 = (Button) layout.findViewById(R.id.btnNo4);
            Button keyButtonNo5 = (Button) layout.findViewById(R.id.btnNo5);
            Button keyButtonNo6 = (Button) layout.findViewById(R.id.btnNo6);
            Button keyButtonNo7 = (Button) layout.findViewById(R.id.btnNo7);
            Button keyButtonNo8 = (Button) layout.findViewById(R.id.btnNo8);
            Button keyButtonNo9 = (Button) layout.findViewById(R.id.btnNo9);
            final TextView resultView = (TextView) layout.findViewById(R.id.resultTextView);
            Button normalButton = (Button) layout.findViewById(R.id.btnNormal);
            Button etfButton = (Button) layout.findViewById(R.id.btnETF);
            Button dayTradeButton = (Button) layout.findViewById(R.id.btnDayTrade);

            // Preloads the current value without its percent sign, so "1.425%" shows as "1.425".
            // The OK handler adds the sign back for fee and tax.
            resultView.setText(targetButton.getText().toString().replace("%", ""));

            // Define its events
            clearButton.setText(AppStrings.clearLabel);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A single space rather than empty text. Readers trim it to "", so OK turns a
                    // cleared display into "0" and the next key appends to nothing.
                    resultView.setText(" ");
                }
            });

            // Every digit and the decimal point share onDecimalKey, which takes the value from the
            // pressed key's own label.
            keyButtonNo0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDecimalKey(v, resultView);
                }
            });

            decimalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDecimalKey(v, resultView);
                }
            });

            keyButtonNo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDecimalKey(v, resultView);
                }
            });

            keyButtonNo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDecimalKey(v, resultView);
                }
            });

            keyButtonNo3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDecimalKey(v, resultView);
                }
            });

            keyButtonNo4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDecimalKey(v, resultView);
                }
            });

            keyButtonNo5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDecimalKey(v, resultView);
                }
            });

            keyButtonNo6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDecimalKey(v, resultView);
                }
            });

            keyButtonNo7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDecimalKey(v, resultView);
                }
            });

            keyButtonNo8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDecimalKey(v, resultView);
                }
            });

            keyButtonNo9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDecimalKey(v, resultView);
                }
            });

            // The presets are wired only when the tax layout was inflated. In the other layout
            // they are looked up but never dereferenced.
            if (targetButton == taxButton) {

                // Presets overwrite the display but leave replaceOnNextInput unchanged. Whether the next
                // digit appends therefore depends only on earlier key presses.
                normalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resultView.setText("3");
                    }
                });

                etfButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resultView.setText("1");
                    }
                });

                dayTradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resultView.setText("1.5");
                    }
                });
            }


            // Set after wiring and before show, so the first key replaces the preloaded value
            // instead of appending: "100" followed by key 5 shows "5".
            replaceOnNextInput = true;

            // Add action buttons
            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // A cleared display of " " trims to "" and is stored as "0".
                            inputValue = resultView.getText().toString().trim();
                            if (inputValue.equals("")) {
                                inputValue = "0";
                            }

                            // Only fee and tax are stored with a trailing percent sign, matching
                            // updateResults, which strips "%" from just those two texts.
                            if (targetButton == feeButton || targetButton == taxButton) {
                                targetButton.setText(inputValue + "%");
                            } else {
                                targetButton.setText(inputValue);
                            }

                            // Each confirmed entry recomputes every result and saves every input.
                            updateResults();
                        }
                    }
            );
            // Cancel leaves the target button's text as it was and skips updateResults.
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.show();

        } catch (Exception e) {
        }
    }

    /**
     * Keypad for the share counts. Unlike the decimal keypad it has a Back key and no decimal
     * point, and its digits go to onNumberKey.
     */
    private void showNumberInputDialog() {
        try {
            // Build dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();

            builder.setTitle(dialogTitle);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View layout = null;
            if (targetButton == taxButton) {
                layout = inflater.inflate(R.layout.dialog_tax, null);
            } else {
                layout = inflater.inflate(R.layout.dialog_number, null);
            }
            builder.setView(layout);

            // Find elements
            Button clearButton = (Button) layout.findViewById(R.id.btnClear);
            Button backButton = (Button) layout.findViewById(R.id.btnBack);
            Button keyButtonNo0 = (Button) layout.findViewById(R.id.btnNo0);
            Button keyButtonNo1 = (Button) layout.findViewById(R.id.btnNo1);
            Button keyButtonNo2 = (Button) layout.findViewById(R.id.btnNo2);
            Button keyButtonNo3 = (Button) layout.findViewById(R.id.btnNo3);
            Button keyButtonNo4 = (Button) layout.findViewById(R.id.btnNo4);
            Button keyButtonNo5 = (Button) layout.findViewById(R.id.btnNo5);
            Button keyButtonNo6 = (Button) layout.findViewById(R.id.btnNo6);
            Button keyButtonNo7 = (Button) layout.findViewById(R.id.btnNo7);
            Button keyButtonNo8 = (Button) layout.findViewById(R.id.btnNo8);
            Button keyButtonNo9 = (Button) layout.findViewById(R.id.btnNo9);
            final TextView resultView = (TextView) layout.findViewById(R.id.resultTextView);
            Button normalButton = (Button) layout.findViewById(R.id.btnNormal);
            Button etfButton = (Button) layout.findViewById(R.id.btnETF);
            Button dayTradeButton = (Button) layout.findViewById(R.id.btnDayTrade);

            resultView.setText(targetButton.getText().toString().replace("%", ""));

            // Define its events
            clearButton.setText(AppStrings.clearLabel);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultView.setText(" ");
                }
            });

            backButton.setText(AppStrings.backLabel);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With "123" shown, Back leaves "12". With "1" it leaves "", shown as " " so
                    // the display keeps a blank. If the display is already blank, nothing changes.
                    String value = resultView.getText().toString().trim();
                    if (value.length() >= 1) {
                        value = value.substring(0, value.length() - 1);
                        if (value.equals("")) {
                            value = " ";
                        }
                        resultView.setText(value);
                        // The next digit is added to what is left.
                        replaceOnNextInput = false;
                    }
                }
            });

            // All ten digit keys share onNumberKey, which reads the digit from the key's label.
            keyButtonNo0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumberKey(v, resultView);
                }
            });

            keyButtonNo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumberKey(v, resultView);
                }
            });

            keyButtonNo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumberKey(v, resultView);
                }
            });

            keyButtonNo3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumberKey(v, resultView);
                }
            });

            keyButtonNo4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumberKey(v, resultView);
                }
            });

            keyButtonNo5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumberKey(v, resultView);
                }
            });

            keyButtonNo6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumberKey(v, resultView);
                }
            });

            keyButtonNo7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumberKey(v, resultView);
                }
            });

            keyButtonNo8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumberKey(v, resultView);
                }
            });

            keyButtonNo9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumberKey(v, resultView);
                }
            });

            if (targetButton == taxButton) {

                normalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resultView.setText("3");
                    }
                });

                etfButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resultView.setText("1");
                    }
                });

                dayTradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resultView.setText("1.5");
                    }
                });
            }

            // First key replaces the preloaded count: "1000" followed by key 5 shows "5".
            replaceOnNextInput = true;

            // Add action buttons
            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            inputValue = resultView.getText().toString().trim();
                            if (inputValue.equals("")) {
                                inputValue = "0";
                            }

                            // Only tax gets a percent sign here; share counts are stored as bare
                            // numbers.
                            if (targetButton == taxButton) {
                                targetButton.setText(inputValue + "%");
                            } else {
                                targetButton.setText(inputValue);
                            }

                            updateResults();
                        }
                    }
            );
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.show();

        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds records, shows them through RightsAdapter in a ListView, and keeps the dialog in
     * the field so a row tap can dismiss it. Failures are swallowed.
     */
    private void showRecordPicker() {

        try {
            // List all discount rates
            records.clear();
            for (int i = 0; i < PriceUtil.updownDiscounts.size(); i++) {
                records.add(PriceUtil.updownDiscounts.get(i));
            }

            // Build dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();

            builder.setTitle(dialogTitle);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View dialogView = inflater.inflate(R.layout.dialog_listview, null);
            builder.setView(dialogView);

            // Find elements
            ListView listView = (ListView) dialogView.findViewById(R.id.listView1);

            // Set list data

            listView.setAdapter(new RightsAdapter());

            // Assigned before resizeDialog, which reads this field.
            dialog = builder.show();

            resizeDialog();
        } catch (Exception e) {
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Show menu action items
        setHasOptionsMenu(true);

        // Puts this screen's name into AdHelper's shared status text.
        AdHelper.statusText = "ExRightsFragment";


        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // Logs an analytics event named after the fragment, with "Method" set to "onCreate".
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("ExRightsFragment", bundle);

        // Initiate database access
        sysDataDao = new SysDataDao(getActivity());

        // Initiate classes
        sysLovDao = new SysLovDao(getActivity());

        // Initiate screen components
        priceBuyButton = (Button) getView().findViewById(R.id.btnPriceBuy);
        priceSellButton = (Button) getView().findViewById(R.id.btnPriceSell);
        shareBuyButton = (Button) getView().findViewById(R.id.btnShareBuy);
        shareSellButton = (Button) getView().findViewById(R.id.btnShareSell);
        discountBuyButton = (Button) getView().findViewById(R.id.btnDiscountBuy);
        discountSellButton = (Button) getView().findViewById(R.id.btnDiscountSell);
        feeButton = (Button) getView().findViewById(R.id.btnFee);
        taxButton = (Button) getView().findViewById(R.id.btnTax);
        cashButton = (Button) getView().findViewById(R.id.btnCash);
        shareButton = (Button) getView().findViewById(R.id.btnShare);
        buyFeeView = (TextView) getView().findViewById(R.id.textViewBuyFee);
        buyAmountView = (TextView) getView().findViewById(R.id.textViewBuyAmount);
        sellFeeView = (TextView) getView().findViewById(R.id.textViewSellFee);
        sellTaxView = (TextView) getView().findViewById(R.id.textViewSellTax);
        sellAmountView = (TextView) getView().findViewById(R.id.textViewSellAmount);
        shareAfterView = (TextView) getView().findViewById(R.id.textViewShareAfter);
        stockCostView = (TextView) getView().findViewById(R.id.textViewStockCost);
        cashView = (TextView) getView().findViewById(R.id.textViewCash);
        profitView = (TextView) getView().findViewById(R.id.textViewProfit);
        rateOfReturnView = (TextView) getView().findViewById(R.id.textViewRateOfReturn);

        // Initiate help screen components
        helpLayout = (LinearLayout) getView().findViewById(R.id.LinearLayoutHelp);
        helpScrollView = (ScrollView) getView().findViewById(R.id.ScrollViewHelp);
        helpImageView = (ImageView) getView().findViewById(R.id.ImageViewHelp);
        closeButton = (Button) getView().findViewById(R.id.btnClose);

        // Setup events
         priceBuyButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    onPriceBuyClick();
                                                }
                                            }
         );

        shareBuyButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   onShareBuyClick();
                                               }
                                           }
        );

        priceSellButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   onPriceSellClick();
                                               }
                                           }
        );

        shareSellButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   onShareSellClick();
                                               }
                                           }
        );

        discountBuyButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  onDiscountBuyClick();
                                              }
                                          }
        );

        discountSellButton.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     onDiscountSellClick();
                                                 }
                                             }
        );

        feeButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 onFeeClick();
                                             }
                                         }
        );

        taxButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 onTaxClick();
                                             }
                                         }
        );

        cashButton.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          onCashDividendClick();
                                      }
                                  }
        );

        shareButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               onShareDividendClick();
                                           }
                                       }
        );

        closeButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               hideHelp();
                                           }
                                       }
        );

        // Help starts hidden until the help menu item is chosen.
        helpLayout.setVisibility(View.INVISIBLE);

        // Display help picture;
        helpImageView.setImageResource(getResources().getIdentifier("activity_ex_rights", "drawable", getActivity().getPackageName()));

        // Initiate defaults
        initDefaults();

        // Check network status
        checkConnection();

        // Load exrights discounts
        PriceUtil.loadUpdownDiscounts(sysLovDao);

        // Load default values
        loadDefaults();

        // Load textview
        updateResults();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host activity does not implement the interface, instead of
        // later.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public boolean isValid() {
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
        return true;
    }
    Timer timer;

    public ExRightsFragment() {
        // Required empty public constructor
        timer = new Timer();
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ex_rights, container, false);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item returns to MainFragment, and help shows the overlay. Any other item falls
        // through to the default handling.
        int id = item.getItemId();
        switch (id) {
            case R.id.home: {
                openMainFragment();
                return true;
            }
            // Menu item R.id.help opens the help overlay.
            case R.id.help: {
                showHelp();
                return true;
            }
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the Timer's background thread along with the fragment.
        timer.cancel();
    }

    /**
     * Builds a candidate by replacing or appending, then lets PriceUtil.filterInput choose the
     * shown text from the old text, the key and the candidate, with limits 4 and 4. With "12.5"
     * shown and not replacing, key 3 gives the candidate "12.53". Any exception leaves the display
     * as it was.
     */
    public void onDecimalKey(View v, TextView resultView) {
        try {
            // Detect selected key
            Button keyButton = (Button) v.findViewById(v.getId());
            String shownValue = resultView.getText().toString().trim();
            String keyValue = keyButton.getText().toString().trim();
            String newValue = keyValue;

            // While replaceOnNextInput is set, the pressed key alone becomes the new value.
            if (!replaceOnNextInput) {
                newValue = shownValue + keyValue;
            }

            // Update screen value
            resultView.setText(PriceUtil.filterInput(shownValue, keyValue, newValue, 4, 4));

            // After the first key, later keys append.
            replaceOnNextInput = false;
        } catch (Exception e) {
        }
    }


    /**
     * Like onDecimalKey, but without filterInput. With integerOnly off the candidate is shown as
     * built, so "100" followed by key 0 gives "1000".
     */
    public void onNumberKey(View v, TextView resultView) {
        try {
            // Detect selected key
            Button keyButton = (Button) v.findViewById(v.getId());
            String shownValue = resultView.getText().toString().trim();
            String keyValue = keyButton.getText().toString().trim();
            String newValue = keyValue;

            if (!replaceOnNextInput) {
                newValue = shownValue + keyValue;
            }

            // Update screen value
            if (integerOnly) {
                // In this mode the value must parse as an int and be non-negative. Text beyond int
                // range throws, is logged, and leaves the display unchanged, while replaceOnNextInput is
                // still cleared below.
                try {
                    int value = Integer.valueOf(newValue).intValue();
                    // A candidate that parses but is negative is rejected with a toast and leaves
                    // the display unchanged.
                    if (value >= 0) {
                        resultView.setText(newValue);
                    } else {
                        Toast.makeText(getActivity(), AppStrings.invalidNumberMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                resultView.setText(newValue);
            }
            replaceOnNextInput = false;
        } catch (Exception e) {
        }
    }



    /**
     * Returns false and shows a toast when AdHelper reports no available network through the
     * ConnectivityManager.
     */
    public boolean checkNetwork() {
        // Check network
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!AdHelper.isNetworkAvailable(cm)) {
            Toast.makeText(getActivity(), AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Gives each input button its saved text under its EXRIGHTS_ key, or the default shown. These
     * keys match the ones updateResults saves, so values last between visits. One exception stops
     * the remaining loads, and later buttons keep their layout text.
     */
    public void loadDefaults() {
        try {
            // Load default settings
            minFee = AdHelper.parseDouble(PriceUtil.getSettingValue(sysDataDao, PriceUtil.minimalFeeKey, PriceUtil.defaultMinimalFee));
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
        } catch (Exception e) {
        }
    }

    public void checkConnection() {
        // Wrapper whose boolean result is dropped; only the toast is visible.
        checkNetwork();
    }


    public void initDefaults() {

    }



    /**
     * Marker type the host activity must implement; it declares no methods.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Only hides the overlay, so the scroll position stays until showHelp resets it.
     */
    private void hideHelp(){helpLayout.setVisibility(View.INVISIBLE);}

    /**
     * The cash dividend is per share and is stored without a percent sign, since OK adds one only
     * for fee and tax.
     */
    private void onCashDividendClick() {
        targetButton = cashButton;
        dialogTitle = "現金股利";
        showDecimalDialog();
    }

    /**
     * Both discount buttons use the rule list, so their text is always a rule's unit or the saved
     * text from a previous visit.
     */
    private void onDiscountBuyClick() {
        targetButton = discountBuyButton;
        dialogTitle = "買入手續費折扣";
        showRecordPicker();

    }


    private void onDiscountSellClick() {
        targetButton = discountSellButton;
        dialogTitle = "賣出手續費折扣";
        showRecordPicker();
    }

    /**
     * The fee uses the decimal keypad, and OK stores it with a percent sign.
     */
    private void onFeeClick() {
        targetButton = feeButton;
        dialogTitle = "手續費";
        showDecimalDialog();
    }
    private void onPriceBuyClick() {
        targetButton = priceBuyButton;
        dialogTitle = "買入價格";
        showDecimalDialog();
    }
    private void onPriceSellClick() {
        targetButton = priceSellButton;
        dialogTitle = "賣出價格";
        showDecimalDialog();
    }

    private void onShareDividendClick() {
        targetButton = shareButton;
        dialogTitle = "股票股利";
        showDecimalDialog();
    }

    /**
     * Share counts go through the number keypad with its Back key.
     */
    private void onShareBuyClick() {
        targetButton = shareBuyButton;
        dialogTitle = "買入股數(1張=1000股)";
        showNumberInputDialog();
    }

    private void onShareSellClick() {
        targetButton = shareSellButton;
        dialogTitle = "賣出股數(1張=1000股)";
        showNumberInputDialog();
    }

    /**
     * Tax opens the decimal keypad, which for this target inflates dialog_tax with presets 3, 1
     * and 1.5.
     */
    private void onTaxClick() {
        targetButton = taxButton;
        dialogTitle = "交易稅";
        showDecimalDialog();
    }

    /**
     * Parses every input, saves their texts, then computes the buy side, sell side, dividend
     * effects and profit, and writes every result view. Any parse failure, such as a blank price,
     * lands in the empty catch and leaves all result views at their previous values. A failure in
     * a discount text comes after the settings are saved.
     */
    public void updateResults() {
        try {
            // Price, share and dividend texts must be plain numbers; fee and tax lose their "%"
            // before parsing.
            double valuePriceBuy = Double.valueOf(priceBuyButton.getText().toString()).doubleValue();
            double valuePriceSell = Double.valueOf(priceSellButton.getText().toString()).doubleValue();
            double valueShareBuy = Double.valueOf(shareBuyButton.getText().toString()).doubleValue();
            double valueShareSell = Double.valueOf(shareSellButton.getText().toString()).doubleValue();
            double valueFee = Double.valueOf(feeButton.getText().toString().replace("%", "")).doubleValue();
            double valueTax = Double.valueOf(taxButton.getText().toString().replace("%", "")).doubleValue();
            double valueCash = Double.valueOf(cashButton.getText().toString()).doubleValue();
            // The cash dividend is paid on every share bought, so a cash value of 1 on 1000
            // shares gives 1000.
            double valueCashLot = valueCash * valueShareBuy;
            double valueShareDividend = Double.valueOf(shareButton.getText().toString()).doubleValue();


            // Save settings
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_PRICE_BUY", priceBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_PRICE_SELL", priceSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_SHARE_BUY", shareBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_SHARE_SELL", shareSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_DISCOUNT_BUY", discountBuyButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_DISCOUNT_SELL", discountSellButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_FEE", feeButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_TAX", taxButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_CASH", cashButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "EXRIGHTS_SHARE", shareButton.getText().toString());

            // "無折扣" gives 100 and "免手續費" gives 0. Any other text, with "%" removed, must parse as
            // an int, so "60%" gives 60. Dividing by 100 turns this into a factor: 60 becomes 0.6.
            // A text like "6.5" throws and stops the update.
            double valueDiscountBuy;
            switch (discountBuyButton.getText().toString()) {
                case ("無折扣"):
                    valueDiscountBuy = 100;
                    break;
                case ("免手續費"):
                    valueDiscountBuy = 0;
                    break;
                default: {
                    valueDiscountBuy = Integer.valueOf(discountBuyButton.getText().toString().replace("%", "")).intValue();
                }
            }
            valueDiscountBuy = valueDiscountBuy / 100;
            double valueDiscountSell;
            switch (discountSellButton.getText().toString()) {
                case ("無折扣"):
                    valueDiscountSell = 100;
                    break;
                case ("免手續費"):
                    valueDiscountSell = 0;
                    break;
                default: {
                    valueDiscountSell = Integer.valueOf(discountSellButton.getText().toString().replace("%", "")).intValue();
                }
            }
            valueDiscountSell = valueDiscountSell / 100;

            // The share dividend is in dollars of the 10-dollar par value, so each share bought
            // gets valueShareDividend / 10 new shares: 1000 bought with a dividend of 1 gives 1100.
            double valueShareAfter = (valueShareBuy + valueShareBuy * valueShareDividend / 10);
            // With the defaults, the cost per share is (1000 × 100 − 1000) / 1100 = 90. Zero
            // shares bought gives 0 / 0, which is NaN as a double, not an exception.
            double valueStockCost = ((valueShareBuy * valuePriceBuy) - valueCashLot) / valueShareAfter;
            double valueBuyVolume = (valueShareBuy * valuePriceBuy);
            // With the defaults, the fee is 100000 × 1.425 / 1000 × 1 = 142.5 before
            // AdHelper.roundValue with 0 decimals.
            double valueBuyFee = AdHelper.roundValue((valueBuyVolume * valueFee / 1000) *  valueDiscountBuy, 0);
            // The minimum is applied after the discount, but not to a fee-free (免手續費) trade.
            if (valueBuyFee < minFee && valueDiscountBuy > 0) {
                valueBuyFee = minFee;
            }
            // The buy total is the purchase value plus the final buy fee.
            double valueBuyTotal = AdHelper.roundValue((valueBuyVolume + valueBuyFee), 0);
            // The sale value uses the shares sold. With the defaults, 1000 × 110 = 110000, which
            // gives a fee of 156.75 and a tax of 330 before rounding.
            double valueSellVolume = (valueShareSell * valuePriceSell);
            double valueSellFee = AdHelper.roundValue((valueSellVolume * valueFee / 1000) * valueDiscountSell, 0);
            // Same minimum rule as the buy fee, using the sell discount factor.
            if (valueSellFee < minFee && valueDiscountSell > 0) {
                valueSellFee = minFee;
            }
            // Tax takes no discount factor and has no minimum.
            double valueSellTax = AdHelper.roundValue((valueSellVolume * valueTax / 1000), 0);
            // Net sale proceeds after the sell fee and tax.
            double valueSellAmount = AdHelper.roundValue(valueSellVolume - valueSellFee - valueSellTax, 0);
            // Profit is net proceeds minus the buy total, plus the cash dividend.
            double valueProfit = valueSellAmount - valueBuyTotal + valueCashLot;

            // Update values
            buyFeeView.setText(PriceUtil.integerFormat.format(valueBuyFee));
            buyAmountView.setText(PriceUtil.integerFormat.format(valueBuyTotal));
            sellFeeView.setText(PriceUtil.integerFormat.format(valueSellFee));
            sellTaxView.setText(PriceUtil.integerFormat.format(valueSellTax));
            sellAmountView.setText(PriceUtil.integerFormat.format(valueSellAmount));
            profitView.setText(PriceUtil.integerFormat.format(valueProfit));
            // The rate is profit over the buy total, shown as a percentage with two decimals.
            rateOfReturnView.setText(PriceUtil.twoDecimalFormat.format(valueProfit / valueBuyTotal * 100) + "%");
            shareAfterView.setText(PriceUtil.integerFormat.format(valueShareAfter));
            stockCostView.setText(PriceUtil.twoDecimalFormat.format(valueStockCost));
            cashView.setText(PriceUtil.integerFormat.format(valueCashLot));

            // Signal profit and loss
            if (valueProfit / valueBuyTotal * 100 > 0) {
                profitView.setTextColor(Color.RED);
                rateOfReturnView.setTextColor(Color.RED);
            } else if (valueProfit / valueBuyTotal * 100 != 0){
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
     * Lists the discount rules. Tapping a row sets targetButton's text to the rule's unit,
     * closes the dialog and recomputes.
     */
    private class RightsAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // One row per copied rule; records is refilled only when the picker opens.
            return records.size();
        }

        @Override
        public Object getItem(int position)
        {
            return records.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        class ViewHolder
        {
            TextView nameView;
            TextView valueView;
        }

        /**
         * Reuses convertView with a ViewHolder kept in its tag, so the child views are looked up
         * only when a row is first inflated. Returns null if anything throws.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try {
                ViewHolder holder;
                if (convertView == null)
                {
                    // Inflated with a null parent from the application context.
                    convertView = LayoutInflater.from(getActivity().getApplicationContext())
                            .inflate(R.layout.list_data, null);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) convertView.findViewById(R.id.text1);
                    holder.valueView = (TextView) convertView.findViewById(R.id.value1);
                    convertView.setTag(holder);
                } else
                {
                    holder = (ExRightsFragment.RightsAdapter.ViewHolder) convertView.getTag();
                }

                // Logs each bound position at debug level.
                Log.d("ExRightsFragment", String.valueOf(position));
                final UpdownRule rule = records.get(position);

                holder.nameView.setText(rule.unit);
                holder.valueView.setText(rule.description);

                // The listener is replaced on every bind, so a recycled row acts on its current
                // rule. targetButton is read when the row is tapped and still holds the discount
                // button whose click opened the picker.
                convertView.setOnClickListener(new View.OnClickListener() {
                                                   public void onClick(View v) {
                                                       targetButton.setText(rule.unit);
                                                       // dialog is the picker stored by showRecordPicker;
                                                       // it is dismissed before the recompute.
                                                       dialog.dismiss();
                                                       updateResults();
                                                   }

                                               }
                );

                return convertView;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

}
