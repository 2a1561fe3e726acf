/*
 * Runs every test twice, once on StockCloseActivity and once on StockCloseFragment, for the
 * closing-price list. serve writes a Big5 close.csv into the sandbox, and open starts the screen
 * and polls toasts until the import has finished. The tests then read the list rows, colours and
 * code button through root(), which finds the same views in either front end. The code on the
 * button filters the list and is kept across later opens.
 */
package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.GREEN;
import static com.renrarex.mystock.Screens.buttonMenu;
import static com.renrarex.mystock.Screens.drawerApp;
import static com.renrarex.mystock.Screens.idle;
import static com.renrarex.mystock.Screens.ok;
import static com.renrarex.mystock.Screens.page;
import static com.renrarex.mystock.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ads.NavigationHelper;

/**
 * 收盤價查詢 in both UIs: StockCloseActivity opened from MainActivity's button, and
 * StockCloseFragment shown in FragmentMainActivity by NavigationHelper.showFragment. Each open
 * downloads the close.csv the test has written (Big5) from the sandbox's server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StockCloseTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    /**
     * The name given is the only constructor argument, and it decides activityUi.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"StockCloseActivity"}, {"StockCloseFragment"}});
    }

    /**
     * Sixteen quoted column names, each followed by a comma, then CRLF; row() writes lines with
     * the same sixteen fields in which only code, name, close, sign and change vary.
     */
    private static final String HEADER = "\"證券代號\",\"證券名稱\",\"成交股數\",\"成交筆數\",\"成交金額\",\"開盤價\",\"最高價\","
            + "\"最低價\",\"收盤價\",\"漲跌(+/-)\",\"漲跌價差\",\"最後揭示買價\",\"最後揭示買量\",\"最後揭示賣價\",\"最後揭示賣量\",\"本益比\",\r\n";
    private static final String ROWS = row("0050", "元大台灣50", "191.00", "+", "1.50") + row("2330", "台積電", "533.00", "+", "4.00")
            + row("2350", "環電", "36.30", "-", "0.25") + row("5009", "榮剛", "42.00", " ", "0.00");

    private final boolean activityUi;
    /**
     * Created once and reused, so each activity-UI open starts a new StockCloseActivity from the
     * same button menu.
     */
    private AppCompatActivity main;
    /**
     * The stock-close activity in the activity UI, but the drawer app itself in the fragment UI,
     * where the page is replaced on each open.
     */
    private AppCompatActivity screen;

    public StockCloseTest(String ui) {
        activityUi = ui.equals("StockCloseActivity");
    }

    private static String row(String code, String name, String close, String sign, String change) {
        return "\"" + code + "\",\"" + name + "\",\"1,234,567\",\"1,234\",\"45,678,901\",\"1.00\",\"2.00\",\"0.50\",\"" + close
                + "\",\"" + sign + "\",\"" + change + "\",\"1.00\",\"12\",\"1.10\",\"8\",\"15.10\",\r\n";
    }

    private void serve(String rocDate, String rows) throws Exception {
        // The heading line carries the date with its year in the Republic of China era, which the
        // screen shows as a Gregorian ISO date, 1911 years later.
        sandbox.write("close.csv", ("\"" + rocDate + " 大盤統計資訊\"\r\n\"指數\",\"收盤指數\"\r\n" + HEADER + rows).getBytes("Big5"));
    }

    /** Opens the page as the user does, and waits up to 3 s for the download to be imported. */
    private void open() throws Exception {
        if (activityUi) {
            if (main == null) main = buttonMenu();
            screen = Screens.open(main, R.id.btnStockClose, StockCloseActivity.class);
        } else {
            if (screen == null) screen = drawerApp();
            NavigationHelper.showFragment(screen, "StockCloseFragment", "replace");
            idle();
        }
        // The loading toast must have appeared; only then does the loop poll for the refreshed
        // toast.
        assertTrue(ShadowToast.showedToast("資料讀取中"));
        for (int i = 0; i < 30 && !"資料已重新整理!".equals(ShadowToast.getTextOfLatestToast()); i++) AppSandbox.settle(100);
    }

    private View root() {
        return activityUi ? screen.findViewById(android.R.id.content) : page(screen).getView();
    }

    private TextView text(int id) {
        return root().findViewById(id);
    }

    /** The rows listed, each as "code name close updown". */
    private List<String> rows() {
        ListView list = root().findViewById(R.id.list_view_stock_close);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row, so rows off screen
            // are read as well.
            View item = adapter.getView(i, null, list);
            rows.add(((TextView) item.findViewById(R.id.stock_id)).getText() + " " + ((TextView) item.findViewById(R.id.stock_name)).getText()
                    + " " + ((TextView) item.findViewById(R.id.close)).getText() + " " + ((TextView) item.findViewById(R.id.updown_price)).getText());
        }
        return rows;
    }

    private int colour(int position, int id) {
        ListView list = root().findViewById(R.id.list_view_stock_close);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getCurrentTextColor();
    }

    /** Taps the code button, then the keys of the keypad (see Screens.keys), then OK. */
    private void search(String keys) {
        type(root(), R.id.btnStockId, keys);
        ok();
    }

    /** Taps the item of the toolbar's menu. */
    private void menu(int id) {
        Toolbar bar = screen.findViewById(activityUi ? R.id.action_bar : R.id.toolbar);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private boolean left() {
        return activityUi ? screen.isFinishing() : page(screen) instanceof MainFragment;
    }

    @Test
    public void downloadImportsRowsAndDate() throws Exception {
        serve("112年03月15日", ROWS);
        open();

        assertEquals("資料已重新整理!", ShadowToast.getTextOfLatestToast());
        assertEquals("2023-03-15", text(R.id.textViewLastCloseDate).getText().toString());
        // The code button is prefilled with 50, and the list shows only codes containing it: 0050,
        // 2350 and 5009 are listed while 2330 is left out.
        assertEquals("50", text(R.id.btnStockId).getText().toString());
        assertEquals(Arrays.asList("0050 元大台灣50 191.00 +1.50", "2350 環電 36.30 -0.25", "5009 榮剛 42.00 0.00"), rows());
        // Colour follows the sign field: + is red, - is GREEN and a blank sign is black.
        assertEquals(Color.RED, colour(0, R.id.close));
        assertEquals(GREEN, colour(1, R.id.updown_price));
        assertEquals(Color.BLACK, colour(2, R.id.close));

        // The next download replaces the stored table.
        serve("112年03月16日", row("1250", "新興", "20.00", "+", "0.10"));
        open();
        assertEquals("2023-03-16", text(R.id.textViewLastCloseDate).getText().toString());
        // 1250 contains 50, so it passes the same filter, and none of the earlier rows remain.
        assertEquals(Arrays.asList("1250 新興 20.00 +0.10"), rows());
    }

    @Test
    public void fileWithoutRowsOrFailedDownloadKeepsTheRows() throws Exception {
        serve("112年03月15日", ROWS);
        open();
        List<String> before = rows();
        assertEquals(3, before.size());

        // A file with a heading and no rows still ends in the refreshed toast but leaves the
        // stored rows unchanged.
        serve("112年03月16日", "");
        open();
        assertEquals("資料已重新整理!", ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows());

        // With the file gone the download fails, no refreshed toast comes, and open polls for the
        // full 30 rounds.
        assertTrue(new File(sandbox.folder, "close.csv").delete());
        open();
        assertNotEquals("資料已重新整理!", ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows());
    }

    @Test
    public void searchNarrowsTheListAndIsKept() throws Exception {
        serve("112年03月15日", ROWS);
        open();

        // 5 replaces the prefilled 50, 清除 empties it, K is typed and 退回 takes it back.
        search("5C33KB");
        assertEquals("33", text(R.id.btnStockId).getText().toString());
        assertEquals(Arrays.asList("2330 台積電 533.00 +4.00"), rows());

        // A single key gives a one-digit code, which is refused with a toast, so the code and the
        // one-row list stay as they were.
        search("0");
        assertEquals("至少需輸入2碼", ShadowToast.getTextOfLatestToast());
        assertEquals("33", text(R.id.btnStockId).getText().toString());
        assertEquals(1, rows().size());

        // An empty file changes no rows, and the reopened screen still uses the code 33 entered
        // earlier.
        sandbox.write("close.csv", new byte[0]);
        open();
        assertEquals("33", text(R.id.btnStockId).getText().toString());
        assertEquals(Arrays.asList("2330 台積電 533.00 +4.00"), rows());
    }

    @Test
    public void helpOpensAndClosesAndHomeAndBackLeave() throws Exception {
        // Nothing is served here; the test needs only the screen's menu, help and Back.
        open();
        View help = root().findViewById(R.id.LinearLayoutHelp);
        assertEquals(View.INVISIBLE, help.getVisibility());
        menu(activityUi ? 1 : R.id.help);
        assertEquals(View.VISIBLE, help.getVisibility());
        root().findViewById(R.id.btnClose).performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());
        // Only the activity has a Back that hides open help and stays; in the fragment UI the test
        // goes straight to home.
        if (activityUi) {
            menu(1);
            screen.onBackPressed();
            assertEquals(View.INVISIBLE, help.getVisibility());
            assertFalse(screen.isFinishing());
        }
        // Item 2 finishes the activity, while home in the drawer shows the main page; left()
        // checks whichever applies.
        menu(activityUi ? 2 : R.id.home);
        assertTrue(left());

        open();
        assertFalse(left());
        // Back with no help shown leaves at once: the activity finishes, or the drawer returns to
        // the main page.
        screen.onBackPressed();
        idle();
        assertTrue(left());
    }
}
