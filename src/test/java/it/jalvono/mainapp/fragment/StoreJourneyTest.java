/*
 * Exercises the store screens for a user placed at Milano's coordinates: the stores map with its
 * brand rows and markers, one brand's stores, one store's paged offers, and the effect of
 * relocating. storesMap waits for RSController's store brands, opens menu section 1 item 3 and
 * waits for 3 rows; brandStores taps the first brand and waits for its 4 stores. Markers are
 * compared as sorted "latitude,longitude" strings of the visible markers only, so their order does
 * not matter but a duplicate marker does. Every wait has a limit of 30 because data and markers
 * arrive asynchronously.
 */
package it.jalvono.mainapp.fragment;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import it.jalvono.mainapp.AppDriver;
import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.MainActivity;
import it.jalvono.mainapp.controller.RSController;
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
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppDriver.mainScreen(45.4642, 9.19).get();
    }

    @Test
    public void storesMapListsBrandsAndShowsMarkersInView() throws Exception {
        final StoreMapFragment map = storesMap();
        final View row = AppDriver.row(map, 0);
        // The first brand row must show 4 stores and 18 offers, and the second 2 stores and 13
        // offers.
        assertEquals(Arrays.asList("SuperCasa", "4 punti vendita", "18 prodotti in offerta"),
                texts(row, R.id.tv_store_name, R.id.tv_store_points, R.id.tv_offers_count));
        assertEquals(Arrays.asList("Mercato Verde", "2 punti vendita", "13 prodotti in offerta"),
                texts(AppDriver.row(map, 1), R.id.tv_store_name, R.id.tv_store_points, R.id.tv_offers_count));
        AppDriver.waitFor("the brand logo", 30, () -> ((ImageView) row.findViewById(R.id.iv_store_logo)).getDrawable() != null);
        GoogleMap google = googleMap(map);
        // PIN is the user's position and the three other positions are the stores in view.
        waitMarkers(google, PIN, STORE1, STORE2, STORE3);

        // Tapping Mercato Verde's marker scrolls to its row and centres the map there: store 2 leaves the view.
        for (Marker marker : google.getMarkers()) if (STORE3.equals(at(marker))) google.performMarkerClick(marker);
        // Once store 2 leaves the view, the list must have smooth-scrolled to row 1, the tapped
        // brand's row.
        waitMarkers(google, PIN, STORE1, STORE3);
        assertEquals(1, shadowOf(map.getListView()).getSmoothScrolledPosition());
    }

    @Test
    public void brandRowOpensItsStoresAroundTheMapCamera() throws Exception {
        StoreDetailFragment stores = brandStores();
        // The distance is built with String.format's default locale so its decimal separator
        // matches, e.g. 0.49 becomes "0.5 km" or "0,5 km".
        assertEquals(Arrays.asList("Via Torino 12", "20122 Milano", String.format("%.1f km", 0.49), "25 prodotti in offerta"),
                texts(AppDriver.row(stores, 0), R.id.tv_store_address, R.id.tv_store_city, R.id.tv_store_distance, R.id.tv_offers_count));
        assertEquals("Via Nazionale 50", texts(AppDriver.row(stores, 3), R.id.tv_store_address).get(0));
        assertEquals("SuperCasa", main.getSupportActionBar().getTitle());
        GoogleMap google = googleMap(stores);
        // Zoom must be exactly 12; the delta is 0.
        assertEquals(12, google.getCameraPosition().zoom, 0);
        // Only two of the brand's four stores are in view, shown with the pin.
        waitMarkers(google, PIN, STORE1, STORE2);
    }

    @Test
    public void storeOpensItsOffersPagedWithAddToList() throws Exception {
        AppDriver.tap(brandStores(), 0);
        final StoreProductsFragment offers = AppDriver.fragment(main, StoreProductsFragment.class);
        final View header = offers.getView();
        assertEquals(Arrays.asList("25 prodotti in offerta", "4 punti vendita"), texts(header, R.id.tv_offers_count, R.id.tv_store_points));
        AppDriver.waitFor("the brand logo", 30, () -> ((ImageView) header.findViewById(R.id.iv_store_logo)).getDrawable() != null);
        // Offers arrive in pages: 10, then 20, then 25. The last row of each page is fetched
        // before the next count is awaited.
        for (final int count : new int[]{10, 20, 25}) {
            AppDriver.waitFor(count + " offers", 30, () -> offers.getListAdapter().getCount() == count);
            AppDriver.row(offers, count - 1);
        }
        AppDriver.row(offers, 24).findViewById(R.id.bt_add_to_list).performClick();
        // The dialog opened by row 24's add button must name that row's product.
        assertEquals(texts(AppDriver.row(offers, 24), R.id.tv_product_name),
                texts(AppDriver.waitForFragment(main, ProductAddedDialogFragment.class).getView(), R.id.tv_product_name));
    }

    @Test
    public void relocatingMovesMapAndStoresToTheNewPlace() throws Exception {
        final StoreMapFragment map = storesMap();
        waitMarkers(googleMap(map), PIN, STORE1, STORE2, STORE3);
        AppDriver.relocate(main, "Roma 00185 Via Merulana 10");
        // Mercato Verde's store in Via Tiburtina is now the nearest.
        AppDriver.waitFor("the rows around Roma", 30, () -> map.getListAdapter().getCount() == 3
                && texts(AppDriver.row(map, 0), R.id.tv_store_name).get(0).equals("Mercato Verde"));
        // The pin and the three stores all move to their new places.
        waitMarkers(googleMap(map), "41.9,12.505", "41.901,12.492", "41.903,12.515");
    }

    /** After a short move the map is cleared and redrawn: the pin moves and stores still in view get their markers back. */
    @Test
    public void relocatingNearbyKeepsMarkersOfStoresStillInView() throws Exception {
        StoreMapFragment map = storesMap();
        waitMarkers(googleMap(map), PIN, STORE1, STORE2, STORE3);
        AppDriver.relocate(main, "20122 Milano");
        // Only the pin moves; the three stores keep their markers.
        waitMarkers(googleMap(map), "45.461,9.199", STORE1, STORE2, STORE3);
    }

    /** Opens "Supermercati" of the first market from the drawer menu, and waits for its rows. */
    private StoreMapFragment storesMap() throws Exception {
        // The store brands must be known before the menu item is tapped.
        AppDriver.waitFor("the store brands", 30, () -> RSController.getInstance().hasStoreBrands());
        AppDriver.menu(main, 1, 3);
        return AppDriver.list(main, StoreMapFragment.class, 3);
    }

    /** Taps SuperCasa's row on the stores map and waits for its four stores. */
    private StoreDetailFragment brandStores() throws Exception {
        AppDriver.tap(storesMap(), 0);
        return AppDriver.list(main, StoreDetailFragment.class, 4);
    }

    private static List<String> texts(View view, int... ids) {
        List<String> texts = new ArrayList<String>();
        for (int id : ids) texts.add(AppDriver.text(view, id));
        return texts;
    }

    private static GoogleMap googleMap(ListFragment fragment) {
        // The map comes from the child fragment with id map inside the list fragment.
        return ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static String at(Marker marker) {
        // Java's double-to-string fixes the format, so 45.4615 and 9.185 give "45.4615,9.185",
        // which the position constants must match exactly.
        return marker.getPosition().latitude + "," + marker.getPosition().longitude;
    }

    /** Waits until the map shows exactly these markers (hidden ones aside), each once. */
    private static void waitMarkers(final GoogleMap map, String... positions) throws Exception {
        final List<String> expected = new ArrayList<String>(Arrays.asList(positions));
        // Sorted like markers() so only the set of positions counts, while a duplicate position
        // still makes the lists differ.
        Collections.sort(expected);
        try {
            AppDriver.waitFor("the markers", 30, () -> markers(map).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, markers(map));
        }
    }

    private static List<String> markers(GoogleMap map) {
        List<String> shown = new ArrayList<String>();
        // Hidden markers are skipped.
        for (Marker marker : map.getMarkers()) if (marker.isVisible()) shown.add(at(marker));
        Collections.sort(shown);
        return shown;
    }
}
