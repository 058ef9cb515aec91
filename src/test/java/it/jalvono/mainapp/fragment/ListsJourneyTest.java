package it.jalvono.mainapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import it.jalvono.mainapp.AppDriver;
import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.MainActivity;
import it.jalvono.mainapp.fragment.dialog.ProductAddedDialogFragment;
import it.jalvono.mainapp.model.RSLists;
import it.jalvono.mainapp.model.RSOffer;
import it.jalvono.mainapp.network.RSSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The shopping-list jobs, through the app's screens against the stand-in server: lists, creating
 * and deleting them, a list compared across brands, and removing an offer.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsJourneyTest {
    /** Offers of market 1 in Milano, rows 0 and 1: products 1 and 2. */
    private static final String MILK = "Latte intero fresco 1 L", SKIMMED = "Latte parzialmente scremato 1 L";
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppDriver.resetApp();
        AppDriver.waitForServer();
        main = AppDriver.mainScreen(45.4642, 9.19);
    }

    @Test
    public void myListsShowsTheDefaultListTheOffersFill() throws Exception {
        addOffers(0, 1);
        MyListsFragment lists = openLists(1);
        RSLists.RSList list = (RSLists.RSList) lists.getListAdapter().getItem(0);
        View row = row(lists, 0);
        assertEquals("La mia lista", text(row, R.id.tv_lists_name));
        assertEquals("2 prodotti", text(row, R.id.tv_lists_products_count));
        assertTrue(text(row, R.id.tv_lists_date).matches("\\d\\d \\S+ 20\\d\\d"));
        assertTrue(list.Default);
        assertEquals(list.ID, (int) RSSession.getCurrentSession().getUserProfile().DefaultList);
    }

    @Test
    public void headerCreatesANamedListOnly() throws Exception {
        MyListsFragment lists = openLists(0);
        create(lists, "");
        create(lists, "Spesa");
        AppDriver.waitFor("the new list", 30, () -> lists.getListAdapter().getCount() == 1);
        assertEquals("Spesa", text(row(lists, 0), R.id.tv_lists_name));
    }

    @Test
    public void deleteRemovesTheListAndResetsTheDefault() throws Exception {
        MyListsFragment lists = openLists(0);
        create(lists, "Spesa");
        AppDriver.waitFor("the default list", 30, () -> lists.getListAdapter().getCount() == 1
                && RSSession.getCurrentSession().getUserProfile().DefaultList > 0);
        View row = row(lists, 0), menu = row.findViewById(R.id.menu_container);
        row.findViewById(R.id.ib_more).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        row.findViewById(R.id.bt_undo).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        row.findViewById(R.id.ib_more).performClick();
        row.findViewById(R.id.bt_delete).performClick();
        AppDriver.waitFor("the empty lists", 30, () -> "Nessuna lista".equals(text(lists.getView(), R.id.tv_loader_message)));
        assertEquals(-1, (int) RSSession.getCurrentSession().getUserProfile().DefaultList);
    }

    @Test
    public void detailComparesBrandsCheapestFirst() throws Exception {
        addOffers(0, 1);
        MyListDetailFragment detail = openDetail();
        // SuperCasa 1.29 + 1.19, Mercato Verde 1.35 + 1.24, Spesa Facile only the milk at 1.19.
        assertEquals(main.getString(R.string.product_price, 1.19f), slotPrice(detail, R.id.store_view_1));
        assertEquals(main.getString(R.string.product_price, 2.48f), slotPrice(detail, R.id.store_view_2));
        assertEquals(main.getString(R.string.product_price, 2.59f), slotPrice(detail, R.id.store_view_3));
        assertEquals(MILK, names(detail));
        detail.getView().findViewById(R.id.store_view_2).performClick();
        assertEquals(MILK + SKIMMED, names(detail));
        detail.getView().findViewById(R.id.store_view_2).performClick();
        ShadowLooper.idleMainLooper();
        StoreDetailFragment stores = AppDriver.fragment(main, StoreDetailFragment.class);
        assertEquals(1, stores.getArguments().getInt(StoreDetailFragment.EXTRA_STORE_ID));
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        detail.getListView().performItemClick(row(detail, 0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertNotNull(AppDriver.fragment(main, ProductDetailFragment.class));
    }

    @Test
    public void removedOfferLeavesTheDetailAndTheCount() throws Exception {
        addOffers(0, 1);
        MyListDetailFragment detail = openDetail();
        View row = row(detail, 0);
        row.findViewById(R.id.ib_more).performClick();
        row.findViewById(R.id.bt_delete).performClick();
        AppDriver.waitFor("the list without the milk", 30, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return SKIMMED.equals(names(detail));
        });
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        MyListsFragment lists = AppDriver.fragment(main, MyListsFragment.class);
        AppDriver.waitFor("the new count", 30, () -> lists.getListAdapter().getCount() == 1
                && "1 prodotti".equals(text(row(lists, 0), R.id.tv_lists_products_count)));
    }

    /** Taps the add button of the given rows of the offers screen, one after another. */
    private void addOffers(int... rows) throws Exception {
        ProductsFragment offers = AppDriver.fragment(main, ProductsFragment.class);
        AppDriver.waitFor("the offers", 30, () -> offers.getListAdapter().getCount() >= 10);
        for (int row : rows) {
            row(offers, row).findViewById(R.id.bt_add_to_list).performClick();
            AppDriver.waitFor("the added dialog", 30, () -> AppDriver.fragment(main, ProductAddedDialogFragment.class) != null);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
    }

    /** Opens "Liste" from the user's section of the menu and waits for the given number of lists. */
    private MyListsFragment openLists(int count) throws Exception {
        menu("Area Personale");
        menu("Liste");
        ShadowLooper.idleMainLooper();
        MyListsFragment lists = AppDriver.fragment(main, MyListsFragment.class);
        AppDriver.waitFor("the lists", 30, () -> count > 0 ? lists.getListAdapter().getCount() == count
                : "Nessuna lista".equals(text(lists.getView(), R.id.tv_loader_message)));
        return lists;
    }

    /** Opens the only list's detail and waits for its offers. */
    private MyListDetailFragment openDetail() throws Exception {
        MyListsFragment lists = openLists(1);
        lists.getListView().performItemClick(row(lists, 0), 0, 0);
        ShadowLooper.idleMainLooper();
        MyListDetailFragment detail = AppDriver.fragment(main, MyListDetailFragment.class);
        AppDriver.waitFor("the list's offers", 30, () -> detail.getListAdapter().getCount() > 0);
        return detail;
    }

    /** Taps the header row, types the name and taps "Crea". */
    private void create(MyListsFragment lists, String name) {
        ((ViewGroup) lists.getView().findViewById(R.id.top_header_view)).getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the drawer menu row with the given title. */
    private void menu(String title) {
        ListView menu = (ListView) main.findViewById(R.id.lv_menu);
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, menu);
            if (row.findViewById(R.id.tv_menu_item_title) != null && title.equals(text(row, R.id.tv_menu_item_title))) {
                menu.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        fail("No menu row " + title);
    }

    private static View row(android.support.v4.app.ListFragment list, int position) {
        return list.getListAdapter().getView(position, null, list.getListView());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String slotPrice(MyListDetailFragment detail, int slot) {
        return text(detail.getView().findViewById(slot), R.id.tv_list_price);
    }

    /** The names of the offers listed, in order. */
    private static String names(MyListDetailFragment detail) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < detail.getListAdapter().getCount(); i++)
            names.append(((RSOffer) detail.getListAdapter().getItem(i)).Name);
        return names.toString();
    }
}
