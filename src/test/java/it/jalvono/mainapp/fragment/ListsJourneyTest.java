/*
 * Exercises shopping lists through MainActivity placed at Milano's coordinates: offers are added
 * from the offers screen, then the lists screen and a list's detail are opened from the menu and
 * checked. The helpers build on each other: addOffers taps the add buttons, openLists opens the
 * lists screen and waits for a given count, openDetail calls openLists(1) and opens the only list,
 * and create drives the new-list dialog. The test instance also registers with RSController, and
 * onEvent stores the created list's id in a field that the test thread reads. Server answers
 * arrive asynchronously, so every check waits on a condition with a limit of 30.
 */
package it.jalvono.mainapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import it.jalvono.mainapp.AppDriver;
import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.MainActivity;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.CreatedNewListEvent;
import it.jalvono.mainapp.fragment.dialog.ProductAddedDialogFragment;
import it.jalvono.mainapp.model.RSLists;
import it.jalvono.mainapp.model.RSOffer;
import it.jalvono.mainapp.network.RSSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The shopping-list jobs, through the app's screens against the stand-in server: lists, creating
 * and deleting them, a list compared across brands, and removing an offer.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsJourneyTest {
    /** Offers of market 1 in Milano, rows 0 and 1: products 1 and 2. */
    private static final String MILK = "Latte intero fresco 1 L", SKIMMED = "Latte parzialmente scremato 1 L";
    private MainActivity main;
    /**
     * Written by onEvent and read by the test, which may run on different threads, hence volatile;
     * it stays 0 until the event arrives.
     */
    private volatile int createdListId;

    @Before
    public void setUp() throws Exception {
        main = AppDriver.mainScreen(45.4642, 9.19).get();
    }

    @Test
    public void myListsShowsTheDefaultListTheOffersFill() throws Exception {
        // Two added offers must yield exactly one list, the default one, holding both of them.
        addOffers(0, 1);
        MyListsFragment lists = openLists(1);
        RSLists.RSList list = (RSLists.RSList) lists.getListAdapter().getItem(0);
        View row = AppDriver.row(lists, 0);
        assertEquals("La mia lista", AppDriver.text(row, R.id.tv_lists_name));
        assertEquals("2 prodotti", AppDriver.text(row, R.id.tv_lists_products_count));
        // The date must be two digits, a month word without spaces, and a four-digit year starting
        // with 20.
        assertTrue(AppDriver.text(row, R.id.tv_lists_date).matches("\\d\\d \\S+ 20\\d\\d"));
        assertTrue(list.Default);
        // The default list's id must equal the profile's DefaultList; the cast unboxes it so both
        // arguments are ints.
        assertEquals(list.ID, (int) RSSession.getCurrentSession().getUserProfile().DefaultList);
    }

    @Test
    public void headerCreatesANamedListOnly() throws Exception {
        MyListsFragment lists = openLists(0);
        // Registered before any list is created so onEvent cannot miss the creation event.
        RSController.getInstance().registerForEvents(this);
        // An empty name must create nothing, which is why the wait that follows expects exactly
        // one list, the named one.
        create(lists, "");
        create(lists, "Spesa");
        AppDriver.waitFor("the new list", 30, () -> lists.getListAdapter().getCount() == 1);
        assertEquals("Spesa", AppDriver.text(AppDriver.row(lists, 0), R.id.tv_lists_name));
        // The id carried by the event must match the new row's list.
        assertEquals(((RSLists.RSList) lists.getListAdapter().getItem(0)).ID, createdListId);
    }

    /** The app's event of a created list, with the new list's id. */
    public void onEvent(CreatedNewListEvent event) {
        createdListId = event.getListId();
    }

    @Test
    public void deleteRemovesTheListAndResetsTheDefault() throws Exception {
        MyListsFragment lists = openLists(0);
        create(lists, "Spesa");
        // Waits both for the row and for the profile's DefaultList to turn positive, so the new
        // list has become the default before it is deleted.
        AppDriver.waitFor("the default list", 30, () -> lists.getListAdapter().getCount() == 1
                && RSSession.getCurrentSession().getUserProfile().DefaultList > 0);
        View row = AppDriver.row(lists, 0), menu = row.findViewById(R.id.menu_container);
        // ib_more opens the row's menu and bt_undo closes it without deleting; the menu is then
        // opened again for the real delete.
        row.findViewById(R.id.ib_more).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        row.findViewById(R.id.bt_undo).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        row.findViewById(R.id.ib_more).performClick();
        row.findViewById(R.id.bt_delete).performClick();
        AppDriver.waitFor("the empty lists", 30, () -> "Nessuna lista".equals(AppDriver.text(lists.getView(), R.id.tv_loader_message)));
        // Deleting the only, default list must leave DefaultList at -1.
        assertEquals(-1, (int) RSSession.getCurrentSession().getUserProfile().DefaultList);
    }

    @Test
    public void detailComparesBrandsCheapestFirst() throws Exception {
        addOffers(0, 1);
        MyListDetailFragment detail = openDetail();
        // SuperCasa 1.29 + 1.19, Mercato Verde 1.35 + 1.24, Spesa Facile only the milk at 1.19.
        assertEquals(main.getString(R.string.product_price, 1.19f), slotPrice(detail, R.id.store_view_1));
        // Slots are ordered by total: 1.19 for the milk alone, then 2.48 from 1.29 + 1.19, then
        // 2.59 from 1.35 + 1.24.
        assertEquals(main.getString(R.string.product_price, 2.48f), slotPrice(detail, R.id.store_view_2));
        assertEquals(main.getString(R.string.product_price, 2.59f), slotPrice(detail, R.id.store_view_3));
        // At first only the milk is listed, the one product of slot 1's store; tapping slot 2
        // shows both of its products.
        assertEquals(MILK, names(detail));
        detail.getView().findViewById(R.id.store_view_2).performClick();
        assertEquals(MILK + SKIMMED, names(detail));
        // A second tap on the already chosen slot opens that brand's stores, which must be brand
        // 1.
        detail.getView().findViewById(R.id.store_view_2).performClick();
        // Idling commits the fragment transaction so the store fragment can be found.
        ShadowLooper.idleMainLooper();
        StoreDetailFragment stores = AppDriver.fragment(main, StoreDetailFragment.class);
        assertEquals(1, stores.getArguments().getInt(StoreDetailFragment.EXTRA_STORE_BRAND_ID));
        // Back returns to the detail, where tapping row 0 must open the product detail.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        AppDriver.tap(detail, 0);
        assertNotNull(AppDriver.fragment(main, ProductDetailFragment.class));
    }

    @Test
    public void removedOfferLeavesTheDetailAndTheCount() throws Exception {
        addOffers(0, 1);
        MyListDetailFragment detail = openDetail();
        View row = AppDriver.row(detail, 0);
        row.findViewById(R.id.ib_more).performClick();
        row.findViewById(R.id.bt_delete).performClick();
        AppDriver.waitFor("the list without the milk", 30, () -> SKIMMED.equals(names(detail)));
        // Leaving at once after the next removal: its reload no longer reaches the screen.
        int toasts = ShadowToast.shownToastCount();
        row = AppDriver.row(detail, 0);
        row.findViewById(R.id.ib_more).performClick();
        row.findViewById(R.id.bt_delete).performClick();
        AppDriver.waitFor("the second removal", 30, () -> ShadowToast.shownToastCount() > toasts);
        main.onBackPressed();
        // Runs the main looper a second ahead so the back navigation settles before the lists
        // screen is looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MyListsFragment lists = AppDriver.fragment(main, MyListsFragment.class);
        // The list must stay but show 0 products, which proves the count was refreshed.
        AppDriver.waitFor("the new count", 30, () -> lists.getListAdapter().getCount() == 1
                && "0 prodotti".equals(AppDriver.text(AppDriver.row(lists, 0), R.id.tv_lists_products_count)));
    }

    /** Taps the add button of the given rows of the offers screen, one after another. */
    private void addOffers(int... rows) throws Exception {
        ProductsFragment offers = AppDriver.fragment(main, ProductsFragment.class);
        // At least 10 offers must be loaded before the chosen rows are tapped.
        AppDriver.waitFor("the offers", 30, () -> offers.getListAdapter().getCount() >= 10);
        for (int row : rows) {
            AppDriver.row(offers, row).findViewById(R.id.bt_add_to_list).performClick();
            // Each add waits for its confirmation dialog and then advances the main looper 3
            // seconds before the next row is tapped.
            AppDriver.waitForFragment(main, ProductAddedDialogFragment.class);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
    }

    /** Opens "Liste" from the user's section of the menu and waits for the given number of lists. */
    private MyListsFragment openLists(int count) throws Exception {
        // Menu section 3, item 2.
        AppDriver.menu(main, 3, 2);
        MyListsFragment lists = AppDriver.fragment(main, MyListsFragment.class);
        // For a count of 0 the empty message is awaited instead, because an empty adapter looks
        // the same as one not yet loaded.
        AppDriver.waitFor("the lists", 30, () -> count > 0 ? lists.getListAdapter().getCount() == count
                : "Nessuna lista".equals(AppDriver.text(lists.getView(), R.id.tv_loader_message)));
        return lists;
    }

    /** Opens the only list's detail and waits for its offers. */
    private MyListDetailFragment openDetail() throws Exception {
        MyListsFragment lists = openLists(1);
        // Tapping row 0, the only list, opens its detail.
        AppDriver.tap(lists, 0);
        MyListDetailFragment detail = AppDriver.fragment(main, MyListDetailFragment.class);
        AppDriver.waitFor("the list's offers", 30, () -> detail.getListAdapter().getCount() > 0);
        return detail;
    }

    /** Taps the header row, types the name and taps "Crea". */
    private void create(MyListsFragment lists, String name) {
        ((ViewGroup) lists.getView().findViewById(R.id.top_header_view)).getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's field is found by searching its views, since no id is used for it.
        editText(dialog.getWindow().getDecorView()).setText(name);
        // The negative button is the one labelled Crea; idling afterwards runs its click work.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null when the
     * tree has none.
     */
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

    private static String slotPrice(MyListDetailFragment detail, int slot) {
        // Reads the price text inside one of the store slots of the detail.
        return AppDriver.text(detail.getView().findViewById(slot), R.id.tv_list_price);
    }

    /** The names of the offers listed, in order. */
    private static String names(MyListDetailFragment detail) {
        StringBuilder names = new StringBuilder();
        // Names are joined with no separator, so two offers read as MILK + SKIMMED in the
        // assertions.
        for (int i = 0; i < detail.getListAdapter().getCount(); i++)
            names.append(((RSOffer) detail.getListAdapter().getItem(i)).Name);
        return names.toString();
    }
}
