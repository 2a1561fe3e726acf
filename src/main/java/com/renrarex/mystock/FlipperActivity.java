/*
 * Shows a swipeable ViewFlipper, two buttons whose text is edited through a numeric keypad dialog,
 * and a banner ad whose events are passed to AdHelper. onCreate wires the ad listener, analytics,
 * the button clicks and the gesture detector, then fills the flipper with one inflated layout and
 * three images. Each ad or resume event calls AdHelper.onAdEvent at once, then again after
 * AppConfig.adDelay through a Timer task that posts to the main-thread handler. The keypad dialog
 * and appendDigit share state through fields: targetButton picks the button that receives the
 * result, and the static flags replaceOnNextInput, limitEnabled and allowSeven control how each
 * digit is applied.
 */
package com.renrarex.mystock;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

import app.ads.AdHelper;
import app.ads.AppConfig;
import app.ads.AppStrings;
import app.ads.SysDataDao;

public class FlipperActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {
    ViewFlipper viewFlipper;
    private GestureDetector gestureDetector = null;
    private Button priceButton, shareButton;
    private FirebaseAnalytics analytics;
    /**
     * Replaced on every scheduleEvent call and cancelled in onStop, so at most one delayed ad
     * event is pending at a time.
     */
    Timer timer = new Timer();
    /**
     * Static, so it is shared by every instance of this activity; showNumberDialog sets it, and
     * appendDigit and the Back key clear it.
     */
    static boolean replaceOnNextInput = false;
    /**
     * Only read when limitEnabled is true, where it raises the highest accepted entry from 6 to 7.
     */
    static boolean allowSeven =false;
    /**
     * Set by editPrice or editShare before the dialog opens; the dialog reads it to seed its
     * display and writes the confirmed text back to it.
     */
    Button targetButton;
    static String inputValue="";
    /**
     * When false, appendDigit neither parses the entry nor checks its range or length.
     */
    static boolean limitEnabled =false;

    public boolean onCreateOptionsMenu(Menu menu) {
        // The Menu.FIRST id is what onOptionsItemSelected matches to close the screen.
        menu.add(Menu.NONE, Menu.FIRST, 1, AppStrings.mainScreen);
        menu.getItem(0).setIcon(R.drawable.home);
        menu.getItem(0).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }


    private void editPrice() {
        // Must be set before showNumberDialog, which reads targetButton right away and again when
        // OK is pressed.
        targetButton=priceButton;
        showNumberDialog();

    }
    private void editShare() {
        targetButton=shareButton;
        showNumberDialog();

    }

    private void exitActivity(){
        finish();
    }
    //內部類別
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String eventType = msg.getData().getString("eventType");
            // Passes true whatever showAd value was given to the scheduleEvent call that posted
            // this message.
            AdHelper.onAdEvent(FlipperActivity.this, true, eventType);
        }
    };
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case Menu.FIRST:
                exitActivity();

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the home item as handled, so the superclass never sees it.
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flipper);
        AdHelper.isTestDevice(getApplicationContext());
        final AdView adView = (AdView) findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener(  ) {
            public void onAdLoaded() {
                boolean showAd = AdHelper.shouldShowAd(FlipperActivity.this);
                scheduleEvent(showAd, "onAdLoaded");
            }
            public void onAdImpression() {
                analytics.logEvent("AD_"+ getLocalClassName().toString(), null);
                // Counts impressions in a field shared through AdHelper.
                AdHelper.shownCount += 1;

            }
            public void onAdClosed() {
                scheduleEvent(false, "onAdClosed");
            }
        });
        // The request is built either way but only loaded when AdHelper allows an ad for this
        // view.
        if (AdHelper.canShowAd(this, adView )) { adView.loadAd(adRequest); }
        // No launcher runs before this screen, so its texts are loaded here.
        AppStrings.setLanguage(AdHelper.lang);
        getSupportActionBar().setTitle(AppStrings.flipperTitle);
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle parameters = new Bundle();
        parameters.putString("Method","onCreate");
    		analytics.logEvent("FlipperActivity", parameters);
        // Built only for whatever its constructor does with this context; the instance is not
        // kept.
        new SysDataDao (this);
        priceButton=findViewById(R.id.btnPrice);
        shareButton=findViewById(R.id.btnShare);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
        // The activity is its own listener, and onTouchEvent forwards every unhandled touch to
        // this detector, which calls onFling below.
        gestureDetector = new GestureDetector(this);
        priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPrice();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editShare();
            }
        });

        prepare();
        // Only shows a toast when there is no network; setup goes on regardless.
        verifyNetwork();
        // Page order is layout1, then the three images; showNext and showPrevious wrap around at
        // either end.
        viewFlipper.addView(inflateLayout(R.layout.layout1));
        viewFlipper.addView(createImageView(R.drawable.add));
        viewFlipper.addView(createImageView(R.drawable.address_book));
        viewFlipper.addView(createImageView(R.drawable.alert)); }
    /**
     * Calls onAdEvent now with showAd, then posts the same eventType after AppConfig.adDelay
     * milliseconds, when the handler always passes true.
     */
    public void scheduleEvent(boolean showAd, final String eventType){
        AdHelper.onAdEvent(this, showAd, eventType);
        TimerTask task = new TimerTask(){
            @Override
            public void run() {
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("eventType", eventType);
                message.setData(data);
                handler.sendMessage(message);
            }
        };
        // A cancelled Timer cannot schedule again, so a fresh one is made. Any earlier pending
        // event is dropped: if onAdLoaded and then Resume arrive within adDelay, only the delayed
        // Resume reaches the handler.
        if (timer != null){
            timer.cancel();
            timer.purge();
            timer = new Timer();
        }
        // adDelay is taken as milliseconds, as Timer.schedule expects.
        timer.schedule(task, AppConfig.adDelay);

    }
    @Override
    public void onBackPressed() { finish(); }
    public void onResume() {
        super.onResume();
        boolean showAd = AdHelper.shouldShowAd(this);
        scheduleEvent(showAd, "Resume"); }
    @Override
    protected void onStop() {
        super.onStop();
        // onResume schedules again on a new Timer.
        timer.cancel();
    }
    @Override
    protected void onStart() { super.onStart(); }
    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        // Gives back the detector's result, which is true only when onFling turned a page.
        return gestureDetector.onTouchEvent(touchevent); }
    private View createImageView(int page) {
        ImageView imageview = new ImageView(this);
        imageview.setImageResource(page);
        return imageview; }
    private View inflateLayout(int page) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the root's layout_ attributes are not applied; the ViewFlipper's
        // default layout params are used instead.
        return inflater.inflate(page, null); }
    @Override
    public boolean onDown(MotionEvent e) {
        return false; }
    @Override
    public void onShowPress(MotionEvent e) {
    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }
    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Measures horizontal travel only. A finger moving from x=400 to x=250 gives 150, which is
        // over 120, so the next page slides in from the right. Travel between -120 and 120 is
        // ignored, and the method returns false.
        if (e1.getX() - e2.getX() > 120) //由右向左滑
        {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_left_out));
            viewFlipper.showNext();
            return true;
        } else if (e1.getX() - e2.getX() < -120)//由左向右滑
        {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_right_out));
            viewFlipper.showPrevious();
            return true;
        }
        return false;
    }
    public void prepare(){
    }
    /**
     * Builds a fresh keypad each time, shows the target button's current text, and writes the
     * result back only when OK is pressed; Cancel leaves the button unchanged.
     */
    private void showNumberDialog() {
        Button btnNo0, btnNo1, btnNo2, btnNo3, btnNo4, btnNo5, btnNo6, btnNo7, btnNo8, btnNo9;
        Button btnClear, btnBack;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_number, null);
        builder.setTitle("數字輸入視窗");
        builder.setView(dialogView);
        btnClear = (Button) dialogView.findViewById(R.id.btnClear);
        btnBack = (Button) dialogView.findViewById(R.id.btnBack);
        btnNo0 = (Button) dialogView.findViewById(R.id.btnNo0);
        btnNo1 = (Button) dialogView.findViewById(R.id.btnNo1);
        btnNo2 = (Button) dialogView.findViewById(R.id.btnNo2);
        btnNo3 = (Button) dialogView.findViewById(R.id.btnNo3);
        btnNo4 = (Button) dialogView.findViewById(R.id.btnNo4);
        btnNo5 = (Button) dialogView.findViewById(R.id.btnNo5);
        btnNo6 = (Button) dialogView.findViewById(R.id.btnNo6);
        btnNo7 = (Button) dialogView.findViewById(R.id.btnNo7);
        btnNo8 = (Button) dialogView.findViewById(R.id.btnNo8);
        btnNo9 = (Button) dialogView.findViewById(R.id.btnNo9);
        final TextView resultView = (TextView) dialogView.findViewById(R.id.resultTextView);
        // Seeds the display with the current value; thanks to replaceOnNextInput, the first digit
        // replaces it instead of appending to it.
        resultView.setText(targetButton.getText());
        btnClear.setText(AppStrings.clearLabel);
        btnBack.setText(AppStrings.backLabel);
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A single space rather than an empty string; appendDigit trims it, so the next
                // digit starts a fresh entry.
                resultView.setText(" ");
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes the last character of the trimmed text: "34" becomes "3", and "3"
                // becomes " ", which keeps the display non-empty.
                String oldText = resultView.getText().toString().trim();
                if (oldText.length()>=1){
                    oldText=oldText.substring(0,oldText.length()-1);
                    if (oldText.equals("")){
                        oldText=" ";
                    }
                    resultView.setText(oldText);
                    // The next digit is added to what is left.
                    replaceOnNextInput = false;
                }
            }
        });
        btnNo0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigit(v,resultView);
            }
        });
        btnNo1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigit(v,resultView);
            }
        });
        btnNo2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigit(v,resultView);
            }
        });
        btnNo3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigit(v,resultView);
            }
        });
        btnNo4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigit(v,resultView);
            }
        });
        btnNo5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigit(v,resultView);
            }
        });
        btnNo6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigit(v,resultView);
            }
        });
        btnNo7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigit(v,resultView);
            }
        });
        btnNo8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigit(v,resultView);
            }
        });
        btnNo9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appendDigit(v,resultView);
            }
        });
        // Set after the listeners are built and before the dialog shows, so the first digit
        // pressed replaces the seeded value.
        replaceOnNextInput=true;
        builder.setPositiveButton(AppStrings.okLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Stores the display text untrimmed, so after Clear the button receives "
                        // ".
                        inputValue =  resultView.getText().toString();
                        targetButton.setText(inputValue);
                        // Yellow marks a button whose value was confirmed through the dialog;
                        // Cancel leaves its colour as it was.
                        targetButton.setBackgroundColor(Color.YELLOW);
                    }
                }
        );
        builder.setNegativeButton(AppStrings.cancelLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
    /**
     * Handles one keypad digit. On the first press after the dialog opens, replaceOnNextInput makes the
     * digit replace the shown value instead of appending: "5" then press 3 gives "3", then press 4
     * gives "34". replaceOnNextInput is cleared even when the digit is rejected.
     */
    public void appendDigit(View v, TextView resultView) {
        // findViewById on a view returns that view when the id matches its own, so this is the
        // pressed key.
        Button button = (Button) v.findViewById(v.getId());
        String text=resultView.getText().toString().trim();
        String txt=button.getText().toString().trim();
        if (!replaceOnNextInput){
            // Appending happens before any range check, so the check below sees the whole entry,
            // not just the new digit.
            txt=text + txt;
        }
        if(limitEnabled){
            try {
                // Parsing happens only when limitEnabled is set, so without it, entries of any
                // length are accepted unchecked.
                int txtInt = Integer.valueOf(txt);
                // With limitEnabled, the whole entry must stay in 0..6, or 0..7 when
                // allowSeven is set. For example, "6" then 7 gives 67, which is rejected with
                // a toast, and "6" stays.
                if (txtInt >= 0 && txtInt <= (allowSeven==false ? 6 :7)){
                    resultView.setText(txt);
                }
                else{
                    Toast.makeText(this, AppStrings.invalidNumberMsg, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e){
                // An entry that cannot be parsed, for example one past the int range, leaves the
                // display unchanged and shows no toast.
                e.printStackTrace();
            }
        }
        else{
            resultView.setText(txt);
        }
        replaceOnNextInput=false;
    } //appendDigit
    /**
     * Returns false and shows a toast when AdHelper reports the network unavailable; otherwise
     * returns true.
     */
    public boolean hasNetwork() {
        ConnectivityManager connect = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (AdHelper.isNetworkAvailable(connect) == false) {
            Toast.makeText(this, AppStrings.networkErrorMsg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    public void verifyNetwork() {
        // The result is discarded; only the toast side effect matters here.
        hasNetwork(); }
}
