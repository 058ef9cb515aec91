/*
 * Shows the stores of one brand as a list under a map header. The map fragment is added as a child
 * in onActivityCreated, and setupMapIfNeeded gets the GoogleMap lazily, locks its gestures, draws
 * the user marker and places the camera. List data does not come through fetchData. Instead, the
 * first camera change calls fetchStores around the camera target, and StoresFetchedEvent fills the
 * adapter, adds markers for stores in view and unlocks zoom and scroll. Later camera changes only
 * match the markers to the visible region, using mVisibleMarkers, which the icon downloads and the
 * marker click lookup also read. A location update resets mFirstload so that the next camera
 * change fetches again.
 */
package it.jalvono.mainapp.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.iquii.android.utils.app.fragment.FragmentUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.adapters.StoreAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.StoresFetchedEvent;
import it.jalvono.mainapp.controller.events.UserLocationUpdatedEvent;
import it.jalvono.mainapp.model.RSStoreBrands;
import it.jalvono.mainapp.model.RSStores;
import it.jalvono.mainapp.network.RSSession;
import it.jalvono.mainapp.util.GAUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class StoreDetailFragment extends BaseListFragment {

    public static final String EXTRA_STORE_BRAND_ID = StoreDetailFragment.class.getPackage() + ".store_id";
    /**
     * Built from StoreMapFragment's package, which is this same package since it needs no import;
     * these keys only need to match readArguments.
     */
    public static final String EXTRA_MARKET = StoreMapFragment.class.getPackage() + ".market";
    public static final String EXTRA_MAP_CAMERA_POSITION = StoreMapFragment.class.getPackage() + ".map_camera_position";
    
    private StoreAdapter mAdapter;
    
    private int mStoreBrandId;
    private int mMarket;
    /**
     * When set, this position replaces the camera view centered on the user every time
     * addUserMarker runs.
     */
    private CameraPosition mCameraPosition;
    private SupportMapFragment mMapfragment;
    private GoogleMap mGoogleMap;
    /**
     * Maps a store ID to the marker now on the map for that store; markers are added and removed
     * against the visible bounds and emptied whenever the map is cleared.
     */
    private SparseArray<Marker> mVisibleMarkers = new SparseArray<Marker>();
    /**
     * When true, the next camera change fetches stores; otherwise it only syncs the markers. It
     * starts true and is set true again on each location update.
     */
    private boolean mFirstload = true;
    
    public static StoreDetailFragment newInstance(int market, int storeBrandId, CameraPosition cameraPosition) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_STORE_BRAND_ID, storeBrandId);
        args.putInt(EXTRA_MARKET, market);
        args.putParcelable(EXTRA_MAP_CAMERA_POSITION, cameraPosition);

        StoreDetailFragment fragment = new StoreDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // After the fragment is recreated, the existing child map is reused; a new one is created
        // and committed only when none is found.
        mMapfragment =(SupportMapFragment)fm.findFragmentById(R.id.map);
        if (mMapfragment == null) {
            mMapfragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mMapfragment).commit();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The map may not be ready earlier, so getting it is tried again on each resume.
        setupMapIfNeeded();
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // When the adapter has a header, list positions are one ahead of the items: position 3
        // maps to item 2, and the count passed on leaves the header out.
        RSStores.RSStore store = mAdapter.getItem(mAdapter.hasHeader() ? (position - 1) : position);
        
        if (store != null) {
            StoreProductsFragment fragment = StoreProductsFragment.newInstance(store, mAdapter.hasHeader() ? (mAdapter.getCount() - 1) : mAdapter.getCount());
            FragmentUtils.navigateTo(R.id.fragment_container, fragment, null);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendScreenName("Supermercato");
        GAUtil.sendEvent("StoreBrand", "View", String.valueOf(mStoreBrandId), null);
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
    protected StoreAdapter getAdapter() {
        
        if (mAdapter == null) {
            mAdapter = new StoreAdapter(getActivity());
        }
        
        return mAdapter;
    }

    @Override
    protected void readArguments() {
        
        Bundle args = getArguments();
        if (args != null) {
            // The defaults are market -1 and brand 0 when a key is absent.
            mMarket = args.getInt(EXTRA_MARKET, -1);
            mStoreBrandId = args.getInt(EXTRA_STORE_BRAND_ID, 0);
            mCameraPosition = args.getParcelable(EXTRA_MAP_CAMERA_POSITION);
        }
    }

    @Override
    protected void fetchData(int start) {
        
    }

    @Override
    public String getTitle() {
        // The title is the brand name from the controller, with a fixed fallback when the brand is
        // unknown.
        RSStoreBrands.RSStoreBrand brand = RSController.getInstance().getStoreBrand(mStoreBrandId);
        return brand == null ? "Supermercato" : brand.Name;
    }

    @Override
    public void onEventMainThread(UserLocationUpdatedEvent event) {
        // Redraws the user marker and camera, and makes the next camera change refetch stores
        // around the new target.
        mFirstload = true;
        addUserMarker();
    }
    
    public void onEventMainThread(StoresFetchedEvent event) {
        if (event.getError() == null) {
            
            // Items are set before addStoresToMap because that method iterates the adapter's
            // items.
            getAdapter().setItems(event.getStores(), false);
            fetchCompleted(0, "Nessun supermercato in zona", false);
            
            // add stores to map
            addStoresToMap();
            
            // Zoom and scroll stay locked by configMap until the first successful fetch.
            if (setupMapIfNeeded()) {
                mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);
                mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);
            }
        }
        else {
            fetchCompleted(0, event.getError().getCause().getMessage(), true);
        }
    }
    
    private boolean setupMapIfNeeded() {
        // getMap can return null while the map is not ready; mGoogleMap then stays null, and the
        // next call tries again.
        if (mGoogleMap == null) {
            mGoogleMap = mMapfragment.getMap();
            
            if (mGoogleMap != null) {
                // These run once, when the map is first obtained; the nested setupMapIfNeeded
                // inside addUserMarker returns true at once because mGoogleMap is already set.
                configMap();
                addUserMarker();
            }
        }
        
        return mGoogleMap != null;
    }
    
    private void configMap() {
        // Every gesture and control starts disabled.
        mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);
        mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        mGoogleMap.getUiSettings().setCompassEnabled(false);
        mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
        mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
        // The camera listener drives fetching and marker syncing, and the marker listener scrolls
        // the list to the tapped store.
        mGoogleMap.setOnCameraChangeListener(new CameraChangeListener());
        mGoogleMap.setOnMarkerClickListener(new MarkerClickListener());
    }
    
    private void addUserMarker() {
        if (setupMapIfNeeded()) {
            mGoogleMap.clear();
            // clearing the map removed every store marker too
            mVisibleMarkers.clear();
            
            // The user pin is drawn only when a location is known, and the camera centers on it at
            // zoom 13 only when no explicit camera position was given.
            if (RSSession.getCurrentSession().getUserLocation() != null && RSSession.getCurrentSession().getUserLocation().location != null) {
                
                LatLng ll = new LatLng(RSSession.getCurrentSession().getUserLocation().location.getLatitude(), RSSession.getCurrentSession().getUserLocation().location.getLongitude());
                
                mGoogleMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_user))
                                .position(ll));
                
                if (mCameraPosition == null) {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 13));    
                }
            }
            
            // An explicit camera position wins whether or not a user location exists.
            if (mCameraPosition != null) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
            }
        }
    }
    
    private MarkerOptions getMarkerForStore(RSStores.RSStore store) {
        
        // Store markers start hidden and become visible only once DownloadMarker has set the brand
        // icon.
        MarkerOptions options = new MarkerOptions()
                                            .visible(false)
                                            .position(new LatLng(store.Latitude, store.Longitude));
        return options;
    }
    
    private void fetchStores() {
        // Also needs isUsable() from the base class; stores are requested around the current
        // camera target, not the user's location.
        if (setupMapIfNeeded() && isUsable()) {
            fetchStarted(0, getString(R.string.loading_message), true);
            LatLng ll = mGoogleMap.getCameraPosition().target;
            RSController.getInstance().fetchStores(mMarket, mStoreBrandId, ll.latitude, ll.longitude);
        }
    }
    
    private void addStoresToMap() {
        if (setupMapIfNeeded()) {
            // The visible bounds are computed once per sync and used for every store.
            LatLngBounds bounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
            
            for (RSStores.RSStore store : mAdapter.getItems()) {
                
                if (bounds.contains(new LatLng(store.Latitude, store.Longitude))) {
                    // A store already marked keeps its marker; a newly visible one gets a hidden
                    // marker and an icon download keyed by its SB brand id.
                    if (mVisibleMarkers.get(store.ID) == null) {
                        Marker marker = mGoogleMap.addMarker(getMarkerForStore(store));
                        mVisibleMarkers.put(store.ID, marker);
                        // download bitmap and set it to the marker
                        new DownloadMarker(marker).execute(store.SB);
                    }
                }
                else {
                    // A store out of view loses its marker, so panning back re-adds it and
                    // downloads its icon again.
                    if (mVisibleMarkers.get(store.ID) != null) {
                        // remove marker
                        Marker marker = mVisibleMarkers.get(store.ID);
                        marker.remove();
                        mVisibleMarkers.remove(store.ID);
                    }
                }
            }
        }
    }
    
    private void scrollToStoreId(int id) {
        List<RSStores.RSStore> stores = mAdapter.getItems();
        for (int i = 0; i < stores.size(); i++) {
            RSStores.RSStore store = stores.get(i);
            if (store.ID == id) {
                // Header views count as list positions: index 2 with one header scrolls to
                // position 3.
                getListView().smoothScrollToPosition(i + getListView().getHeaderViewsCount());
                break;
            }
        }
    }
    
    private class DownloadMarker extends AsyncTask<Integer, Void, Bitmap> {

        /**
         * A weak reference lets a pending download drop a marker that is no longer referenced
         * elsewhere.
         */
        private WeakReference<Marker> markerRef;
        
        public DownloadMarker(Marker marker) {
            markerRef = new WeakReference<Marker>(marker);
        }
        
        @Override
        protected Bitmap doInBackground(Integer... params) {
            
            // The single parameter is the store's brand id, used to look up the brand's marker
            // image.
            Integer storeBrandId = params[0];
            
            Bitmap bmp = null;
            try {
                // recupera brand
                Marker marker = markerRef.get();
                // The download is skipped if the marker is already gone; any exception leaves the
                // bitmap null, so the marker stays hidden.
                if (marker != null) {
                    RSStoreBrands.RSStoreBrand brand = RSController.getInstance().getStoreBrand(storeBrandId);
                    bmp = RSController.getInstance().downloadBitmapSync(brand.Marker);    
                }
            }
            catch (Exception e) {
            }
            
            return bmp;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            
            Marker marker = markerRef.get();
            if (marker != null) {
                // The icon is applied only while the marker is still tracked;
                // SparseArray.indexOfValue compares by reference, so markers removed by panning or
                // clearing are left alone.
                if (result != null && mVisibleMarkers.indexOfValue(marker) != -1) {
                    BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(result);
                    marker.setIcon(bd);
                    marker.setVisible(true);
                }    
            }
        }
    }
    
    private class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // A linear scan finds the store ID of the tapped marker; returning false lets the map
            // still run its default click handling.
            for (int i=0; i<mVisibleMarkers.size(); ++i) {
                int storeId = mVisibleMarkers.keyAt(i);
                Marker m = mVisibleMarkers.get(storeId);
                if (marker.equals(m)) {
                    scrollToStoreId(storeId);
                    break;
                }
            }
            return false;
        }
    }
    
    private class CameraChangeListener implements GoogleMap.OnCameraChangeListener {

        @Override
        public void onCameraChange(CameraPosition position) {
            // Only the first change after a load or location update fetches stores; later ones
            // re-sync markers against the stores already loaded, without a new request.
            if (mFirstload) {
                mFirstload = false;
                fetchStores();
            }
            else {
                addStoresToMap();
            }
        }
    }
}
