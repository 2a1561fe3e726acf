package com.renrarex.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ads.NavigationHelper;

@RunWith(RobolectricTestRunner.class)
public class UpDownTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    static final int GREEN = Color.parseColor("#088A08");
    static final int CYAN = Color.parseColor("#00FFFF");

    // The button menu, after its start-up sync has filled the discount and method lists, opens 漲跌計算.
    private UpDownActivity openActivity() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSandbox.settle(1500);
        return openActivity(main);
    }

    static UpDownActivity openActivity(MainActivity main) {
        main.findViewById(R.id.btnUpDown).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpDownActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UpDownActivity.class, intent).setup().get();
    }

    // The drawer, after its start-up sync, opens 漲跌計算 with the item nav_updown.
    private FragmentMainActivity openDrawerPage() throws Exception {
        FragmentMainActivity activity = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        AppSandbox.settle(1500);
        NavigationHelper.onNavItemSelected(activity, R.id.nav_updown);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Fragment page(FragmentMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static final int[] DIGITS = {R.id.btnNo0, R.id.btnNo1, R.id.btnNo2, R.id.btnNo3, R.id.btnNo4,
            R.id.btnNo5, R.id.btnNo6, R.id.btnNo7, R.id.btnNo8, R.id.btnNo9};

    // Opens a keypad with the button, presses the keys ('.', digits) and returns what it shows.
    static String type(View root, int button, String keys) {
        root.findViewById(button).performClick();
        return keys(keys);
    }

    // Presses the keys in the open keypad and returns what it shows.
    static String keys(String keys) {
        AlertDialog dialog = dialog();
        for (char key : keys.toCharArray()) {
            dialog.findViewById(key == '.' ? R.id.btnDot : DIGITS[key - '0']).performClick();
        }
        return ((TextView) dialog.findViewById(R.id.resultTextView)).getText().toString();
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens a list (discount or method) with the button and taps the row showing the text.
    static void choose(View root, int button, String text) {
        root.findViewById(button).performClick();
        ListView list = dialog().findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.text1)).getText().toString().equals(text)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    // Row at tick (or percent) i, +10 at the top: "change | price | fee | tax | income".
    static View row(View root, int i) {
        ListView list = root.findViewById(R.id.list_view_updown_percent);
        assertEquals(21, list.getAdapter().getCount());
        return list.getAdapter().getView(10 - i, null, list);
    }

    static String text(View row) {
        return cell(row, R.id.updown).getText() + " | " + cell(row, R.id.price).getText() + " | "
                + cell(row, R.id.fee).getText() + " | " + cell(row, R.id.tax).getText() + " | "
                + cell(row, R.id.income).getText();
    }

    static TextView cell(View row, int id) {
        return row.findViewById(id);
    }

    static String colours(View row) {
        return colour(cell(row, R.id.updown)) + "/" + colour(cell(row, R.id.price)) + "/"
                + colour(cell(row, R.id.income)) + (((ColorDrawable) row.getBackground()).getColor() == CYAN ? " base" : "");
    }

    static String colour(TextView view) {
        int c = view.getCurrentTextColor();
        return c == Color.RED ? "red" : c == Color.BLACK ? "black" : c == GREEN ? "green" : "?";
    }

    // Job 1 on either screen: the defaults give the example, then every input is entered.
    static void priceChangeTable(View root) {
        assertEquals("0.00 | 50.00 | 71 | 150 | 49,779", text(row(root, 0)));
        assertEquals("black/black/green base", colours(row(root, 0)));
        assertEquals("0.10 | 50.10 | 71 | 150 | 49,879", text(row(root, 1)));
        assertEquals("-0.05 | 49.95 | 71 | 150 | 49,729", text(row(root, -1)));
        assertEquals("1.00 | 51.00 | 73 | 153 | 50,774", text(row(root, 10)));
        assertEquals("red/red/red", colours(row(root, 10)));

        assertEquals("100", type(root, R.id.btnPrice, "100"));
        ok();
        root.findViewById(R.id.btnShare).performClick();
        dialog().findViewById(R.id.btnClear).performClick();
        assertEquals("", keys("").trim());
        assertEquals("20000", keys("20000"));
        dialog().findViewById(R.id.btnBack).performClick();
        ok();
        choose(root, R.id.btnDiscount, "60%");
        type(root, R.id.btnFee, "2");
        ok();
        root.findViewById(R.id.btnTax).performClick();
        dialog().findViewById(R.id.btnETF).performClick();
        ok();
        choose(root, R.id.btnMethod, "依金額");
        assertEquals("100 2000 60% 2% 1% 依金額", buttons(root));

        // cost 200,000 + 240 = 200,240
        assertEquals("0.0 | 100.0 | 240 | 200 | 199,560", text(row(root, 0)));
        assertEquals("0.5 | 100.5 | 241 | 201 | 200,558", text(row(root, 1)));
        assertEquals("red/red/red", colours(row(root, 1)));
        assertEquals("-0.10 | 99.90 | 240 | 200 | 199,360", text(row(root, -1)));
        assertEquals("green/green/green", colours(row(root, -1)));
    }

    static String buttons(View root) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.btnPrice, R.id.btnShare, R.id.btnDiscount, R.id.btnFee, R.id.btnTax, R.id.btnMethod}) {
            text.append(text.length() > 0 ? " " : "").append(((Button) root.findViewById(id)).getText());
        }
        return text.toString();
    }

    // Percent mode with a percent discount, then 免手續費 where both fees rise to the minimum 20.
    static void percentDiscountAndMinimumFee(View root) {
        type(root, R.id.btnPrice, "100");
        ok();
        choose(root, R.id.btnDiscount, "60%");
        choose(root, R.id.btnMethod, "依百分比");
        // cost 100,000 + round(85.5) = 100,086
        assertEquals("10.0% | 110.0 | 94 | 330 | 109,576", text(row(root, 10)));
        assertEquals("0.0% | 100.0 | 86 | 300 | 99,614", text(row(root, 0)));
        assertEquals("black/black/green base", colours(row(root, 0)));
        assertEquals("-10.0% | 90.00 | 77 | 270 | 89,653", text(row(root, -10)));

        type(root, R.id.btnPrice, "50");
        ok();
        choose(root, R.id.btnDiscount, "免手續費");
        choose(root, R.id.btnMethod, "依金額");
        type(root, R.id.btnTax, "1");
        ok();
        assertEquals("0.00 | 50.00 | 20 | 50 | 49,930", text(row(root, 0)));
        assertEquals("0.10 | 50.10 | 20 | 50 | 50,030", text(row(root, 1)));
        assertEquals("red/red/red", colours(row(root, 1)));
    }

    @Test
    public void activityShowsPriceChangeTable() throws Exception {
        UpDownActivity activity = openActivity();
        priceChangeTable(activity.getWindow().getDecorView());
    }

    @Test
    public void drawerPageShowsPriceChangeTable() throws Exception {
        FragmentMainActivity activity = openDrawerPage();
        assertTrue(page(activity) instanceof UpDownFragment);
        priceChangeTable(page(activity).getView());
    }

    @Test
    public void activityPercentModeDiscountsAndMinimumFee() throws Exception {
        percentDiscountAndMinimumFee(openActivity().getWindow().getDecorView());
    }

    @Test
    public void drawerPagePercentModeDiscountsAndMinimumFee() throws Exception {
        percentDiscountAndMinimumFee(page(openDrawerPage()).getView());
    }

    @Test
    public void priceKeypadRefusesWhatItCannotHold() throws Exception {
        View root = openActivity().getWindow().getDecorView();
        assertEquals("1234", type(root, R.id.btnPrice, "12345"));
        assertEquals("1234.5678", keys("..56789"));
        ok();
        assertEquals("1234.5678", ((Button) root.findViewById(R.id.btnPrice)).getText().toString());
        root.findViewById(R.id.btnFee).performClick();
        dialog().findViewById(R.id.btnClear).performClick();
        assertEquals("0.25", keys(".25"));
    }

    static String price(View root, int i) {
        return cell(row(root, i), R.id.price).getText().toString();
    }

    // Ticks change at 10, 50, 100, 500 and 1000; each step lands on a price of its band.
    @Test
    public void stepsAcrossPriceBandsLandOnValidTicks() throws Exception {
        View root = page(openDrawerPage()).getView();
        type(root, R.id.btnPrice, "49.55");
        ok();
        assertEquals("50.00 50.10", price(root, 9) + " " + price(root, 10));
        type(root, R.id.btnPrice, "9.95");
        ok();
        assertEquals("10.00 10.05", price(root, 5) + " " + price(root, 6));
        type(root, R.id.btnPrice, "499.5");
        ok();
        assertEquals("500 501 508", price(root, 1) + " " + price(root, 2) + " " + price(root, 9));
    }

    // With 無條件進位 the fees are rounded up, the prices still land on ticks.
    static void roundUpTable(View root) {
        assertEquals("0.10 | 50.10 | 72 | 151 | 49,877", text(row(root, 1)));
        assertEquals("0.30 | 50.30", text(row(root, 3)).substring(0, 12));
        assertEquals("-0.15 | 49.85", text(row(root, -3)).substring(0, 13));
        choose(root, R.id.btnMethod, "依百分比");
        assertEquals("55.00 50.50 45.00", price(root, 10) + " " + price(root, 1) + " " + price(root, -10));
    }

    @Test
    public void activityFollowsRoundUpSetting() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSandbox.settle(1500);
        shadowOf(main).clickMenuItem(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SystemActivity system = Robolectric.buildActivity(SystemActivity.class, intent).setup().get();
        system.findViewById(R.id.radioButton_UP).performClick();
        roundUpTable(openActivity(main).getWindow().getDecorView());
    }

    @Test
    public void drawerPageFollowsRoundUpSetting() throws Exception {
        FragmentMainActivity activity = openDrawerPage();
        NavigationHelper.onNavItemSelected(activity, R.id.nav_system);
        shadowOf(Looper.getMainLooper()).idle();
        page(activity).getView().findViewById(R.id.radioButton_UP).performClick();
        NavigationHelper.onNavItemSelected(activity, R.id.nav_updown);
        shadowOf(Looper.getMainLooper()).idle();
        roundUpTable(page(activity).getView());
    }

    @Test
    public void activityKeepsInputsShowsHelpAndLeaves() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSandbox.settle(1500);
        UpDownActivity activity = openActivity(main);
        View root = activity.getWindow().getDecorView();
        type(root, R.id.btnPrice, "88");
        ok();
        choose(root, R.id.btnDiscount, "免手續費");
        assertEquals("說明 主畫面", shadowOf(activity).getOptionsMenu().getItem(0).getTitle() + " "
                + shadowOf(activity).getOptionsMenu().getItem(1).getTitle());
        shadowOf(activity).clickMenuItem(2);
        assertTrue(activity.isFinishing());

        activity = openActivity(main);
        root = activity.getWindow().getDecorView();
        assertEquals("88 1000 免手續費 1.425% 3% 依金額", buttons(root));
        View help = activity.findViewById(R.id.LinearLayoutHelp);
        assertEquals(View.INVISIBLE, help.getVisibility());
        shadowOf(activity).clickMenuItem(1);
        assertEquals(View.VISIBLE, help.getVisibility());
        activity.findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());
        shadowOf(activity).clickMenuItem(1);
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, help.getVisibility());
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerPageKeepsInputsShowsHelpAndLeaves() throws Exception {
        FragmentMainActivity activity = openDrawerPage();
        View root = page(activity).getView();
        type(root, R.id.btnPrice, "88");
        ok();
        choose(root, R.id.btnMethod, "依百分比");
        shadowOf(activity).clickMenuItem(R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof MainFragment);

        page(activity).getView().findViewById(R.id.btnUpDown).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        root = page(activity).getView();
        assertEquals("88 1000 無折扣 1.425% 3% 依百分比", buttons(root));
        View help = root.findViewById(R.id.LinearLayoutHelp);
        assertEquals(View.INVISIBLE, help.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.help);
        assertEquals(View.VISIBLE, help.getVisibility());
        root.findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof MainFragment);
        assertTrue(!activity.isFinishing());
    }
}
