/*
 * Walks the catalogue screens of the main activity: offers paging, adding to a list, search,
 * categories, leaflets, meal-ticket brands and product detail. Every test starts after the first
 * offers list has loaded ten rows. The list helper waits through AppDriver until the shown list
 * fragment of a type holds an exact row count, and that is how each step knows the previous
 * navigation and load have finished. scroll forces a synchronous layout so the footer spinner can
 * be read right after a selection. added and storesOf hold the checks shared by several journeys.
 */
package it.jalvono.mainapp.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import it.jalvono.mainapp.AppDriver;
import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.MainActivity;
import it.jalvono.mainapp.adapters.ProductDetailAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.fragment.dialog.ProductAddedDialogFragment;
import it.jalvono.mainapp.model.RSProductDetails;
import it.jalvono.mainapp.model.RSProductUserPrices;
import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.model.RSStores;
import it.jalvono.mainapp.network.RSSession;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalogue jobs, through the app's screens against the stand-in server, as a new user in
 * Milano (area 1) sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJourneyTest {
    /**
     * Kept for lifecycle calls (pause, save state, restart); main is its activity, which every
     * helper uses.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        screen = AppDriver.mainScreen(45.4642, 9.19);
        main = screen.get();
        // The first offers page has ten rows, and waiting for it here means each test begins after
        // the initial load.
        list(ProductsFragment.class, 10);
    }

    @Test
    public void offersOfEachMarketPageUntilShortPage() throws Exception {
        AppDriver.menu(main, 2, 4);
        // Six rows is less than the ten of a full page, so this market's offers end on the first
        // page, and every row must belong to market 2.
        ProductsFragment offers = list(ProductsFragment.class, 6);
        for (RSProducts.RSProduct p : offers.getAdapter().getItems()) assertEquals(2, p.Market);
        AppDriver.menu(main, 1, 4);
        offers = list(ProductsFragment.class, 10);
        RSProducts.RSProduct first = offers.getAdapter().getItem(0);
        // The first row's view must show the brand, the formatted price and the store count of the
        // adapter's first item.
        View row = offers.getListView().getChildAt(0);
        assertEquals(first.Brand, AppDriver.text(row, R.id.tv_product_brand));
        assertEquals(main.getString(R.string.product_price, first.Price), AppDriver.text(row, R.id.tv_product_price));
        assertEquals(first.Stores + " punti vendita", AppDriver.text(row, R.id.tv_product_stores));
        ListView l = offers.getListView();
        // Two more loads: the second page takes the list from 10 to 20 rows, and the third, short
        // page takes it from 20 to 24.
        for (int rows : new int[]{20, 24}) {
            // The end of the list reached again while its page loads asks for the page once.
            int last = offers.getAdapter().getCount() - 1;
            scroll(l, last);
            // The footer spinner is visible while the next page loads.
            assertEquals(View.VISIBLE, spinner(l));
            scroll(l, 0);
            // Reaching the end again while the page loads must not ask for it twice; a duplicate
            // page would add rows beyond the count that list then awaits.
            scroll(l, last);
            list(ProductsFragment.class, rows);
            assertEquals(View.GONE, spinner(l));
        }
        // After the short page, reaching row 23, the last one, starts no further load, so the
        // spinner stays hidden.
        scroll(l, 23);
        assertEquals(View.GONE, spinner(l));
    }

    @Test
    public void addToListFromOffersMakesDefaultListAndShowsDialog() throws Exception {
        ProductsFragment offers = AppDriver.fragment(main, ProductsFragment.class);
        // Taps the add button on the first offer row; the same item is then checked as the
        // dialog's product.
        offers.getListView().getChildAt(0).findViewById(R.id.bt_add_to_list).performClick();
        // Leaving the app while the dialog shows: it closes by itself once the user is back.
        AppDriver.waitForFragment(main, ProductAddedDialogFragment.class);
        screen.pause().saveInstanceState(new Bundle()).stop();
        // Three seconds of main-looper time pass while the activity is stopped; added then checks
        // the dialog and its closing after restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.restart().resume();
        added(offers.getAdapter().getItem(0));
    }

    @Test
    public void searchListsMatchesOfSelectedMarket() throws Exception {
        AppDriver.menu(main, 2, 0);
        // The search runs on the market picked through the menu, and this query matches exactly
        // one product there.
        search("cuffie");
        assertEquals("Cuffie wireless", list(ProductsFragment.class, 1).getAdapter().getItem(0).Name);
        search("latte");
        // A query found under another market gives no rows here, so the list's empty view must end
        // up showing the no-offers message.
        final ProductsFragment none = list(ProductsFragment.class, 0);
        AppDriver.waitFor("the empty message", 30, () -> "Nessun prodotto in offerta".equals(
                AppDriver.text(none.getListView().getEmptyView(), R.id.tv_loader_message)));
        AppDriver.menu(main, 3, 0);
        search("latte");
        // Under the other menu entry the same query returns three rows, and the third must belong
        // to market 1.
        assertEquals(1, list(ProductsFragment.class, 3).getAdapter().getItem(2).Market);
    }

    @Test
    public void categoriesOpenSubcategoriesThenLeafOffers() throws Exception {
        AppDriver.menu(main, 1, 1);
        // The top level has three categories; the first opens three subcategories, and tapping a
        // leaf lists only offers of category 11.
        CategoriesFragment top = list(CategoriesFragment.class, 3);
        assertEquals("Latticini", top.getAdapter().getItem(0).Name);
        AppDriver.tap(top, 0);
        CategoriesFragment sub = list(CategoriesFragment.class, 3);
        assertEquals("Latte", sub.getAdapter().getItem(0).Name);
        AppDriver.tap(sub, 0);
        for (RSProducts.RSProduct p : list(ProductsFragment.class, 3).getAdapter().getItems())
            assertEquals(11, p.CategoryID);
    }

    @Test
    public void leafletsShowBrandAndDatesThenTheirProducts() throws Exception {
        AppDriver.menu(main, 1, 2);
        LeafletsFragment leaflets = list(LeafletsFragment.class, 3);
        View row = leaflets.getListView().getChildAt(0);
        assertEquals("SuperCasa", AppDriver.text(row, R.id.tv_leaflet_title));
        // The dates are computed from today by day(); the first leaflet runs from two days ago to
        // twelve days ahead.
        assertEquals("Dal " + day(-2) + " al " + day(12), AppDriver.text(row, R.id.tv_leaflet_subtitle));
        AppDriver.tap(leaflets, 0);
        LeafletDetailFragment detail = list(LeafletDetailFragment.class, 6);
        assertEquals("SuperCasa", AppDriver.text(detail.getView(), R.id.tv_leaflet_title));
    }

    @Test
    public void mealTicketBrandOpensItsStores() throws Exception {
        AppDriver.menu(main, 1, 5);
        CouponFragment coupons = list(CouponFragment.class, 2);
        String name = AppDriver.text(coupons.getListView().getChildAt(1), R.id.tv_store_name);
        assertEquals("Mercato Verde", AppDriver.text(coupons.getListView().getChildAt(0), R.id.tv_store_name));
        // The second brand's name is kept so that, after the move, the stores screen it opens can
        // be checked against it.
        assertEquals("SuperCasa", name);
        // The brands do not depend on the place: moving to Torino keeps them.
        AppDriver.relocate(main, "Torino");
        // The location label is the visible sign that the relocation has finished.
        final TextView place = (TextView) main.findViewById(R.id.tv_location);
        AppDriver.waitFor("Torino", 30, () -> place.getText().toString().contains("Torino"));
        // A short real-time pause and a looper drain let any reload started by the move run before
        // the rows are counted.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(2, coupons.getListAdapter().getCount());
        AppDriver.tap(coupons, 1);
        storesOf(name);
    }

    @Test
    public void productDetailShowsOffersAndUserPricesAndAddsToList() throws Exception {
        ProductsFragment offers = AppDriver.fragment(main, ProductsFragment.class);
        RSProducts.RSProduct product = offers.getAdapter().getItem(0);
        AppDriver.tap(offers, 0);
        // The detail adapter mixes null header rows with offer rows and user-price rows, six in
        // all for this product.
        ProductDetailFragment detail = list(ProductDetailFragment.class, 6);
        assertEquals(product.Name, AppDriver.text(detail.getView(), R.id.tv_product_name));
        assertEquals(main.getString(R.string.product_price, product.Price), AppDriver.text(detail.getView(), R.id.tv_product_price));
        ProductDetailAdapter rows = detail.getAdapter();
        // Row 0 is a null header, rows 1 and 3 are offer details, row 4 is another null header,
        // and row 5 is the first user price.
        assertNull(rows.getItem(0));
        assertEquals(RSProductDetails.RSProductDetail.class, rows.getItem(3).getClass());
        View offer = AppDriver.row(detail, 1);
        assertEquals("1 L", AppDriver.text(offer, R.id.tv_product_size));
        // For a one-litre pack the unit price is the price per litre.
        assertEquals("1.19 €/L", AppDriver.text(offer, R.id.tv_product_unit_price));
        assertNull(rows.getItem(4));
        assertEquals("Mario", ((RSProductUserPrices.RSProductUserPrice) rows.getItem(5)).UserName);
        detail.getView().findViewById(R.id.bt_product_add_to_list).performClick();
        added(product);
        // The brand id of the first offer's store is read before the tap, so storesOf can compare
        // against that brand's name.
        int brand = ((RSProductDetails.RSProductDetail) rows.getItem(1)).Stores.ID;
        AppDriver.tap(detail, 1);
        storesOf(RSController.getInstance().getStoreBrand(brand).Name);
    }

    /** The "added" dialog shows the product, the user has a default list, and the dialog closes by itself. */
    private void added(RSProducts.RSProduct product) throws Exception {
        // Waits for the dialog instead of reading it at once, since it may appear only after
        // queued work runs.
        ProductAddedDialogFragment dialog = AppDriver.waitForFragment(main, ProductAddedDialogFragment.class);
        assertEquals(product.Name, AppDriver.text(dialog.getView(), R.id.tv_product_name));
        // A positive DefaultList shows that the user profile now points to a default list.
        assertTrue(RSSession.getCurrentSession().getUserProfile().DefaultList > 0);
        // Two seconds of looper time must be enough for the dialog to dismiss itself, after which
        // no such fragment may remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(AppDriver.fragment(main, ProductAddedDialogFragment.class));
    }

    /** Checks that the brand's stores screen is shown and lists only that brand's stores. */
    private void storesOf(String brand) throws Exception {
        // Drains pending transactions so that the stores fragment is attached before the lookup.
        ShadowLooper.idleMainLooper();
        final StoreDetailFragment stores = AppDriver.fragment(main, StoreDetailFragment.class);
        assertEquals(brand, stores.getTitle());
        // Waits for at least one store; then every store's SB must resolve to a brand with the
        // expected name.
        AppDriver.waitFor("the stores", 30, () -> stores.getAdapter().getCount() > 0);
        for (RSStores.RSStore store : stores.getAdapter().getItems())
            assertEquals(brand, RSController.getInstance().getStoreBrand(store.SB).Name);
    }

    /** Submits a query in the action bar's search box. */
    private void search(String query) {
        // The search box is the action view of the search item in the options menu that
        // Robolectric captured for the activity.
        SearchView box = (SearchView) MenuItemCompat.getActionView(shadowOf(main).getOptionsMenu().findItem(R.id.action_search));
        // Passing true submits the query, so the query listener fires as if search had been
        // pressed.
        box.setQuery(query, true);
    }

    /** Waits for the shown list screen of the type to hold the given number of rows. */
    private <T extends BaseListFragment> T list(Class<T> type, int rows) throws Exception {
        return AppDriver.list(main, type, rows);
    }

    /** Scrolls the list to a row, laying it out at once. */
    private static void scroll(ListView list, int position) {
        // setSelection only requests a layout; measuring and laying out at the current size right
        // away makes the list build its row views, footer included, before the next check.
        list.setSelection(position);
        list.measure(makeMeasureSpec(list.getWidth(), EXACTLY), makeMeasureSpec(list.getHeight(), EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** The visibility of the footer's spinner. */
    private static int spinner(ListView list) {
        ListAdapter all = list.getAdapter();
        // The last position of the wrapping adapter is the footer; its first child is the spinner
        // whose visibility is returned.
        return ((ViewGroup) all.getView(all.getCount() - 1, null, list)).getChildAt(0).getVisibility();
    }

    private static String day(int days) {
        // Today shifted by the given number of days, formatted day/month in the default locale to
        // match the subtitle.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("dd/MM", Locale.getDefault()).format(c.getTime());
    }
}
