/*
 * Builds a sell-price table for a stock position from an entered buy price, share count, fee rate,
 * fee discount, tax rate and step mode. recalculate turns these into 21 rows, from step +10 down
 * to -10, each holding sell price, change, sell fee, tax, net income and buy cost, and RowAdapter
 * draws them. Each input button opens a keypad dialog or a picker list. The select methods first
 * set the shared targetButton and dialogTitle, and the dialog's OK handler or a list row's click
 * writes the new text back to that button and runs recalculate again. recalculate also saves every
 * button's text as a setting, which loadSettings puts back on the next start, while banner ad
 * callbacks run through a Timer and a Handler beside the calculator.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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
import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.FeeBreakdown;
import app.ads.PriceUtil;
import app.ads.SysDataDao;
import app.ads.SysLovDao;
import app.ads.UpdownRule;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The input values live only as button labels and are parsed from those labels whenever they are
 * needed. If the price, share, fee or tax label does not parse as a number after "%" is removed,
 * recalculate throws inside its try before it clears any rows, so the table keeps showing the
 * previous result.
 */
public class UpDownActivity extends AppCompatActivity {

    /**
     * A cancelled Timer cannot take new tasks, so scheduleStatus replaces this Timer on each call.
     * onStop cancels whichever Timer is current at that point.
     */
    Timer timer = new Timer();
    private FirebaseAnalytics analytics; //谷歌數據分析

    /**
     * sysLovDao is handed to PriceUtil to load the discount and method lists, and sysDataDao is
     * used for the UPDOWN_* settings and the minimum fee.
     */
    private SysLovDao sysLovDao;
    private SysDataDao sysDataDao;

    private Button buttonPrice;
    private Button buttonShare;
    private Button buttonDiscount;
    private Button buttonFee;
    private Button buttonTax;
    private Button buttonMethod;
    private LinearLayout helpLayout;
    private ScrollView helpScroll;
    private ImageView helpImage;

    private Button btnClose;
    private ListView updownListView;

    /**
     * Table rows. recalculate clears and refills this list, and RowAdapter reads it directly on
     * every bind.
     */
    private List<FeeBreakdown> updownItems = new ArrayList<>();

    /**
     * Holds the picker list dialog that is currently shown, so that resizeDialog can size it and a
     * list row's click can dismiss it. The keypad dialogs are shown without being stored here.
     */
    AlertDialog dialog = null;
    /**
     * Rows of whichever picker is open. showDiscountList and showMethodList each clear this list
     * and refill it from PriceUtil before ResultAdapter reads it, so both pickers share one list
     * and one adapter class.
     */
    private List<UpdownRule> rules = new ArrayList<UpdownRule>();


    /**
     * The dialog and list handlers read targetButton when they fire, not when the dialog was
     * built, so it must still name the button that opened the dialog.
     */
    Button targetButton;
    /**
     * Being static, this field and the ones below are shared by every instance of the activity,
     * and they carry state between the select methods, the dialog handlers and recalculate.
     */
    static String dialogTitle = "";
    /**
     * Set by recalculate to "percent" when the method button reads "依百分比" and to "price" for any
     * other text. RowAdapter reads it to choose how to format the change column.
     */
    static String displayMode = "";
    /**
     * Floor applied to each fee while the discount is above zero, loaded by loadSettings. Until
     * that load succeeds it stays 0.0, so the floor has no effect on non-negative fees.
     */
    static double minFee;
    /**
     * Last confirmed keypad text, trimmed. A blank entry is turned into "0" before it is written
     * to the button.
     */
    static String inputValue = "";
    /**
     * Set to true just before a keypad dialog opens, so the first key replaces the prefilled
     * value. A handled digit, dot or backspace sets it false so that later keys append.
     */
    static boolean replaceOnNextInput;
    /**
     * When true, appendNumberDigit shows a candidate only if it parses as an int of zero or more.
     * This class only reads the flag, and its default is false.
     */
    static boolean nonNegativeOnly;

    public UpDownActivity() {

        //未使用的訊息處理程式
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                msg.getData().getString("value");
            }
        };
    }

    //取得報價顏色
    private int priceColor(double basePrice, double value) {

        // Gives red when value is above basePrice, black when the two are exactly equal, and a
        // dark green otherwise. For example, basePrice 100 with value 99.5 gives the green.
        // Equality is exact double comparison.
        int priceColor = 0;

        try {

            if (value > basePrice)
                priceColor = Color.RED;
            else if (value == basePrice)
                priceColor = Color.BLACK;
            else
                priceColor = Color.parseColor("#088A08");
                
        } catch (Exception e) {

        }

        return priceColor;
    }

    //隱藏說明
    private void hideHelp() {

        // INVISIBLE keeps the help layout's space in the layout, unlike GONE. onBackPressed checks
        // for VISIBLE to decide between hiding help and finishing the activity.
        helpLayout.setVisibility(View.INVISIBLE);
    }

    //選擇折扣
    private void selectDiscount() {

        // targetButton must be set before the list opens, because a list row writes its unit into
        // whatever targetButton holds when the row is clicked. showDiscountList sets dialogTitle
        // again to the same text.
        targetButton = buttonDiscount;
        dialogTitle = "手續費折扣";
        showDiscountList();

    }

    //選擇手續費
    private void selectFee() {

        // Opens the decimal keypad. Because targetButton is buttonFee, the OK handler appends "%",
        // so an entry of 0.6 is stored as "0.6%", and recalculate strips the sign before parsing.
        targetButton = buttonFee;
        dialogTitle = "手續費";
        showDecimalDialog();

    }

    //選擇單位
    private void selectMethod() {

        // dialogTitle is not set here because showMethodList assigns its own title before building
        // the dialog.
        targetButton = buttonMethod;
        showMethodList();

    }

    //選擇價格
    private void selectPrice() {

        // The price uses the decimal keypad, whose keys go through PriceUtil.filterInput with 4
        // and 4 as its last two arguments. The OK handler writes the result without a "%" suffix.
        targetButton = buttonPrice;
        dialogTitle = "買入價格";
        showDecimalDialog();

    }

    //選擇股數
    private void selectShare() {

        // Shares use the integer keypad. recalculate divides the share count by 1000, so 1000
        // shares count as 1.0 in its formulas.
        targetButton = buttonShare;
        dialogTitle = "買入股數(1張=1000股)";
        showNumberDialog();

    }

    //選擇稅
    private void selectTax() {

        // Tax reuses the decimal keypad but inflates the dialog_tax layout, whose preset buttons
        // fill in 3, 1 or 1.5. The confirmed value gets a "%" suffix.
        targetButton = buttonTax;
        dialogTitle = "交易稅";
        showDecimalDialog();
    }

    /**
     * Sizes the stored picker dialog to the screen width minus 300 pixels and half the screen
     * height. On a 1080 by 2340 screen that gives 780 by 1170. It has to run after builder.show()
     * has assigned dialog, and any exception thrown here is swallowed.
     */
    private void resizeDialog()
    {
        try {

            //取得螢幕解析度
            DisplayMetrics displaymetrics = new DisplayMetrics();
            // getMetrics fills the passed DisplayMetrics in place with the default display's size
            // in pixels.
            this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenWidth = (displaymetrics.widthPixels);
            int screenHeight = (displaymetrics.heightPixels);

            //重置dialog解析度
            dialog.getWindow().setLayout(screenWidth - 300, screenHeight / 2);

        } catch (Exception ex) {
        }

    }

    //顯示使用說明
    private void showHelp() {

        //問號圖
        helpScroll.scrollTo(0,0);
        // The scroll reset just above runs before the help is shown, so the help opens at its top
        // every time.
        helpLayout.setVisibility(View.VISIBLE);

    }

    //離開程式
    private void closeActivity() {
        // finish ends only this activity. onStop then runs and cancels the current ad Timer.
        this.finish();
    }


    //顯示輸入對話盒-小數點(含百分比)
    private void showDecimalDialog() {

        // The starting text is the button's text with "%" removed. replaceOnNextInput is set to true before
        // the dialog shows, so the first key replaces that value and later keys append to it.
        try {

            //內容配置
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            //內容對話方塊
            LayoutInflater inflater = getLayoutInflater();

            //對話標題
            builder.setTitle(dialogTitle);

            //內容
            View contentView;

            //檢視
            if (targetButton == buttonTax) {

                // findViewById returns null for any id the inflated layout lacks. The three preset
                // buttons get listeners only in the tax branch below, so the plain decimal layout
                // does not need to contain them.
                contentView = inflater.inflate(R.layout.dialog_tax, null);

            }
            else {

                contentView = inflater.inflate(R.layout.dialog_decimal, null);

            }
            builder.setView(contentView);

            //清除數字
            final Button btnClear = (Button) contentView.findViewById(R.id.btnClear);

            //點
            final Button btnDot = (Button) contentView.findViewById(R.id.btnDot);

            //0-9
            final Button btnNo0 = (Button) contentView.findViewById(R.id.btnNo0);
            final Button btnNo1 = (Button) contentView.findViewById(R.id.btnNo1);
            final Button btnNo2 = (Button) contentView.findViewById(R.id.btnNo2);
            final Button btnNo3 = (Button) contentView.findViewById(R.id.btnNo3);
            final Button btnNo4 = (Button) contentView.findViewById(R.id.btnNo4);
            final Button btnNo5 = (Button) contentView.findViewById(R.id.btnNo5);
            final Button btnNo6 = (Button) contentView.findViewById(R.id.btnNo6);
            final Button btnNo7 = (Button) contentView.findViewById(R.id.btnNo7);
            final Button btnNo8 = (Button) contentView.findViewById(R.id.btnNo8);
            final Button btnNo9 = (Button) contentView.findViewById(R.id.btnNo9);

            //輸入數值
            final TextView resultTextView = (TextView) contentView.findViewById(R.id.resultTextView);

            //按鈕-一般
            final Button btnNormal = (Button) contentView.findViewById(R.id.btnNormal);

            //按鈕-ETF
            final Button btnETF = (Button) contentView.findViewById(R.id.btnETF);

            //按鈕-當沖
            final Button btnDayTrade = (Button) contentView.findViewById(R.id.btnDayTrade);

            //設定初值
            resultTextView.setText(targetButton.getText().toString().replace("%", ""));

            //清除
            btnClear.setText(AppStrings.clearLabel);
            // Clearing writes a single space rather than an empty string. Both trim to empty, so
            // the next key starts from nothing and OK turns the blank into "0". Clearing leaves
            // replaceOnNextInput as it was.
            btnClear.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {

                    //清除數值
                    resultTextView.setText(" ");

                }
            });

            //按鈕-0:
            btnNo0.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    // The clicked view is passed along, and appendDecimalDigit uses that view's
                    // label as the character to add. A key's text, not its id, therefore decides
                    // what is typed.
                    appendDecimalDigit(v, resultTextView);

                }
            });

            //按鈕-.:
            btnDot.setOnClickListener(new Button.OnClickListener() {

                // The dot goes through the same path as the digits. This code does not check dots
                // itself, and the text that PriceUtil.filterInput returns is what gets shown.
                public void onClick(View v) {
                    appendDecimalDigit(v, resultTextView);

                }
            });

            //按鈕-1:
            btnNo1.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendDecimalDigit(v, resultTextView);

                }
            });

            //按鈕-2:
            btnNo2.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendDecimalDigit(v, resultTextView);

                }
            });

            //按鈕-3:
            btnNo3.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendDecimalDigit(v, resultTextView);

                }
            });

            //按鈕-4:
            btnNo4.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendDecimalDigit(v, resultTextView);

                }
            });

            //按鈕-5:
            btnNo5.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendDecimalDigit(v, resultTextView);

                }
            });

            //按鈕-6:
            btnNo6.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendDecimalDigit(v, resultTextView);

                }
            });

            //按鈕-7:
            btnNo7.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendDecimalDigit(v, resultTextView);

                }
            });

            //按鈕-8:
            btnNo8.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendDecimalDigit(v, resultTextView);

                }
            });

            //按鈕-9:
            btnNo9.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendDecimalDigit(v, resultTextView);

                }
            });

            //選擇稅
            if (targetButton == buttonTax) {

                //一般
                btnNormal.setOnClickListener(new Button.OnClickListener() {

                    // Presets set the text directly and leave replaceOnNextInput alone. If no key
                    // has been pressed yet, a digit typed after choosing "3" still replaces it.
                    // After an earlier key press, typing 5 would give "35".
                    public void onClick(View v) {

                        resultTextView.setText("3");

                    }
                });

                //ETF
                btnETF.setOnClickListener(new Button.OnClickListener() {

                    public void onClick(View v) {

                        resultTextView.setText("1");

                    }
                });

                //當沖
                btnDayTrade.setOnClickListener(new Button.OnClickListener() {

                    public void onClick(View v) {

                        resultTextView.setText("1.5");

                    }
                });

            }

            //新輸入項目
            replaceOnNextInput = true;

            //確定
            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                // Fee and tax keep a "%" suffix that recalculate removes before parsing, while
                // price gets the bare number. For example, a fee entry of 0.6 becomes "0.6%", and
                // a blank price entry becomes "0". recalculate then saves the new text and redraws
                // the table.
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //最新輸入值
                    inputValue = resultTextView.getText().toString().trim();

                    //空白視為0
                    if (inputValue.equals(""))
                        inputValue = "0";

                    //手續費與稅加上百分比
                    if (targetButton == buttonFee || targetButton == buttonTax)
                        targetButton.setText(inputValue + "%");
                    else
                        targetButton.setText(inputValue);

                    //重新計算
                    recalculate();

                }
            });

            //取消
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                // Cancel leaves the target button's text and the table unchanged, and anything
                // typed on the keypad is discarded.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 您按了取消按鈕
                }
            });

            //顯示
            builder.show();

        } catch (Exception ex) {

        }


    }

    //顯示輸入對話盒-數字
    private void showNumberDialog() {

        // Follows the same flow as showDecimalDialog, but the layout has a backspace key instead
        // of a dot, and digits go through appendNumberDigit, which applies no digit-count filter.
        try {

            //內容配置
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            //內容對話方塊
            LayoutInflater inflater = getLayoutInflater();

            //對話標題
            builder.setTitle(dialogTitle);

            //內容
            View contentView = null;


            //檢視
            if (targetButton == buttonTax) {

                contentView = inflater.inflate(R.layout.dialog_tax, null);

            }
            else {

                contentView = inflater.inflate(R.layout.dialog_number, null);

            }

            builder.setView(contentView);

            //清除數字
            final Button btnClear = (Button) contentView.findViewById(R.id.btnClear);

            //倒退
            final Button btnBack = (Button) contentView.findViewById(R.id.btnBack);

            //0-9
            final Button btnNo0 = (Button) contentView.findViewById(R.id.btnNo0);
            final Button btnNo1 = (Button) contentView.findViewById(R.id.btnNo1);
            final Button btnNo2 = (Button) contentView.findViewById(R.id.btnNo2);
            final Button btnNo3 = (Button) contentView.findViewById(R.id.btnNo3);
            final Button btnNo4 = (Button) contentView.findViewById(R.id.btnNo4);
            final Button btnNo5 = (Button) contentView.findViewById(R.id.btnNo5);
            final Button btnNo6 = (Button) contentView.findViewById(R.id.btnNo6);
            final Button btnNo7 = (Button) contentView.findViewById(R.id.btnNo7);
            final Button btnNo8 = (Button) contentView.findViewById(R.id.btnNo8);
            final Button btnNo9 = (Button) contentView.findViewById(R.id.btnNo9);

            //輸入數值
            final TextView resultTextView = (TextView) contentView.findViewById(R.id.resultTextView);

            //按鈕-一般
            final Button btnNormal = (Button) contentView.findViewById(R.id.btnNormal);

            //按鈕-ETF
            final Button btnETF = (Button) contentView.findViewById(R.id.btnETF);

            //按鈕-當沖
            final Button btnDayTrade = (Button) contentView.findViewById(R.id.btnDayTrade);


            //設定初值
            resultTextView.setText(targetButton.getText().toString().replace("%", ""));

            //清除
            btnClear.setText(AppStrings.clearLabel);
            btnClear.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {

                    //清除數值
                    resultTextView.setText(" ");

                }
            });

            //倒退
            btnBack.setText(AppStrings.backLabel);
            // Backspace works on the trimmed text, so a cleared field (a single space) has length
            // 0 and the key does nothing. Pressing it on "1000" gives "100". Pressing it on "5"
            // leaves a single space, which OK later confirms as "0".
            btnBack.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {

                    //目前輸入值
                    String currentValue = resultTextView.getText().toString().trim();

                    //修改
                    if (currentValue.length() >= 1) {

                        //去掉末端字元
                        String newValue = currentValue.substring(0, currentValue.length() - 1);


                        //空白時保留一個空格
                        if (newValue.equals("")) {

                            newValue = " ";

                        }

                        //設定值
                        resultTextView.setText(newValue);
                        // The next digit is added to what is left.
                        replaceOnNextInput = false;

                    }

                }
            });

            //按鈕-0:
            btnNo0.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    // Every digit key goes through appendNumberDigit, which uses the pressed key's
                    // label as the digit.
                    appendNumberDigit(v, resultTextView);

                }
            });

            //按鈕-1:
            btnNo1.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendNumberDigit(v, resultTextView);

                }
            });

            //按鈕-2:
            btnNo2.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendNumberDigit(v, resultTextView);

                }
            });

            //按鈕-3:
            btnNo3.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendNumberDigit(v, resultTextView);

                }
            });

            //按鈕-4:
            btnNo4.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendNumberDigit(v, resultTextView);

                }
            });

            //按鈕-5:
            btnNo5.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendNumberDigit(v, resultTextView);

                }
            });

            //按鈕-6:
            btnNo6.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendNumberDigit(v, resultTextView);

                }
            });

            //按鈕-7:
            btnNo7.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendNumberDigit(v, resultTextView);

                }
            });

            //按鈕-8:
            btnNo8.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendNumberDigit(v, resultTextView);

                }
            });

            //按鈕-9:
            btnNo9.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    appendNumberDigit(v, resultTextView);

                }
            });


            //選擇稅
            if (targetButton == buttonTax) {

                //一般
                btnNormal.setOnClickListener(new Button.OnClickListener() {

                    public void onClick(View v) {

                        resultTextView.setText("3");

                    }
                });

                //ETF
                btnETF.setOnClickListener(new Button.OnClickListener() {

                    public void onClick(View v) {

                        resultTextView.setText("1");

                    }
                });

                //當沖
                btnDayTrade.setOnClickListener(new Button.OnClickListener() {

                    public void onClick(View v) {

                        resultTextView.setText("1.5");

                    }
                });

            }

            //新輸入項目
            replaceOnNextInput = true;


            //確定
            builder.setPositiveButton(AppStrings.okLabel, new DialogInterface.OnClickListener() {
                // Only the tax button gets a "%" suffix here. A share entry of 2000 is written as
                // "2000", and recalculate reads it as 2.0 after dividing by 1000.
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //最新輸入值
                    inputValue = resultTextView.getText().toString().trim();

                    //空白視為0
                    if (inputValue.equals(""))
                        inputValue = "0";

                    //稅加上百分比
                    if (targetButton == buttonTax)
                        targetButton.setText(inputValue + "%");
                    else
                        targetButton.setText(inputValue);

                    //重新計算
                    recalculate();

                }
            });

            //取消
            builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 您按了取消按鈕
                }
            });

            //顯示
            builder.show();

        } catch (Exception ex) {

        }

    }

    //顯示折扣清單
    private void showDiscountList() {

        // Copies PriceUtil.updownDiscounts into rules for ResultAdapter. rules is a separate list,
        // so clearing it for the other picker leaves the PriceUtil list untouched.
        try {

            //對話標題
            dialogTitle = "手續費折扣";

            //折扣
            rules.clear();
            // onCreate calls PriceUtil.loadUpdownDiscounts before any button can be pressed, so
            // this loop reads whatever that call left in the list.
            for (int i = 0; i < PriceUtil.updownDiscounts.size(); i++) {

                UpdownRule rule = PriceUtil.updownDiscounts.get(i);
                rules.add(rule);
            }
            //內容配置
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            //內容對話方塊
            LayoutInflater inflater = getLayoutInflater();

            //對話標題
            builder.setTitle(dialogTitle);

            //內容
            View contentView = inflater.inflate(R.layout.dialog_listview, null);
            builder.setView(contentView);

            //清單
            ListView listViewData = (ListView) contentView.findViewById(R.id.listView1);

            //設定清單內容
            listViewData.setAdapter(new ResultAdapter());

            // builder.show() returns the dialog it created, and storing it here lets resizeDialog
            // and the row click handler reach it. resizeDialog runs right after, once dialog is
            // assigned.
            dialog = builder.show();

            //修改視窗
            resizeDialog();

        }
        catch (Exception ex) {

        }

    }

    //顯示單位清單
    private void showMethodList() {

        // Mirrors showDiscountList but reads PriceUtil.updownMethods. A row click writes the
        // chosen unit text to buttonMethod. recalculate compares that text with "依百分比" to select
        // percent mode, and any other text selects price mode.
        try {

            //對話標題
            dialogTitle = "漲跌升降單位";

            //單位
            rules.clear();
            for (int i = 0; i < PriceUtil.updownMethods.size(); i++) {

                UpdownRule rule = PriceUtil.updownMethods.get(i);
                rules.add(rule);
            }
            //內容配置
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            //內容對話方塊
            LayoutInflater inflater = getLayoutInflater();

            //對話標題
            builder.setTitle(dialogTitle);

            //內容
            View contentView = inflater.inflate(R.layout.dialog_listview, null);
            builder.setView(contentView);

            //清單
            ListView listViewData = (ListView) contentView.findViewById(R.id.listView1);

            //設定清單內容
            listViewData.setAdapter(new ResultAdapter());

            dialog = builder.show();

            //修改視窗
            resizeDialog();

        }
        catch (Exception ex) {

        }

    }

    /**
     * Builds the keypad's next value from the current text and the pressed key's label. When
     * replaceOnNextInput is true the key alone becomes the value, so pressing 5 on a prefilled
     * "100" gives "5". Otherwise the key is appended, so "10" then 5 gives "105". The candidate,
     * the old text and the key all go to PriceUtil.filterInput, whose result is shown. An
     * exception leaves the text unchanged.
     */
    public void appendDecimalDigit(final View view, TextView textView) {

        try {

            // view.findViewById with the view's own id returns the view itself, so button is the
            // key that was pressed.
            final Button button = (Button) view.findViewById(view.getId());

            //欄位數值
            String inputText = textView.getText().toString().trim();

            //按鈕號碼
            String number = button.getText().toString().trim();

            String newValue = inputText;

            //全部替換
            if (replaceOnNextInput)
                newValue = number;

            //附加數字
            else
                newValue = inputText + number;

            //過濾輸入(整數與小數位數)
            newValue = PriceUtil.filterInput(inputText, number, newValue, 4, 4);

            //新輸入結束
            replaceOnNextInput = false;

            //輸出
            textView.setText(newValue);

        }
        catch (Exception ex) {

        }

    }
    /**
     * Integer keypad counterpart of appendDecimalDigit. It uses the same replace-or-append rule
     * with no length filter. With nonNegativeOnly false, every candidate is shown as built, and
     * leading zeros stay: "0" followed by 7 gives "07", which recalculate parses as 7.
     */
    public void appendNumberDigit(final View view, TextView textView) {

        try {

            final Button button = (Button) view.findViewById(view.getId());

            //欄位數值
            String inputText = textView.getText().toString().trim();

            //按鈕號碼
            String number = button.getText().toString().trim();

            String newValue = inputText;

            //全部替換
            if (replaceOnNextInput) {

                newValue = number;

            }

            //附加數字
            else {

                newValue = inputText + number;

            }

            //只允許非負數
            if (nonNegativeOnly) {

                try {

                    // Only digits are ever appended, so this mainly rejects values that do not fit
                    // an int, such as 2147483648. That throws, the text stays unchanged, and
                    // replaceOnNextInput still becomes false.
                    if (Integer.valueOf(newValue) >= 0) {

                        textView.setText(newValue);

                    }
                    else {

                        Toast.makeText(this, AppStrings.invalidNumberMsg, Toast.LENGTH_SHORT).show();

                    }


                } catch (Exception ex) {

                    ex.printStackTrace();

                }

            }
            else {

                textView.setText(newValue);

            }

            //新輸入結束
            replaceOnNextInput = false;


        }
        catch (Exception ex) {

        }
    }


    //取得清單資料
    private class ResultAdapter extends BaseAdapter {
        /**
         * Cached in each row's tag, so a recycled row can skip findViewById.
         */
        class ResultHolder {
            TextView text, value;
        }

        @Override
        public int getCount() {
            // Counts rules at the moment the list asks, so the rows match whichever set the last
            // show method loaded.
            return rules.size();
        }

        @Override
        public Object getItem(int position) {
            return rules.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row shows the rule's unit and description. Clicking a row copies the unit to
         * targetButton, dismisses the picker and recalculates. The click listener is set again on
         * every bind, so a recycled row never keeps the previous rule.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                ResultHolder holder = null;
                // convertView is null for a brand-new row. Otherwise the holder stored in its tag
                // is reused.
                if (null == convertView) {
                    LayoutInflater inflator = LayoutInflater
                            .from(getApplicationContext());
                    convertView = inflator.inflate(R.layout.list_data, null);
                    holder = new ResultHolder();
                    holder.text = (TextView) convertView.findViewById(R.id.text1);
                    holder.value = (TextView) convertView.findViewById(R.id.value1);
                    convertView.setTag(holder);
                } else {
                    holder = (ResultHolder) convertView.getTag();
                }
                Log.d("UpDownActivity", String.valueOf(position));

                //清單項目
                final UpdownRule rule = rules.get(position);

                // The unit text is what gets written to the button, so it has to match what
                // recalculate expects. For discounts that means "無折扣", "免手續費" or an integer with
                // an optional "%". For methods, "依百分比" selects percent mode.
                holder.text.setText(rule.unit);
                holder.value.setText(rule.description);

                //按鈕監聽
                convertView.setOnClickListener(new View.OnClickListener() {
                    // dialog is the activity field, which still holds this picker, because only
                    // the two list methods assign it.
                    @Override
                    public void onClick(View v) {

                        //設定單位
                        targetButton.setText(rule.unit);

                        //隱藏清單
                        dialog.dismiss();

                        //重新計算
                        recalculate();

                    }
                });

                return convertView;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    }

    //取得清單資料
    private class RowAdapter extends BaseAdapter {
        /**
         * Caches the row container along with its five cells. The container is kept so getView can
         * set the highlight background.
         */
        class RowHolder {
            LinearLayout row;
            TextView updown;
            TextView price;
            TextView fee;
            TextView tax;
            TextView income;
        }

        @Override
        public int getCount() {

            // Reads updownItems live. This is the same list that recalculate clears and refills
            // with one row per step.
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

        /**
         * Colors compare change against 0, sell price against the buy price, and income against
         * cost. The row whose getPrice() equals the entered buy price exactly gets the highlight
         * background. The buy price is parsed from the button on every call, so it always reflects
         * the current text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                RowHolder holder = null;
                if (null == convertView) {
                    LayoutInflater inflator = LayoutInflater
                            .from(getApplicationContext());
                    convertView = inflator.inflate(R.layout.list_view_up_down, null);
                    holder = new RowHolder();
                    holder.row = (LinearLayout) convertView.findViewById(R.id.LinearLayoutItem);
                    holder.updown = (TextView) convertView.findViewById(R.id.updown);
                    holder.price = (TextView) convertView.findViewById(R.id.price);
                    holder.fee = (TextView) convertView.findViewById(R.id.fee);
                    holder.tax = (TextView) convertView.findViewById(R.id.tax);
                    holder.income = (TextView) convertView.findViewById(R.id.income);
                    convertView.setTag(holder);
                } else {
                    holder = (RowHolder) convertView.getTag();
                }
                Log.d("UpDownActivity", String.valueOf(position));
                // In percent mode the raw change value is printed with a "%" suffix. In price mode
                // the change and the price both use the 500 and 100 thresholds on getPrice(). Fee,
                // tax and income are always formatted as integers.
                FeeBreakdown feeRow = updownItems.get(position);

                //漲跌
                if (displayMode.equals("percent"))
                    holder.updown.setText(String.valueOf(feeRow.getUpdown()) + (displayMode == "percent" ? "%" : ""));
                else {

                    // Decimal places depend on the getPrice() value: 500 or more shows an integer,
                    // 100 or more shows one decimal, anything less shows two.
                    if (feeRow.getPrice() >= 500)
                        holder.updown.setText(PriceUtil.integerFormat.format(feeRow.getUpdown()));
                    else if (feeRow.getPrice() >= 100)
                        holder.updown.setText(PriceUtil.oneDecimalFormat.format(feeRow.getUpdown()));
                    else
                        holder.updown.setText(PriceUtil.twoDecimalFormat.format(feeRow.getUpdown()));

                }

                //價格
                if (feeRow.getPrice() >= 500)
                    holder.price.setText(PriceUtil.integerFormat.format(feeRow.getPrice()));
                else if (feeRow.getPrice() >= 100)
                    holder.price.setText(PriceUtil.oneDecimalFormat.format(feeRow.getPrice()));
                else
                    holder.price.setText(PriceUtil.twoDecimalFormat.format(feeRow.getPrice()));

                //佣金
                holder.fee.setText(PriceUtil.integerFormat.format(feeRow.getFee()));

                //稅
                holder.tax.setText(PriceUtil.integerFormat.format(feeRow.getTax()));

                //小計
                holder.income.setText(PriceUtil.integerFormat.format(feeRow.getIncome()));

                //輸入的價格(上漲與下跌)
                double buyPrice = Double.valueOf(buttonPrice.getText().toString());

                //漲跌顏色
                int updownColor = priceColor(0, feeRow.updown);

                //報價顏色
                int priceColor = priceColor(buyPrice, feeRow.price);

                //小計顏色
                int totalColor = priceColor(feeRow.cost, feeRow.income);

                //設定顏色
                holder.updown.setTextColor(updownColor);
                // Fee and tax are always black. Only change, price and income are colored by
                // priceColor, against 0, the buy price and the cost respectively.
                holder.price.setTextColor(priceColor);
                holder.fee.setTextColor(Color.BLACK);
                holder.tax.setTextColor(Color.BLACK);
                holder.income.setTextColor(totalColor);

                //設定選取顏色
                if (feeRow.getPrice() == buyPrice)
                    holder.row.setBackgroundColor(Color.parseColor("#00FFFF"));
                else
                    holder.row.setBackgroundColor(Color.WHITE);

                return convertView;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    }

    //網路檢查
    public boolean checkNetwork() {

        // 網路管理員
        ConnectivityManager cm = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        //檢查網路
        boolean networkEnabled = AdHelper.isNetworkAvailable(cm);

        // Only the offline case gives feedback. The flag returned is passed through from
        // AdHelper.isNetworkAvailable unchanged.
        if (!networkEnabled) {

            Toast.makeText(this, AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();

        }

        return networkEnabled;
    }

    /**
     * Loads the minimum fee and puts saved values back on the six input buttons. Each call pairs a
     * button with the same UPDOWN_* key that recalculate saves under, so the inputs from the last
     * recalculation come back here. Any exception is swallowed, and the buttons keep the text they
     * already had.
     */
    public void loadSettings() {

        try {

            //最低手續費
            minFee = AdHelper.parseDouble(PriceUtil.getSettingValue(sysDataDao, PriceUtil.minimalFeeKey, PriceUtil.defaultMinimalFee));

            //存取設定
            PriceUtil.setSettingText(sysDataDao, buttonPrice, "UPDOWN_PRICE", "50");
            PriceUtil.setSettingText(sysDataDao, buttonShare, "UPDOWN_SHARE", "1000");
            PriceUtil.setSettingText(sysDataDao, buttonDiscount, "UPDOWN_DISCOUNT", "無折扣");
            PriceUtil.setSettingText(sysDataDao, buttonFee, "UPDOWN_FEE", "1.425%");
            PriceUtil.setSettingText(sysDataDao, buttonTax, "UPDOWN_TAX", "3%");
            PriceUtil.setSettingText(sysDataDao, buttonMethod, "UPDOWN_METHOD", "依金額");

        }
        catch (Exception ex) {

        }

    }

    //檢查網路
    public void refreshNetwork() {

        // The returned flag is not used. The call only matters for the offline toast.
        checkNetwork();


    }

    //製作廣告顯示狀態
    public void scheduleStatus(final boolean status, final String eventType) {

        //廣告顯示
        AdHelper.onAdEvent(this, status, eventType); //回呼

        //新時間
        TimerTask timerTask = new TimerTask() {

            // Runs on the Timer's own background thread and passes eventType to handler as a
            // message. The second AdHelper.onAdEvent call therefore runs on the main thread where
            // the activity created handler.
            public void run() {

                //產生訊息
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("eventType", eventType);
                message.setData(data);
                handler.sendMessage(message);
            }
        };

        //如果目前排程忙碌
        if(timer != null) {

            //先停下來
            timer.cancel();
            // A cancelled Timer rejects new tasks, so a new Timer is made after cancel and purge,
            // and at most one delayed callback is pending at a time. timer starts initialized and
            // is only ever reassigned to new Timers, so this branch always runs.
            timer.purge();

            //再開一個
            timer = new Timer();
        }

        // The delay in milliseconds is AppConfig.adDelay.
        timer.schedule(timerTask, AppConfig.adDelay);

    }

    //訊息處理程式
    Handler handler = new Handler() {
        // Every scheduled event ends here with status true, whatever status the first onAdEvent
        // call got. For example, onAdClosed first reports false, then reports true after
        // AppConfig.adDelay.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            //現在狀態
            String eventType = msg.getData().getString("eventType");

            //廣告顯示邏輯判斷
            //true:顯示廣告
            AdHelper.onAdEvent(UpDownActivity.this, true, eventType); //回呼
        }
    };

    //返回鍵
    @Override
    public void onBackPressed() {

        //說明對話盒存在
        if (helpLayout.getVisibility() == View.VISIBLE) {

            //關閉對話盒
            helpLayout.setVisibility(View.INVISIBLE);

        } else {

            //程式關閉
            this.finish();

        }
    }

    /**
     * Sets up ads and analytics, binds the views and listeners, then loads the picker lists and
     * saved settings and runs a first recalculate. loadSettings runs after the hard-coded price,
     * discount and method texts are set, so anything it writes to the buttons takes precedence.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_down);

        //廣告位置
        AdHelper.isTestDevice(getApplicationContext());
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.setAdListener(new AdListener() {
            // Ad callbacks arrive on the main thread after onCreate has returned, and by then
            // analytics is assigned. The event name is "AD_" followed by the local class name.
            @Override
            public void onAdImpression() {

                //記錄廣告次數到事件
                analytics.logEvent("AD_" + getLocalClassName().toString(), null);

                //增加已顯示廣告數量
                AdHelper.shownCount++;

            }

            // Each load asks AdHelper.shouldShowAd and schedules that status, while a close always
            // schedules false.
            @Override
            public void onAdLoaded() {

                //廣告顯示邏輯判斷
                boolean status = AdHelper.shouldShowAd(UpDownActivity.this);

                scheduleStatus(status, "onAdLoaded");

            }

            @Override
            public void onAdClosed() {

                scheduleStatus(false, "onAdClosed");

            }
        });


        //廣告資訊
        if (AdHelper.canShowAd(this, mAdView))
            mAdView.loadAd(adRequest);


        //標題
        getSupportActionBar().setTitle(AppStrings.appName);



        //谷歌數據解析
        analytics = FirebaseAnalytics.getInstance(this);
        // Logs one event named after this screen, with Method set to onCreate, each time the
        // activity is created.
        Bundle logBundle = new Bundle();
        logBundle.putString("Method", "onCreate");
        analytics.logEvent("UpDownActivity", logBundle);

        //應用程式共用設定
        sysDataDao = new SysDataDao(this);
        // sysDataDao must exist before loadSettings and recalculate read or write settings.
        sysLovDao = new SysLovDao(this);

        //螢幕控制項
        buttonPrice = (Button) findViewById(R.id.btnPrice);
        buttonShare = (Button) findViewById(R.id.btnShare);
        buttonDiscount = (Button) findViewById(R.id.btnDiscount);
        buttonFee = (Button) findViewById(R.id.btnFee);
        buttonTax = (Button) findViewById(R.id.btnTax);
        buttonMethod = (Button) findViewById(R.id.btnMethod);

        //說明
        helpLayout = (LinearLayout) findViewById(R.id.LinearLayoutHelp);
        helpScroll = (ScrollView) findViewById(R.id.ScrollViewHelp);
        helpImage = (ImageView) findViewById(R.id.ImageViewHelp);
        btnClose = (Button) findViewById(R.id.btnClose);

        //按鈕-買入價格
        buttonPrice.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                //選擇價格
                selectPrice();

            }
        });

        //按鈕-買入股數
        buttonShare.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                //選擇股數
                selectShare();

            }
        });

        //按鈕-折扣
        buttonDiscount.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                //選擇折扣
                selectDiscount();

            }
        });

        //按鈕-手續費
        buttonFee.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                //選擇手續費
                selectFee();

            }
        });

        //按鈕-交易稅
        buttonTax.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                //選擇稅
                selectTax();

            }
        });

        //按鈕-單位
        buttonMethod.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                //選擇單位
                selectMethod();

            }
        });

        //按鈕-關閉
        btnClose.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                //隱藏說明
                hideHelp();

            }
        });

        //關閉說明
        helpLayout.setVisibility(View.INVISIBLE);

        //說明影像
        int resId = (this.getResources().getIdentifier("activity_up_down", "drawable",this.getPackageName()));
        // getIdentifier looks up a drawable named activity_up_down at run time and returns 0 when
        // no such resource exists.
        helpImage.setImageResource(resId);

        onRecalculated();

        //設定預設價格、折扣與單位
        buttonPrice.setText("100");
        buttonDiscount.setText("無折扣");
        buttonMethod.setText("依金額");


        //檢查網路
        refreshNetwork();

        //載入折扣
        PriceUtil.loadUpdownDiscounts(sysLovDao);

        //載入單位
        PriceUtil.loadUpdownMethods(sysLovDao);

        //載入設定
        loadSettings();

        //重新計算
        recalculate();

    }

    //主選單
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // 在此新增項目到動作列
        //說明
        menu.add(0, 1, 1, AppStrings.help);
        // Items are fetched by position: index 0 is help with id 1, and index 1 is the home item
        // with id 2. These ids match the cases in onOptionsItemSelected.
        menu.getItem(0).setIcon(R.drawable.question);
        menu.getItem(0).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        //離開
        menu.add(1, 2, 2, AppStrings.mainScreen);
        menu.getItem(1).setIcon(R.drawable.home);
        menu.getItem(1).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    //主選單功能列
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 當使用者選擇不同的選單項目時，系統會自動呼叫
        switch (item.getItemId()) {

            //說明
            case 1:
                //顯示說明
                showHelp();
                return true;

            //離開
            case 2:
                //程式關閉
                closeActivity();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onResume() {
        // Each resume asks AdHelper.shouldShowAd again and reports the answer under the event type
        // "Resume".
        super.onResume();

        //廣告顯示邏輯判斷
        boolean status = AdHelper.shouldShowAd(this);

        //廣告顯示狀態
        scheduleStatus(status, "Resume");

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

    public void onRecalculated() {

    }

    /**
     * Reads the inputs from the button labels, saves them, builds one FeeBreakdown per step from
     * +10 down to -10, and attaches a new RowAdapter. Any exception is swallowed before the
     * adapter is attached.
     */
    public void recalculate() {

        try {

            //輸入值
            double price = Double.valueOf(buttonPrice.getText().toString());

            //股數(1000股=1張)
            double share = Double.valueOf(buttonShare.getText().toString()) / 1000;

            //手續費
            double fee = Double.valueOf(buttonFee.getText().toString().replace("%", ""));

            //交易稅
            double tax = Double.valueOf(buttonTax.getText().toString().replace("%", ""));

            //儲存設定
            PriceUtil.updateSetting(sysDataDao, "UPDOWN_PRICE", buttonPrice.getText().toString());
            // The settings are written before the discount is parsed, so the discount text is
            // stored even when parsing it fails further down.
            PriceUtil.updateSetting(sysDataDao, "UPDOWN_SHARE", buttonShare.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "UPDOWN_DISCOUNT", buttonDiscount.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "UPDOWN_FEE", buttonFee.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "UPDOWN_TAX", buttonTax.getText().toString());
            PriceUtil.updateSetting(sysDataDao, "UPDOWN_METHOD", buttonMethod.getText().toString());

            //折扣
            double discount = 0;
            // The discount is the percentage of the fee actually charged. "無折扣" is 100, and "60%"
            // or "60" gives 60, so after dividing by 100 the fee is multiplied by 0.6.
            // Integer.valueOf throws on a label such as "28.5%", which stops the recalculation.
            switch (buttonDiscount.getText().toString()) {

                //無折扣
                case "無折扣":
                    discount = 100;
                    break;

                //免手續費
                case "免手續費":
                    // A zero discount makes the fees zero: the minimum fee check below skips it.
                    discount = 0;
                    break;

                default:
                    discount = Integer.valueOf(buttonDiscount.getText().toString().replace("%", ""));
                    break;

            }

            //折扣比率
            discount = discount / 100;

            //計算模式
            displayMode = buttonMethod.getText().toString().equals("依百分比") ? "percent" : "price";

            //清除列
            updownItems.clear();

            //建立升降單位清單
            if (displayMode.equals("price"))
                PriceUtil.buildTickOffsets(price);

            //計算10檔(上下)
            for (int i = 10; i >= -10; i--) {

                // A fresh FeeBreakdown is made for each step. i = 10 comes first, so the table
                // runs from step +10 at the top to -10 at the bottom.
                FeeBreakdown row = new FeeBreakdown();

                //漲跌與賣出價格
                if (!displayMode.equals("percent")) {
                    // In price mode the offset is looked up in PriceUtil.tickOffsets by the signed
                    // step i, from 10 down to -10, using offsets built for this price just above.
                    // The sell price is the buy price plus that offset.
                    row.updown = PriceUtil.tickOffsets.get(i);
                    row.price = row.updown + price;
                }

                //百分比模式
                else {
                    // Percent mode treats i as a percent of the buy price. With price 50 and i =
                    // -3, the sell price is 0.97 * 50 = 48.5.
                    row.updown = i;
                    row.price = (i / 100.0 + 1.0) * price;
                }

                //價格取到小數第二位
                row.price = AdHelper.roundValue(row.price, 2);

                //買入金額
                double buyAmount = price * share * 1000;

                //買入手續費(含折扣)
                double buyFee = AdHelper.roundValue(buyAmount * fee / 1000 * discount, 0);

                //判定最低手續費
                if (buyFee < minFee && discount > 0)
                    buyFee = minFee;

                //賣出手續費(含折扣)
                double sellFee = AdHelper.roundValue(row.price * share * 1000 * fee / 1000 * discount, 0);

                //判定最低手續費
                if (sellFee < minFee && discount > 0)
                    sellFee = minFee;

                // Only the sell fee is shown in the row, and the buy fee goes into cost. Example
                // with price 50, 1000 shares, fee 1.425, discount 100, tax 3 and a row price of
                // 50: buyAmount 50000, buyFee and sellFee round(71.25) = 71 each, tax 150, income
                // 50000 - 71 - 150 = 49779, cost 50071. Income is below cost, so it shows in
                // green.
                row.fee = sellFee;

                //交易稅
                double netTax = row.tax = AdHelper.roundValue(row.price * share * 1000 * tax / 1000, 0);

                //賣出實收金額
                row.income = AdHelper.roundValue(row.price * share * 1000 - sellFee - netTax, 0);

                //買入成本
                row.cost = AdHelper.roundValue(buyAmount + buyFee, 0);

                //增加row
                updownItems.add(row);

            }

            //清單
            updownListView = (ListView) findViewById(R.id.list_view_updown_percent);

            // A new adapter is attached on every recalculation, so the list always reflects
            // updownItems.
            updownListView.setAdapter(new RowAdapter());

        } catch (Exception ex) {


        }

    }

}
