/*
 * Shows nearby stores as markers on a map above a list that groups them by brand. Every map
 * operation first goes through setupMapIfNeeded, which gets the map lazily. After that, camera
 * changes drive the work. The first change after creation or after a user location update requests
 * stores around the camera target, and later changes only add or remove markers for stores already
 * fetched. When a StoresFetchedEvent arrives, the stores are merged per brand for the list, the
 * markers are synced with the visible region, and panning and zooming are unlocked.
 */
package it.jalvono.mainapp.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.iquii.android.utils.app.fragment.FragmentUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.adapters.StoresAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.StoresFetchedEvent;
import it.jalvono.mainapp.controller.events.UserLocationUpdatedEvent;
import it.jalvono.mainapp.model.RSStoreBrands;
import it.jalvono.mainapp.model.RSStores;
import it.jalvono.mainapp.model.RSStores.RSStore;
import it.jalvono.mainapp.network.RSSession;
import it.jalvono.mainapp.util.GAUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class StoreMapFragment extends BaseListFragment {

    /**
     * Argument key for the market id read in readArguments.
     */
    public static final String EXTRA_MARKET = StoreMapFragment.class.getPackage() + ".market";

    private StoresAdapter mAdapter;

    private SupportMapFragment mMapfragment;

    private GoogleMap mGoogleMap;

    /**
     * Market id sent with every store request; 1 when the arguments lack the key, and left at 0
     * when there are no arguments at all.
     */
    private int mMarket;
    
    /**
     * Stores from the last successful fetch, one entry per store location; addStoresToMap draws
     * markers from this list, not from the grouped list rows.
     */
    private List<RSStore> mStoresInMap = new ArrayList<RSStores.RSStore>();
    /**
     * Markers currently on the map, keyed by store ID; it must mirror the map's markers, so it is
     * emptied whenever the map is cleared.
     */
    private SparseArray<Marker> mVisibleMarkers = new SparseArray<Marker>();

    /**
     * When true, the next camera change fetches stores instead of only refreshing markers; it
     * starts true and is set again on each user location update.
     */
    private boolean mFirstload = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map lives in a child fragment; reusing the one found by id avoids adding a second
        // map when the fragment manager has restored it.
        FragmentManager fm = getChildFragmentManager();
        mMapfragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (mMapfragment == null) {
            mMapfragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mMapfragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map may not be ready when the activity is created, so setup is retried on each
        // resume.
        setupMapIfNeeded();
    }

    @Override
    public String getTitle() {
        return "Supermercati";
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The list header takes position 0, so with a header the adapter index is one less, e.g.
        // position 3 maps to item 2.
        int index_adapter = mAdapter.hasHeader() ? position - 1 : position;
        RSStore store = mAdapter.getItem(index_adapter);
        if (store != null) {
            // Passes the brand id SB of the clicked row together with the current camera position.
            StoreDetailFragment fragment = StoreDetailFragment.newInstance(-1, store.SB, mGoogleMap.getCameraPosition());
            FragmentUtils.navigateTo(R.id.fragment_container, fragment, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendScreenName("Supermercati");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtil.sendScreenName(null);
    }

    @Override
    protected View getTopHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_map_header_view, container, false);
    }

    @Override
    protected StoresAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new StoresAdapter(getActivity());
        }
        return mAdapter;
    }

    @Override
    protected void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mMarket = args.getInt(EXTRA_MARKET, 1);
        }
    }

    @Override
    protected void fetchData(final int start) {
        // stores are fetched when the map camera changes
    }

    @Override
    public void onEventMainThread(UserLocationUpdatedEvent aEvent) {
        // Setting the flag before recentering makes the camera change caused by addUserMarker
        // start a new store fetch around the user.
        mFirstload = true;
        addUserMarker();
    }

    public void onEventMainThread(StoresFetchedEvent event) {
        if (event.getError() == null) {
            mStoresInMap = event.getStores();
            
            // Groups stores by brand SB, keeping the first store of each brand as its list row in
            // encounter order; that store's SellPoints becomes the brand's store count and its
            // Offers the summed offers, and these writes change the same object that is also in
            // mStoresInMap.
            LinkedHashMap<Integer, RSStore> storesInTable = new LinkedHashMap<Integer, RSStore>();
            SparseIntArray storesPoints = new SparseIntArray();
            Iterator<RSStore> iterator = mStoresInMap.iterator();
            while(iterator.hasNext()){
                RSStore store = iterator.next();
                if(storesInTable.containsKey(store.SB)){
                    RSStore s = storesInTable.get(store.SB);
                    // The divisor grows only when the offers summed so far are nonzero; trace:
                    // offers 4 then 6 give sum 10 and divisor 2, so 5 after averaging, while
                    // offers 0 then 6 give sum 6 and divisor 1, so 6.
                    if (s.Offers != 0) {
                        int points = storesPoints.get(store.SB) +  1;
                        storesPoints.put(store.SB, points);
                    }
                    s.SellPoints = s.SellPoints + 1;
                    s.Offers += store.Offers;
                } else {
                    store.SellPoints = 1;
                    storesInTable.put(store.SB, store);
                    storesPoints.put(store.SB, 1);
                }
            }
            
            // Turns each brand's summed Offers into an average by integer division.
            iterator = storesInTable.values().iterator();
            while(iterator.hasNext()){
                RSStore store = iterator.next();
                int points = storesPoints.get(store.SB);
                if (points != 0) {
                    store.Offers /= points;
                }
            }
            
            getAdapter().setItems(storesInTable.values(), false);
            
            fetchCompleted(0, "Nessun supermercato in zona", false);

            addStoresToMap();

            // Zoom and scroll, turned off in configMap, are turned on only once stores have been
            // fetched.
            if (setupMapIfNeeded()) {
                mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);
                mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);
            }

        } else {
            // On error the cause's message is shown and the last argument is true.
            fetchCompleted(0, event.getError().getCause().getMessage(), true);
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    //
    // HELPER
    //
    // //////////////////////////////////////////////////////////////////////////
    // : Map

    private boolean setupMapIfNeeded() {
        // getMap may return null while the map is not ready; configuration and the user marker
        // happen only on the first call that obtains a map, and the return value tells callers
        // whether to do their map work.
        if (mGoogleMap == null) {
            mGoogleMap = mMapfragment.getMap();
            if (mGoogleMap != null) {
                configMap();
                addUserMarker();
            }
        }
        return (mGoogleMap != null);
    }

    private void configMap() {
        // Locks the map until stores arrive; zoom and scroll are turned back on by the
        // StoresFetchedEvent handler.
        mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);
        mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        mGoogleMap.getUiSettings().setCompassEnabled(false);
        mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
        mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);

        // Camera changes drive store fetching and marker refresh, and marker clicks drive list
        // scrolling.
        mGoogleMap.setOnCameraChangeListener(new CameraChangeListener());
        mGoogleMap.setOnMarkerClickListener(new MarkerClickListener());
    }

    // : UserMarker

    private void addUserMarker() {
        // When called from setupMapIfNeeded, mGoogleMap is already set, so this check returns true
        // without running setup a second time.
        if (setupMapIfNeeded()) {
            // Clearing the map removes all store markers too, so the marker table is emptied with
            // it; otherwise addStoresToMap would skip stores whose markers no longer exist.
            mGoogleMap.clear();
            mVisibleMarkers.clear();
            // Without a known location, the map is still cleared but the camera is not moved.
            if (RSSession.getCurrentSession().getUserLocation() != null
                    && RSSession.getCurrentSession().getUserLocation().location != null) {
                LatLng ll = new LatLng(RSSession.getCurrentSession().getUserLocation().location.getLatitude(), RSSession
                        .getCurrentSession().getUserLocation().location.getLongitude());
                mGoogleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_user))
                        .position(ll));
                // Moving the camera fires the camera change listener, which fetches stores when
                // mFirstload is set.
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 12.0f));
            }
        }
    }

    // : Store marker    
    
    private MarkerOptions getMarkerForStore(RSStore store) {
        // Store markers start hidden and become visible only after DownloadMarker has set the
        // brand icon.
        MarkerOptions options = new MarkerOptions().visible(false).position(new LatLng(store.Latitude, store.Longitude));
        return options;
    }

    /**
     * Loads the brand marker bitmap for a brand id off the main thread and applies it on the main
     * thread; the weak reference lets a removed marker be collected while the download runs.
     */
    private class DownloadMarker extends AsyncTask<Integer, Void, Bitmap> {

        private WeakReference<Marker> markerRef;

        public DownloadMarker(Marker marker) {
            markerRef = new WeakReference<Marker>(marker);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Integer storeBrandId = params[0];
            Bitmap bmp = null;

            // Any failure in the brand lookup or the download is swallowed and yields null, which
            // leaves the marker hidden.
            try {
                Marker marker = markerRef.get();
                if (marker != null) {
                    RSStoreBrands.RSStoreBrand brand = RSController.getInstance().getStoreBrand(storeBrandId);
                    bmp = RSController.getInstance().downloadBitmapSync(brand.Marker);
                }
            } catch (Exception e) {
                // nothing
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Marker marker = markerRef.get();
            if (marker != null && result != null) {

                // controllo si è ancora visibile
                if (mVisibleMarkers.indexOfValue(marker) != -1) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(result));
                    marker.setVisible(true);
                }
            }
        }
    }

    private void fetchStores() {
        if (setupMapIfNeeded()) {
            fetchStarted(0, getString(R.string.loading_message), true);
            // Stores are requested around the camera's center for the current market; results
            // arrive as a StoresFetchedEvent.
            LatLng ll = mGoogleMap.getCameraPosition().target;
            RSController.getInstance().fetchStores(mMarket, ll.latitude, ll.longitude);
        }
    }

    private void addStoresToMap() {
        if (setupMapIfNeeded()) {

            // Syncs markers with the visible region: a store inside it gets a marker only if it
            // has none, and a store outside loses its marker, so panning back and forth does not
            // duplicate markers.
            LatLngBounds bounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;

            for (RSStores.RSStore store : mStoresInMap) {
                if (bounds.contains(new LatLng(store.Latitude, store.Longitude))) {
                    if (mVisibleMarkers.get(store.ID) == null) {
                        Marker marker = mGoogleMap.addMarker(getMarkerForStore(store));
                        mVisibleMarkers.put(store.ID, marker);
                        // Each new marker starts its own icon download, keyed by the store's brand
                        // SB.
                        new DownloadMarker(marker).execute(store.SB);
                    }
                } else {
                    if (mVisibleMarkers.get(store.ID) != null) {
                        Marker marker = mVisibleMarkers.get(store.ID);
                        marker.remove();
                        mVisibleMarkers.remove(store.ID);
                    }
                }
            }
        }
    }

    private void scrollToStoreId(int id) {
        // Matches the store ID against the adapter rows and offsets by the list's header count; if
        // no row has that ID, the list does not move.
        List<RSStores.RSStore> stores = mAdapter.getItems();
        for (int i = 0; i < stores.size(); i++) {
            RSStores.RSStore store = stores.get(i);
            if (store.ID == id) {
                getListView().smoothScrollToPosition(i + getListView().getHeaderViewsCount());
                break;
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    //
    // LISTENERS
    //
    // //////////////////////////////////////////////////////////////////////////

    private class CameraChangeListener implements GoogleMap.OnCameraChangeListener {

        @Override
        public void onCameraChange(CameraPosition position) {
            // The first change after creation or after a location update fetches stores; later
            // changes only refresh markers from the stores already held.
            if (mFirstload) {
                mFirstload = false;
                fetchStores();
            } else {
                addStoresToMap();
            }
        }
    }

    private class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Finds the store ID of the clicked marker by scanning the marker table.
            for (int i = 0; i < mVisibleMarkers.size(); i++) {
                int storeId = mVisibleMarkers.keyAt(i);
                Marker m = mVisibleMarkers.get(storeId);
                if (marker.equals(m)) {
                    scrollToStoreId(storeId);
                    break;
                }
            }
            // Returning false lets the map also run its default marker click behavior.
            return false;
        }
    }
}
