/*
 * Runs the settings screen. onCreate loads a banner ad, looks up the views and checks the radio
 * buttons that match AdHelper.lang and the stored rounding mode. It then warns when offline and
 * fills the two value buttons from stored settings. Radio changes update AdHelper's shared fields
 * and store them at once. Both value buttons open one number-pad dialog driven by the shared
 * fields targetButton, dialogTitle and replaceOnNextInput. The dialog's OK writes the result onto
 * the button and then stores both button texts. Ad events reach AdHelper.onAdEvent twice: once at
 * once, and again after AppConfig.adDelay through delayTimer and uiHandler.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import app.ads.AdHelper;
import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.PriceUtil;
import app.ads.SysDataDao;
import app.ads.SysLovDao;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Settings screen for language, rounding mode, minimal fee and daily limit percent. Each change is
 * written to sysDataDao as soon as it is made, so there is no separate save step when the screen
 * closes.
 */
public class SystemActivity extends AppCompatActivity {
    private TextView titleView;
    private TextView langLabel;
    private RadioGroup langGroup;
    private RadioButton zhtButton;
    private RadioButton zhcButton;
    private RadioGroup roundGroup;
    private RadioButton roundUpButton;
    private RadioButton roundHalfUpButton;

    private Button minimalFeeButton;
    private Button upDownLimitButton;

    private SysDataDao sysDataDao;
    private SysLovDao sysLovDao;
    /**
     * State shared by both number dialogs. editMinimalFee and editLimit must set
     * targetButton and dialogTitle before calling showNumberDialog, because the dialog and its OK
     * handler read them from here.
     */
    static String inputValue = "";
    Button targetButton;
    /**
     * True right after the dialog opens, so the first digit replaces the shown value; any digit
     * press or a back press sets it false, so later digits append.
     */
    static boolean replaceOnNextInput = false;
    static String dialogTitle = "";
    /**
     * When true, onDigitPressed accepts a key only if the combined string parses as a non-negative
     * int; while false, digits are added with no check.
     */
    static boolean nonNegativeOnly;
    private FirebaseAnalytics analytics;
    /**
     * Holds the pending delayed ad task; scheduleMessage replaces it on each event and onDestroy
     * cancels it.
     */
    Timer delayTimer = new Timer();

    //entry
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system);

        AdHelper.isTestDevice(getApplicationContext());

        final AdView bannerView = (AdView) this.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        // A load reports whether AdHelper allows an ad now, and a close reports false;
        // scheduleMessage also repeats each event after the delay.
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                boolean canShow = AdHelper.shouldShowAd(SystemActivity.this);
                scheduleMessage(canShow, "onAdLoaded");
            }

            @Override
            public void onAdClosed() {
                scheduleMessage(false, "onAdClosed");
            }

            @Override
            public void onAdImpression() {
                // Each impression is logged per screen class and added to AdHelper's shared count.
                analytics.logEvent("AD_" + getLocalClassName(), null);
                AdHelper.shownCount += 1;
            }
        });
        // The request is sent only when AdHelper allows ads for this view.
        if (AdHelper.canShowAd(this, bannerView)) bannerView.loadAd(request);

        getSupportActionBar().setTitle(AppStrings.appName);
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("Method", "onCreate");
        analytics.logEvent("SystemActivity", bundle);

        // Both DAOs must exist before the listeners, applyRoundingMode and the loaders below run,
        // since each reads or writes through them.
        sysDataDao = new SysDataDao(this);
        sysLovDao = new SysLovDao(this);

        titleView = (TextView) this.findViewById(R.id.textViewTitle);
        langLabel = (TextView) this.findViewById(R.id.textViewLang);

        langGroup = (RadioGroup) this.findViewById(R.id.radioGroupLang);
        zhtButton = (RadioButton) this.findViewById(R.id.radioButton_ZHT);
        zhcButton = (RadioButton) this.findViewById(R.id.radioButton_ZHC);

        roundGroup = (RadioGroup) this.findViewById(R.id.radioGroupRound);
        roundUpButton = (RadioButton) this.findViewById(R.id.radioButton_UP);
        roundHalfUpButton = (RadioButton) this.findViewById(R.id.radioButton_HALF_UP);

        minimalFeeButton = (Button) this.findViewById(R.id.btnMinimalFee);
        upDownLimitButton = (Button) this.findViewById(R.id.btnUpDownLimit);

        minimalFeeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMinimalFee();
            }
        });

        upDownLimitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editLimit();
            }
        });

        // Labels are set first; the switch checks only ZHT or ZHC, and any other value of
        // AdHelper.lang leaves the radio buttons as the layout set them.
        updateTexts();
        switch (AdHelper.lang.toUpperCase()) {
            case "ZHT":
                this.zhtButton.setChecked(true);
                break;
            case "ZHC":
                this.zhcButton.setChecked(true);
                break;
        }

        // Attached only after the initial check, so restoring the saved language does not fire it
        // and store the setting again.
        RadioGroup.OnCheckedChangeListener langListener = new RadioGroup.
                OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButton_ZHT:
                        AdHelper.lang = "ZHT";
                        break;
                    case R.id.radioButton_ZHC:
                        AdHelper.lang = "ZHC";
                        break;
                }
                analytics.logEvent("LANG_" + AdHelper.lang, null);
                // Stores the chosen language, then reapplies the labels through updateTexts.
                AdHelper.saveLanguage(sysDataDao);
                updateTexts();
            }
        };
        langGroup.setOnCheckedChangeListener(langListener);

        RadioGroup.OnCheckedChangeListener roundListener = new RadioGroup.
                OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButton_UP:
                        AdHelper.roundingMode = "ROUND_UP";
                        break;
                    case R.id.radioButton_HALF_UP:
                        AdHelper.roundingMode = "ROUND_HALF_UP";
                        break;
                }
                // Stored under roundMethodKey, the key applyRoundingMode reads back on the next
                // visit.
                PriceUtil.updateSetting(sysDataDao, PriceUtil.roundMethodKey, AdHelper.roundingMode);
                analytics.logEvent("ROUND_" + AdHelper.roundingMode, null);
            }
        };
        roundGroup.setOnCheckedChangeListener(roundListener);
        // Runs after roundListener is attached, so a setChecked call that changes the checked
        // button fires the listener, which stores the same mode again and logs a ROUND_ event.
        applyRoundingMode();

        // Check if connection is available.
        checkConnectionWarning();

        // init data
        PriceUtil.loadUpdownDiscounts(sysLovDao);
        loadFees();
    }

    private void editMinimalFee() {
        // targetButton and the title must be set before showNumberDialog, because the dialog and
        // its OK handler read both shared fields.
        targetButton = minimalFeeButton;
        dialogTitle = "\u5238\u5546\u6700\u4f4e\u624b\u7e8c\u8cbb(\u5143)";
        showNumberDialog();
    }

    private void editLimit() {
        // This button shows its value with a % suffix, which showNumberDialog strips and the OK
        // handler adds back.
        targetButton = upDownLimitButton;
        dialogTitle = "\u80a1\u7968\u6f32\u8dcc\u505c\u9650\u5236(%)";
        showNumberDialog();
    }

    /**
     * Stores the text of both buttons on every OK, whichever one was edited; the limit text is
     * stored with its % suffix.
     */
    private void saveFees() {
        PriceUtil.updateSetting(sysDataDao, PriceUtil.minimalFeeKey, minimalFeeButton.getText().toString());
        PriceUtil.updateSetting(sysDataDao, PriceUtil.dailyLimitPercentKey, upDownLimitButton.getText().toString());
    }

    private void closeScreen() {
        this.finish();
    }

    private void showNumberDialog() {
        // number pad
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        dialogBuilder.setTitle(dialogTitle);
        // Inflated with a null parent because the dialog provides its own container through
        // setView.
        View dialogView = inflater.inflate(R.layout.dialog_number, null);
        dialogBuilder.setView(dialogView);

        final Button clearButton = (Button) dialogView.findViewById(R.id.btnClear);
        final Button backButton = (Button) dialogView.findViewById(R.id.btnBack);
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
        // Starts from the button's current value without the percent sign, so 10% shows as 10.
        resultView.setText(targetButton.getText().toString().replace("%", ""));

        clearButton.setText(AppStrings.clearLabel);
        backButton.setText(AppStrings.backLabel);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single space, not an empty string, is shown; every reader trims it, so the OK
                // handler treats it as empty and saves 0.
                resultView.setText(" ");
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = resultView.getText().toString().trim();
                // Drops the last character of the trimmed text: 125 becomes 12, and a lone 5
                // becomes a single space.
                if (text.length() >= 1) {
                    text = text.substring(0, text.length() - 1);
                    if (text.equals("")) {
                        text = " ";
                    }
                    resultView.setText(text);
                    // The next digit is added to what is left.
                    replaceOnNextInput = false;
                }
            }
        });
        // Every digit key calls onDigitPressed with the same resultView, so key presses build one
        // shared value.
        btnNo0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDigitPressed(view, resultView);
            }
        });
        btnNo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDigitPressed(view, resultView);
            }
        });
        btnNo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDigitPressed(view, resultView);
            }
        });
        btnNo3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDigitPressed(view, resultView);
            }
        });
        btnNo4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDigitPressed(view, resultView);
            }
        });
        btnNo5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDigitPressed(view, resultView);
            }
        });
        btnNo6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDigitPressed(view, resultView);
            }
        });
        btnNo7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDigitPressed(view, resultView);
            }
        });
        btnNo8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDigitPressed(view, resultView);
            }
        });
        btnNo9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDigitPressed(view, resultView);
            }
        });

        // Set after the keys are wired but before show, so with 10 shown, pressing 7 gives 7 and a
        // second 7 gives 77.
        replaceOnNextInput = true;
        dialogBuilder.setPositiveButton(AppStrings.okLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A blank or cleared field is saved as 0 rather than as an empty string.
                        String value = resultView.getText().toString().trim();
                        if (value.equals(""))
                            inputValue = "0";
                        else
                            inputValue = value;

                        // An identity check picks the format: only the limit button gets %
                        // appended, so 7 becomes 7%.
                        if (targetButton == upDownLimitButton)
                            targetButton.setText(inputValue + "%");
                        else
                            targetButton.setText(inputValue);
                        // save
                        saveFees();
                    }
                });
        // Cancel closes the dialog without touching the button or any stored value.
        dialogBuilder.setNegativeButton(AppStrings.cancelLabel,
                new DialogInterface.
                        OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        dialogBuilder.show();
    }

    public void onDigitPressed(View view, TextView resultView) {
        // view is the pressed key, so this lookup finds the key itself, and its label is the digit
        // to add.
        Button target = (Button) view.findViewById(view.getId());
        String existValue = resultView.getText().toString().trim();
        String targetValue = target.getText().toString().trim();
        String value = targetValue;
        // Replaces or appends: with 12 shown and key 3 pressed, value is 3 on the first press
        // after opening and 123 afterwards.
        if (!replaceOnNextInput)
            value = existValue + targetValue;

        if (nonNegativeOnly) {
            // accept only non-negative integers
            try {
                // A value that cannot be parsed, such as one beyond int range, is caught, and the
                // field keeps its previous text.
                int intValue = Integer.valueOf(value).intValue();
                if (intValue >= 0)
                    resultView.setText(value);
                else
                    Toast.makeText(SystemActivity.this, AppStrings.invalidNumberMsg,
                            Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            resultView.setText(value);

        // Cleared after every press, including a rejected one, so from then on digits append.
        replaceOnNextInput = false;
    }

    public boolean checkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Shows the network error toast when offline, so callers only need the boolean.
        boolean result = AdHelper.isNetworkAvailable(cm);
        if (!result) {
            Toast.makeText(SystemActivity.this, AppStrings.networkErrorMsg,
                    Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Sets each button from its stored setting or the PriceUtil default; any failure is swallowed,
     * leaving the layout's text.
     */
    public void loadFees() {
        try {
            PriceUtil.setSettingText(sysDataDao, minimalFeeButton, PriceUtil.minimalFeeKey, PriceUtil.defaultMinimalFee);
            PriceUtil.setSettingText(sysDataDao, upDownLimitButton, PriceUtil.dailyLimitPercentKey, PriceUtil.defaultRatePercent);
        } catch (Exception e) {
        }
    }

    public void checkConnectionWarning() {
        // Called for its toast; the returned boolean is discarded.
        checkConnection();
    }

    public void scheduleMessage(boolean canShow, final String eventType) {
        // Reports the event at once with canShow, then the task below reports it again with true
        // after AppConfig.adDelay milliseconds.
        AdHelper.onAdEvent(SystemActivity.this, canShow, eventType);

        TimerTask doAsyncTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("eventType", eventType);
                msg.setData(b);
                uiHandler.sendMessage(msg);
            }
        };

        // A cancelled Timer cannot take new tasks, so it is recreated; cancelling first drops any
        // pending task, so quick events deliver only the last.
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer.purge();
            delayTimer = new Timer();
        }
        delayTimer.schedule(doAsyncTask, AppConfig.adDelay); //delay in milliseconds
    }

    /**
     * The catch covers a missing action bar or views that are not yet looked up.
     */
    public void updateTexts() {
        try {
            getSupportActionBar().setTitle(AppStrings.appName);
            titleView.setText(AppStrings.systemSettingsTitle);
            langLabel.setText(AppStrings.languageLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored mode, defaulting to roundHalfUpMode, into AdHelper.roundingMode; any value
     * other than ROUND_UP falls to the half-up branch.
     */
    public void applyRoundingMode() {
        try {
            AdHelper.roundingMode = PriceUtil.getSettingValue(sysDataDao, PriceUtil.roundMethodKey,
                    PriceUtil.roundHalfUpMode);
            switch (AdHelper.roundingMode) {
                case "ROUND_UP":
                    this.roundUpButton.setChecked(true);
                    this.roundHalfUpButton.setChecked(false);
                    break;
                case "ROUND_HALF_UP":
                default:
                    this.roundHalfUpButton.setChecked(false);
                    this.roundHalfUpButton.setChecked(true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created without a Looper argument, so it runs on the thread that built the activity, which
     * moves the delayed ad event off the timer thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String value = data.getString("eventType");
            AdHelper.onAdEvent(SystemActivity.this, true, value);
        }
    };

    @Override
    public void onBackPressed() {
        // Just finishes; every value was already stored when it was changed.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // home item closes this screen
        MenuItem addItem = menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, AppStrings.mainScreen);
        addItem.setIcon(R.drawable.home);
        menu.getItem(0).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ((item.getItemId())) {
            // The home item closes the screen, just like back.
            case Menu.FIRST:
                closeScreen();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer's thread so a pending ad task does not fire after the activity is gone.
        delayTimer.cancel();
    }

}
