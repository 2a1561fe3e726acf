/*
 * Calculates how a dividend changes a stock price. The user sets a base price, a cash dividend and
 * a stock dividend, each kept as the text of a button, and the screen shows the adjusted price,
 * the share count, the cost per share and the total cash. Tapping an input calls a select method,
 * which points targetButton and dialogTitle at that input and opens a keypad dialog. Each key goes
 * through appendDigit, and OK writes the value back and runs calculate, which parses the three
 * texts, saves them as settings and fills the four result views. On creation, setDefaultValues
 * restores the saved inputs before the first calculate.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import app.ads.Validatable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class DividendFragment extends androidx.fragment.app.Fragment
        implements Validatable {

    private FirebaseAnalytics analytics;
    private OnFragmentInteractionListener listener;
    /**
     * Constructing a java.util.Timer starts its background thread; onDestroy cancels it so that
     * thread ends with the fragment.
     */
    Timer timer = new Timer();
    List<Button> activeViews = new ArrayList<Button>();
    /**
     * The title, entered value and first-key flag are static, so every instance shares them; the
     * active button belongs to this screen. A select method must set targetButton and
     * dialogTitle before showDecimalDialog runs.
     */
    Button targetButton;
    private SysDataDao sysDataDao;
    private SysLovDao sysLovDao;
    private Button priceBeforeButton;
    private Button cashButton;
    private Button shareButton;
    private TextView priceAfterView;
    private TextView shareAfterView;
    private TextView stockCostView;
    private TextView cashView;
    private LinearLayout helpLayout;
    private ScrollView helpScrollView;
    private ImageView helpImageView;
    private Button closeButton;

    /**
     * Set each time the keypad opens and cleared by appendDigit after a key press, so only the
     * first key of a session replaces the text.
     */
    static boolean replaceOnNextInput = false;
    static String dialogTitle = "";
    static String inputValue = "";

    /**
     * Builds the keypad dialog for targetButton. It starts from the button's current text,
     * and OK writes the typed value back and recalculates.
     */
    private void showDecimalDialog() {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            builder.setTitle(dialogTitle);
            View dialogView = inflater.inflate(R.layout.dialog_decimal, null);
            builder.setView(dialogView);
            Button clearButton = (Button) dialogView.findViewById(R.id.btnClear);
            Button dotButton = (Button) dialogView.findViewById(R.id.btnDot);
            Button no0Button = (Button) dialogView.findViewById(R.id.btnNo0);
            Button no1Button = (Button) dialogView.findViewById(R.id.btnNo1);
            Button no2Button = (Button) dialogView.findViewById(R.id.btnNo2);
            Button no3Button = (Button) dialogView.findViewById(R.id.btnNo3);
            Button no4Button = (Button) dialogView.findViewById(R.id.btnNo4);
            Button no5Button = (Button) dialogView.findViewById(R.id.btnNo5);
            Button no6Button = (Button) dialogView.findViewById(R.id.btnNo6);
            Button no7Button = (Button) dialogView.findViewById(R.id.btnNo7);
            Button no8Button = (Button) dialogView.findViewById(R.id.btnNo8);
            Button no9Button = (Button) dialogView.findViewById(R.id.btnNo9);
            final TextView resultView = (TextView) dialogView.findViewById(R.id.resultTextView);
            // The dialog starts from the button's text with any percent sign removed, so a button
            // showing 100 opens the keypad with 100.
            resultView.setText(targetButton.getText().toString().replace("%", ""));
            clearButton.setText(AppStrings.clearLabel);
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clearing writes a single space rather than empty text; appendDigit and the
                    // OK handler both trim, so the space counts as empty and pressing OK then
                    // stores 0.
                    resultView.setText(" ");
                }
            });
            // All eleven keys share appendDigit, which reads the pressed key's own label, so the
            // label text is exactly what gets typed.
            no0Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { appendDigit(v, resultView); }
            });
            dotButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { appendDigit(v, resultView); }
            });
            no1Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { appendDigit(v, resultView); }
            });
            no2Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { appendDigit(v, resultView); }
            });
            no3Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { appendDigit(v, resultView); }
            });
            no4Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { appendDigit(v, resultView); }
            });
            no5Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { appendDigit(v, resultView); }
            });
            no6Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { appendDigit(v, resultView); }
            });
            no7Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { appendDigit(v, resultView); }
            });
            no8Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { appendDigit(v, resultView); }
            });
            no9Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { appendDigit(v, resultView); }
            });
            // The first digit typed replaces the shown value
            replaceOnNextInput = true;
            // The OK handler reads targetButton when it runs, so it must not change while the
            // dialog is open.
            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Trimming turns a cleared field (a single space) into empty text, which
                    // becomes 0 so that calculate can still parse it.
                    String result = resultView.getText().toString().trim();
                    inputValue = result.equals("") ? "0" : result;
                    // The button is written before calculate runs, because calculate reads all
                    // three inputs from the buttons' text rather than from inputValue.
                    targetButton.setText(inputValue);
                    calculate();
                }
            });
            // Cancel only closes the dialog; the button text and the saved setting stay as they
            // were.
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();

        } catch (Exception ex) {
        }
    }

    private void selectCash() {
        // Each select method sets the target and the title first, because showDecimalDialog reads
        // both while it builds the dialog.
        targetButton = cashButton;
        dialogTitle = "\u73fe\u91d1\u80a1\u5229";
        showDecimalDialog();
    }
    private void hideHelp() {
        // INVISIBLE hides the panel but keeps its space in the layout.
        helpLayout.setVisibility(View.INVISIBLE);
    }
    private void selectPrice() {
        targetButton = priceBeforeButton;
        dialogTitle = "\u57fa\u6e96\u65e5\u80a1\u50f9";
        showDecimalDialog();
    }
    private void selectShare() {
        targetButton = shareButton;
        dialogTitle = "\u80a1\u7968\u80a1\u5229";
        showDecimalDialog();
    }
    private void showHelp() {
        // Scrolls back to the top before showing, so the help panel opens at its start rather than
        // where it was last left.
        helpScrollView.scrollTo(0, 0);
        helpLayout.setVisibility(View.VISIBLE);
    }
    private void openMainFragment() {
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
    }
    /**
     * Fills the three inputs from stored settings. The given text (100, 1, 1) is the fallback,
     * which PriceUtil.setSettingText uses when no value is saved yet.
     */
    public void setDefaultValues() {
        try {
            // These keys are the ones calculate writes, so the inputs of the last calculation come
            // back on the next visit.
            PriceUtil.setSettingText(sysDataDao, priceBeforeButton, "DIVIDEND_PRICE_BEFORE", "100");
            PriceUtil.setSettingText(sysDataDao, cashButton, "DIVIDEND_CASH", "1");
            PriceUtil.setSettingText(sysDataDao, shareButton, "DIVIDEND_SHARE", "1");
        } catch (Exception ex) {
        }
    }
    public void recheckNetwork() {
        checkNetwork();
    }
    public void initExtras() {
    }

    public void calculate() {
		try {
            // All three values are parsed before any setting is saved, so if any text fails to
            // parse, Double.valueOf throws, the catch skips the save and the updates, and the
            // result views keep their old text.
            double priceBefore = Double.valueOf(priceBeforeButton.getText().toString());
            double cash = Double.valueOf(cashButton.getText().toString());
            double share = Double.valueOf(shareButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "DIVIDEND_PRICE_BEFORE", priceBeforeButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "DIVIDEND_CASH", cashButton.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "DIVIDEND_SHARE", shareButton.getText().toString());

            // The stock dividend is divided by 10, so each unit adds a tenth to the share count.
            // Example with the defaults 100, 1 and 1: (100 - 1) / (1 + 0.1) = 90.
            double priceAfter = (priceBefore - cash) / (1 + (share / 10));

            // Shares held after the stock dividend, starting from 1000; with a stock dividend of 1
            // this is 1000 + 100 * 1 = 1100.
            double shareAfter = 1000 + 100 * share;

			// Cash received on the same 1000 shares; a cash dividend of 1 gives 1 * 1000 = 1000.
			double totalCash = cash * 1000;

            // The outlay for the 1000 shares less the cash, spread over the new share count:
            // (100000 - 1000) / 1100 = 90. Algebraically this equals priceAfter.
            double stockCost = (priceBefore * 1000 - totalCash) / shareAfter;

            // Prices use PriceUtil's two-decimal format, and the share count and the cash total
            // use its integer format.
            priceAfterView.setText(PriceUtil.twoDecimalFormat.format(priceAfter));

            shareAfterView.setText(PriceUtil.integerFormat.format(shareAfter));

            stockCostView.setText(PriceUtil.twoDecimalFormat.format(stockCost));

            cashView.setText(PriceUtil.integerFormat.format(totalCash));

            shareAfterView.setTextColor(Color.RED);
            cashView.setTextColor(Color.RED);
        } catch (Exception ex) {}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag, the system would not call onCreateOptionsMenu and
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        AdHelper.statusText = "DividendFragment";
        analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        params.putString("Method", "onCreate");
        analytics.logEvent("DividendFragment", params);
        // The DAOs must exist before setDefaultValues and calculate run, since both read or write
        // settings through sysDataDao.
        sysDataDao = new SysDataDao(getActivity());
        sysLovDao = new SysLovDao(getActivity());
        // Assign views
        priceBeforeButton = (Button) getView().findViewById(R.id.btnPriceBuy);
        cashButton = (Button) getView().findViewById(R.id.btnCash);
        shareButton = (Button) getView().findViewById(R.id.btnShare);
        priceAfterView = (TextView) getView().findViewById(R.id.textViewPriceAfter);
        shareAfterView = (TextView) getView().findViewById(R.id.textViewShareAfter);
        stockCostView = (TextView) getView().findViewById(R.id.textViewStockCost);
        cashView = (TextView) getView().findViewById(R.id.textViewCash);
        helpLayout = (LinearLayout) getView().findViewById(R.id.LinearLayoutHelp);
        helpScrollView = (ScrollView) getView().findViewById(R.id.ScrollViewHelp);
        helpImageView = (ImageView) getView().findViewById(R.id.ImageViewHelp);
        closeButton = (Button) getView().findViewById(R.id.btnClose);
        // Listeners
        priceBeforeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { selectPrice(); }
        });
        cashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectCash();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { selectShare(); }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHelp();
            }
        });

        // The help panel starts hidden, and the menu's help item shows it.
        helpLayout.setVisibility(View.INVISIBLE);
        // The drawable is found by name at runtime; getIdentifier returns 0 when no such resource
        // exists.
        helpImageView.setImageResource(getResources().getIdentifier("activity_dividend", "drawable", getActivity().getPackageName()));
        // Init extras
        initExtras();
        // Check network
        recheckNetwork();
        PriceUtil.loadUpdownDiscounts(sysLovDao);
        // Set default values
        setDefaultValues();
        // The first calculate fills the results from the restored inputs and saves those inputs
        // back.
        calculate();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement this interface, which declares no methods. Any other
        // host fails at attach time with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public boolean isValid() {
        // Navigates to the main screen as a side effect and always reports true.
        NavigationHelper.showFragment(getActivity(), "MainFragment", "replace");
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The arguments are read, but their values are discarded.
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the shared fragment menu, whose home and help items are handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dividend, container, false);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.home:
                openMainFragment();
                return true;
            // Menu item R.id.help opens the help panel. R.id.home returns to the main screen.
            case R.id.help:
                showHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    public void appendDigit(View v, final TextView resultView)
    {
        try {
            // A view's own id finds that same view, so clickedButton is the button that was pressed.
            Button clickedButton = (Button) v.findViewById(v.getId());
            String currentInput = resultView.getText().toString().trim();
            String digit = clickedButton.getText().toString().trim();
            // Example: the dialog opens showing 100. Pressing 5 gives 5, not 1005, because the
            // flag is still set. Pressing 0 next gives the candidate 50.
            String newInput = replaceOnNextInput ? digit : currentInput + digit;
            // PriceUtil.filterInput receives the old text, the key and the candidate, along with
            // two limits of 4, and only its return value is shown.
            newInput = PriceUtil.filterInput(currentInput, digit, newInput, 4, 4);
            resultView.setText(newInput);
            replaceOnNextInput = false;
        } catch (Exception ex) {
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
        timer.cancel();
    }
    public boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A short toast appears when AdHelper reports no connection. recheckNetwork ignores the
        // returned value, and the calculation does not use it.
        boolean isNetwork = AdHelper.isNetworkAvailable(cm);
        if (!isNetwork) {
            Toast.makeText(getActivity(), AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
        }
        return isNetwork;
    }
    /**
     * Has no members; onAttach only uses it to check the host's type.
     */
    public interface OnFragmentInteractionListener {
    }
}
