package it.jalvono.mainapp.fragment;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import it.jalvono.mainapp.AppDriver;
import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.MainActivity;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.fragment.dialog.LocateDialogFragment;
import it.jalvono.mainapp.fragment.dialog.ProductAddedDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store jobs: the stores map, a brand's stores and a store's offers, through the app's screens
 * against the stand-in server, for a new user located in Milano (45.4642, 9.19).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJourneyTest {
    /** Store markers by position: SuperCasa 1 and 2 and Mercato Verde 3 are in view at zoom 12. */
    private static final String PIN = "45.4642,9.19", STORE1 = "45.4615,9.185", STORE2 = "45.448,9.205", STORE3 = "45.475,9.187";

    @Before
    public void setUp() throws Exception {
        AppDriver.resetApp();
        AppDriver.waitForServer();
    }

    @Test
    public void storesMapListsBrandsAndShowsMarkersInView() throws Exception {
        MainActivity main = AppDriver.mainScreen(45.4642, 9.19);
        final StoreMapFragment map = storesMap(main);
        final View row = row(map, 0);
        assertEquals(Arrays.asList("SuperCasa", "4 punti vendita", "18 prodotti in offerta"),
                texts(row, R.id.tv_store_name, R.id.tv_store_points, R.id.tv_offers_count));
        assertEquals(Arrays.asList("Mercato Verde", "2 punti vendita", "13 prodotti in offerta"),
                texts(row(map, 1), R.id.tv_store_name, R.id.tv_store_points, R.id.tv_offers_count));
        AppDriver.waitFor("the brand logo", 30, () -> ((ImageView) row.findViewById(R.id.iv_store_logo)).getDrawable() != null);
        GoogleMap google = googleMap(map);
        waitMarkers(google, PIN, STORE1, STORE2, STORE3);

        // Tapping Mercato Verde's marker scrolls to its row and centres the map there: store 2 leaves the view.
        for (Marker marker : google.getMarkers()) if (STORE3.equals(at(marker))) google.performMarkerClick(marker);
        waitMarkers(google, PIN, STORE1, STORE3);
        assertEquals(1, shadowOf(map.getListView()).getSmoothScrolledPosition());
    }

    @Test
    public void brandRowOpensItsStoresAroundTheMapCamera() throws Exception {
        MainActivity main = AppDriver.mainScreen(45.4642, 9.19);
        StoreDetailFragment stores = brandStores(main);
        assertEquals(Arrays.asList("Via Torino 12", "20122 Milano", String.format("%.1f km", 0.49), "25 prodotti in offerta"),
                texts(row(stores, 0), R.id.tv_store_address, R.id.tv_store_city, R.id.tv_store_distance, R.id.tv_offers_count));
        assertEquals("Via Nazionale 50", texts(row(stores, 3), R.id.tv_store_address).get(0));
        assertEquals("SuperCasa", main.getSupportActionBar().getTitle());
        GoogleMap google = googleMap(stores);
        assertEquals(12, google.getCameraPosition().zoom, 0);
        waitMarkers(google, PIN, STORE1, STORE2);
    }

    @Test
    public void storeOpensItsOffersPagedWithAddToList() throws Exception {
        final MainActivity main = AppDriver.mainScreen(45.4642, 9.19);
        tap(brandStores(main), 0);
        final StoreProductsFragment offers = AppDriver.fragment(main, StoreProductsFragment.class);
        final View header = offers.getView();
        assertEquals(Arrays.asList("25 prodotti in offerta", "4 punti vendita"), texts(header, R.id.tv_offers_count, R.id.tv_store_points));
        AppDriver.waitFor("the brand logo", 30, () -> ((ImageView) header.findViewById(R.id.iv_store_logo)).getDrawable() != null);
        for (final int count : new int[]{10, 20, 25}) {
            AppDriver.waitFor(count + " offers", 30, () -> offers.getListAdapter().getCount() == count);
            row(offers, count - 1);
        }
        row(offers, 24).findViewById(R.id.bt_add_to_list).performClick();
        AppDriver.waitFor("the added dialog", 30, () -> AppDriver.fragment(main, ProductAddedDialogFragment.class) != null);
        assertEquals(texts(row(offers, 24), R.id.tv_product_name),
                texts(AppDriver.fragment(main, ProductAddedDialogFragment.class).getView(), R.id.tv_product_name));
    }

    @Test
    public void relocatingMovesMapAndStoresToTheNewPlace() throws Exception {
        MainActivity main = AppDriver.mainScreen(45.4642, 9.19);
        final StoreMapFragment map = storesMap(main);
        waitMarkers(googleMap(map), PIN, STORE1, STORE2, STORE3);
        relocate(main, "Roma 00185 Via Merulana 10");
        // Mercato Verde's store in Via Tiburtina is now the nearest.
        AppDriver.waitFor("the rows around Roma", 30, () -> map.getListAdapter().getCount() == 3
                && texts(row(map, 0), R.id.tv_store_name).get(0).equals("Mercato Verde"));
        waitMarkers(googleMap(map), "41.9,12.505", "41.901,12.492", "41.903,12.515");
    }

    /** Job 4's mend: stores that stay in view get their markers back after the map is cleared. */
    @Test
    public void relocatingNearbyKeepsMarkersOfStoresStillInView() throws Exception {
        MainActivity main = AppDriver.mainScreen(45.4642, 9.19);
        StoreMapFragment map = storesMap(main);
        waitMarkers(googleMap(map), PIN, STORE1, STORE2, STORE3);
        relocate(main, "20122 Milano");
        waitMarkers(googleMap(map), "45.461,9.199", STORE1, STORE2, STORE3);
    }

    /** Opens "Supermercati" of the first market from the drawer menu, and waits for its rows. */
    private static StoreMapFragment storesMap(MainActivity main) throws Exception {
        AppDriver.waitFor("the store brands", 30, () -> RSController.getInstance().hasStoreBrands());
        ListView menu = (ListView) main.findViewById(R.id.lv_menu);
        for (int i = 0; ; i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            View title = row.findViewById(R.id.tv_menu_item_title);
            if (title != null && ((TextView) title).getText().toString().equals("Supermercati")) {
                menu.performItemClick(row, i, i);
                break;
            }
        }
        ShadowLooper.idleMainLooper();
        return shown(main, StoreMapFragment.class, 3);
    }

    /** Taps SuperCasa's row on the stores map and waits for its four stores. */
    private static StoreDetailFragment brandStores(MainActivity main) throws Exception {
        tap(storesMap(main), 0);
        return shown(main, StoreDetailFragment.class, 4);
    }

    /** The shown list screen of the given type, once it has the given number of rows. */
    private static <T extends ListFragment> T shown(MainActivity main, Class<T> type, int rows) throws Exception {
        final T fragment = AppDriver.fragment(main, type);
        AppDriver.waitFor(rows + " rows", 30, () -> fragment.getListAdapter().getCount() == rows);
        return fragment;
    }

    private static void relocate(MainActivity main, String address) {
        main.findViewById(R.id.tv_change_location).performClick();
        ShadowLooper.idleMainLooper();
        View form = AppDriver.fragment(main, LocateDialogFragment.class).getView();
        AppDriver.type(form, R.id.et_address, address);
        form.findViewById(R.id.btn_send).performClick();
    }

    private static View row(ListFragment fragment, int position) {
        ListView list = fragment.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ListFragment fragment, int position) {
        fragment.getListView().performItemClick(row(fragment, position), position, fragment.getListAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    private static List<String> texts(View view, int... ids) {
        List<String> texts = new ArrayList<String>();
        for (int id : ids) texts.add(String.valueOf(((TextView) view.findViewById(id)).getText()));
        return texts;
    }

    private static GoogleMap googleMap(ListFragment fragment) {
        return ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static String at(Marker marker) {
        return marker.getPosition().latitude + "," + marker.getPosition().longitude;
    }

    /** Waits until the map shows exactly these markers (hidden ones aside), each once. */
    private static void waitMarkers(final GoogleMap map, String... positions) throws Exception {
        final List<String> expected = new ArrayList<String>(Arrays.asList(positions));
        Collections.sort(expected);
        try {
            AppDriver.waitFor("the markers", 30, () -> markers(map).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, markers(map));
        }
    }

    private static List<String> markers(GoogleMap map) {
        List<String> shown = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) if (marker.isVisible()) shown.add(at(marker));
        Collections.sort(shown);
        return shown;
    }
}
