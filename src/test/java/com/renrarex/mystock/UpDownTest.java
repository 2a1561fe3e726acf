package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.GREEN;
import static com.renrarex.mystock.Screens.buttonMenu;
import static com.renrarex.mystock.Screens.checkHelpAndBack;
import static com.renrarex.mystock.Screens.checkPageHelpAndBack;
import static com.renrarex.mystock.Screens.choose;
import static com.renrarex.mystock.Screens.drawerApp;
import static com.renrarex.mystock.Screens.idle;
import static com.renrarex.mystock.Screens.keys;
import static com.renrarex.mystock.Screens.mainButton;
import static com.renrarex.mystock.Screens.navigate;
import static com.renrarex.mystock.Screens.ok;
import static com.renrarex.mystock.Screens.open;
import static com.renrarex.mystock.Screens.page;
import static com.renrarex.mystock.Screens.started;
import static com.renrarex.mystock.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpDownTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    static final int CYAN = Color.parseColor("#00FFFF");

    // The button menu, after its start-up sync has filled the discount and method lists, opens 漲跌計算.
    private UpDownActivity openActivity() throws Exception {
        MainActivity main = buttonMenu();
        AppSandbox.settle(1500);
        return openActivity(main);
    }

    static UpDownActivity openActivity(MainActivity main) {
        return open(main, R.id.btnUpDown, UpDownActivity.class);
    }

    // The drawer, after its start-up sync, opens 漲跌計算 with the item nav_updown.
    private FragmentMainActivity openDrawerPage() throws Exception {
        FragmentMainActivity activity = drawerApp();
        AppSandbox.settle(1500);
        navigate(activity, R.id.nav_updown);
        return activity;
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
        assertEquals("", type(root, R.id.btnShare, "C").trim());
        assertEquals("20000", keys("20000"));
        keys("B");
        ok();
        choose(root, R.id.btnDiscount, "60%");
        type(root, R.id.btnFee, "2");
        ok();
        type(root, R.id.btnTax, "E");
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

    // Percent mode with a percent discount, then 免手續費 where both fees are 0, below the minimum 20.
    static void percentDiscountAndFreeFee(View root) {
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
        assertEquals("0.00 | 50.00 | 0 | 50 | 49,950", text(row(root, 0)));
        assertEquals("0.10 | 50.10 | 0 | 50 | 50,050", text(row(root, 1)));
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
    public void activityPercentModeDiscountsAndFreeFee() throws Exception {
        percentDiscountAndFreeFee(openActivity().getWindow().getDecorView());
    }

    @Test
    public void drawerPagePercentModeDiscountsAndFreeFee() throws Exception {
        percentDiscountAndFreeFee(page(openDrawerPage()).getView());
    }

    @Test
    public void priceKeypadRefusesWhatItCannotHold() throws Exception {
        View root = openActivity().getWindow().getDecorView();
        assertEquals("1234", type(root, R.id.btnPrice, "12345"));
        assertEquals("1234.5678", keys("..56789"));
        ok();
        assertEquals("1234.5678", ((Button) root.findViewById(R.id.btnPrice)).getText().toString());
        type(root, R.id.btnFee, "C");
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
        MainActivity main = buttonMenu();
        AppSandbox.settle(1500);
        shadowOf(main).clickMenuItem(1);
        SystemActivity system = started(main, SystemActivity.class);
        system.findViewById(R.id.radioButton_UP).performClick();
        roundUpTable(openActivity(main).getWindow().getDecorView());
    }

    @Test
    public void drawerPageFollowsRoundUpSetting() throws Exception {
        FragmentMainActivity activity = openDrawerPage();
        navigate(activity, R.id.nav_system);
        page(activity).getView().findViewById(R.id.radioButton_UP).performClick();
        navigate(activity, R.id.nav_updown);
        roundUpTable(page(activity).getView());
    }

    @Test
    public void activityKeepsInputsShowsHelpAndLeaves() throws Exception {
        MainActivity main = buttonMenu();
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
        checkHelpAndBack(activity);
    }

    @Test
    public void drawerPageKeepsInputsShowsHelpAndLeaves() throws Exception {
        FragmentMainActivity activity = openDrawerPage();
        View root = page(activity).getView();
        type(root, R.id.btnPrice, "88");
        ok();
        choose(root, R.id.btnMethod, "依百分比");
        shadowOf(activity).clickMenuItem(R.id.home);
        idle();
        assertTrue(page(activity) instanceof MainFragment);

        mainButton(activity, R.id.btnUpDown, UpDownFragment.class);
        assertEquals("88 1000 無折扣 1.425% 3% 依百分比", buttons(page(activity).getView()));
        checkPageHelpAndBack(activity);
    }
}
