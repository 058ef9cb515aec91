/*
 * Main screen: it hosts a navigation drawer, an action-bar search box, a location label and a
 * fragment container that every navigation replaces through FragmentUtils. Work is started here:
 * store brands download, locating, barcode lookups and push-link fetches. The results come back as
 * RSController event-bus callbacks (onEventMainThread) or local broadcasts, which update the label
 * or open fragments. A single progress dialog is shared by these tasks through a counter, so it
 * closes only when every task that showed it has hidden it. The mLocating flag lets an automatic
 * locate stopped by onPause start again in onResume.
 */
package it.jalvono.mainapp.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.iquii.android.utils.app.AlertDialogUtil;
import com.iquii.android.utils.app.ApplicationUtils;
import com.iquii.android.utils.app.fragment.FragmentUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.adapters.MenuAdapter;
import it.jalvono.mainapp.controller.LocationController;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.ProductEANFetchedEvent;
import it.jalvono.mainapp.controller.events.SessionExpiredEvent;
import it.jalvono.mainapp.controller.events.SignoutEvent;
import it.jalvono.mainapp.controller.events.SingleLeafletFetchedEvent;
import it.jalvono.mainapp.controller.events.SingleProductFetchedEvent;
import it.jalvono.mainapp.controller.events.SingleStoreFetchedEvent;
import it.jalvono.mainapp.controller.events.StoreBrandsFetchedEvent;
import it.jalvono.mainapp.controller.events.UserLocationUpdatedEvent;
import it.jalvono.mainapp.controller.events.UserProfileUpdatedEvent;
import it.jalvono.mainapp.fragment.BarScanFragment;
import it.jalvono.mainapp.fragment.CategoriesFragment;
import it.jalvono.mainapp.fragment.CouponFragment;
import it.jalvono.mainapp.fragment.InfoFragment;
import it.jalvono.mainapp.fragment.LeafletDetailFragment;
import it.jalvono.mainapp.fragment.LeafletsFragment;
import it.jalvono.mainapp.fragment.MyListsFragment;
import it.jalvono.mainapp.fragment.PrivacyFragment;
import it.jalvono.mainapp.fragment.ProductDetailFragment;
import it.jalvono.mainapp.fragment.ProductsFragment;
import it.jalvono.mainapp.fragment.ProfileFragment;
import it.jalvono.mainapp.fragment.StoreDetailFragment;
import it.jalvono.mainapp.fragment.StoreMapFragment;
import it.jalvono.mainapp.fragment.StoreProductsFragment;
import it.jalvono.mainapp.fragment.TermsFragment;
import it.jalvono.mainapp.fragment.dialog.ConfirmDialogFragment;
import it.jalvono.mainapp.fragment.dialog.LocateDialogFragment;
import it.jalvono.mainapp.model.RSLeaflets;
import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.model.RSUserLocation;
import it.jalvono.mainapp.network.RSSession;
import it.jalvono.mainapp.util.GAUtil;
import it.jalvono.mainapp.util.GCMUtil;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.codechimp.apprater.AppRater;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Besides its activity role, it receives the logout confirmation, the address typed in the manual
 * locate dialog, and search submissions from the action bar.
 */
public class MainActivity extends ActionBarActivity implements
		ConfirmDialogFragment.ConfirmDialogListener,
		LocateDialogFragment.LocateDialogListener,
		SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	/**
	 * Kept distinct from the scanner's request code, BarScanFragment.BARSCAN_REQUEST_CODE.
	 */
	private static final int REQUEST_CODE_LOGOUT = 1000;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mMenuListView;
	private MenuAdapter mMenuAdapter;
	/**
	 * Assigned in onCreateOptionsMenu, so it is null until the options menu has been built.
	 */
	private SearchView searchView;      //from actionbar
	private TextView mLocationTextView;
	private ProgressDialog mProgressDialog;
	/**
	 * Created on first use in manualLocateClicked and shown again on each later request.
	 */
	private LocateDialogFragment mLocateDialog;

	/**
	 * Number of showProgressLoading calls not yet matched by hideProgressLoading; the shared
	 * dialog is dismissed only when this drops to zero.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();
	/**
	 * Set only when downloadExtraInfos had to show the dialog for missing brands, so the brands
	 * event hides only a dialog it raised.
	 */
	private boolean mShowingStoreBrandsLoading = false;
	// True from an automatic locate until its fix or timeout arrives; onResume starts it again.
	private boolean mLocating = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A current session with a user is required from here on, since the Crashlytics call reads
		// its Username.
		super.onCreate(savedInstanceState);
		// Must come before every findViewById below.
		setContentView(R.layout.activity_main);

		// Init Log
		Crashlytics.setUserName(RSSession.getCurrentSession().getUser().Username);

		// Dowload all extra information first
		downloadExtraInfos();

		/// Drawer /////////////////////////////////////////////////////////////

		// Set up menu drawer layout
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Opening or closing the drawer invalidates the options menu so the action bar is rebuilt
		// for the new drawer state.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_navigation_drawer,
				R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				supportInvalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// Enable the home button to toggle the drawer
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// With home enabled, taps on the home icon reach mDrawerToggle.onOptionsItemSelected in
		// onOptionsItemSelected and toggle the drawer.
		getSupportActionBar().setHomeButtonEnabled(true);

		// Setup navigation menu
		mMenuListView = (ListView) findViewById(R.id.lv_menu);
		mMenuAdapter = new MenuAdapter(this);
		mMenuListView.setAdapter(mMenuAdapter);
		// onQueryTextSubmit casts the list's listener back to MenuItemClickListener, so this
		// listener type must stay in place.
		mMenuListView.setOnItemClickListener(new MenuItemClickListener());

		// Setup locate label
		mLocationTextView = (TextView) findViewById(R.id.tv_location);
		// The change-location label opens the manual address dialog and skips the automatic
		// locate.
		findViewById(R.id.tv_change_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manualLocateClicked();
			}
		});

		// Fragment listener
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
			}
		});

		// Update address label
		if (RSSession.getCurrentSession().getUserLocation() != null &&
				RSSession.getCurrentSession().getUserLocation().areaId != 0) {
			// A stored location with a nonzero areaId counts as known. A null location or areaId 0
			// starts an automatic locate, which shows the progress dialog and sets mLocating.
			changeAddressLabel(RSSession.getCurrentSession().getUserLocation());
		} else {
			locateClicked();
		}

		/// Content  ///////////////////////////////////////////////////////////////

		// Register fragment manager
		FragmentUtils.getInstance().setFragmentManager(getSupportFragmentManager());

		// Register part of event bus
		RSController.getInstance().registerForEvents(this);

		// Handle devide registration
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mDeviceRegisteredReceiver, new IntentFilter(GCMUtil.DEVICE_REGISTERED));
		// The DEVICE_REGISTERED receiver is registered just above, so it is in place before
		// registration is requested; it forwards the id to RSController.
		GCMUtil.register(ApplicationUtils.CURRENT);

		// Show the default products list on first launch
		if (savedInstanceState == null) {
			// Default content is the market 1 product list, the same screen as drawer section 1
			// row 4, which is why MenuItemClickListener starts at 1/4.
			Bundle args = new Bundle();
			args.putBoolean("noBackStack", true);
			args.putInt(ProductsFragment.EXTRA_MARKET, 1);
			FragmentUtils.navigateTo(R.id.fragment_container, new ProductsFragment(), args);
		}
		// Push intents that launch the activity arrive here as the start intent and are routed
		// just like those delivered later through onNewIntent; a recreated screen has routed it.
		if (savedInstanceState == null)
			onNewIntent(getIntent());

		// Rate me dialog
		AppRater.app_launched(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The Calligraphy wrapper is installed on the base context so its font handling applies to
		// the views this activity inflates.
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}

	////////////////////////////////////////////////////////////////////////////
	///                        Lifecycle methods                              //
	////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's restored open or closed state.
		mDrawerToggle.syncState();
	}

	/**
	 * Routes push taps. Only intents with extras and action ACTION_RECEIVED_PUSH are handled, and
	 * the target is read from the "url" entry of the EXTRA_DATA map. The URI path must equal the
	 * code exactly. A relative url such as L04?ID=12 gives path L04 and opens
	 * ProductsFragment.newInstance(0, 12). A url with a host gives a path beginning with a slash
	 * and matches no branch.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null && intent.getExtras() != null) {
			if (GCMUtil.ACTION_RECEIVED_PUSH.equals(intent.getAction())) {
				HashMap<String, String> data = (HashMap<String, String>)intent.getSerializableExtra(GCMUtil.EXTRA_DATA);
				String url = data.get("url");
				try {
					if (url != null) {
						Uri uri = Uri.parse(url);
						String path = uri.getPath();
						// No navigation happens here; the fetched product arrives as
						// SingleProductFetchedEvent, whose handler opens the detail screen.
						if ("L01".equals(path)) {
							String idParam = uri.getQueryParameter("ID");
							try {
								// parseInt throws on a missing or non-numeric ID, and the catch
								// turns a bad link into a logged stack trace with no navigation.
								int id = Integer.parseInt(idParam);
								RSController.getInstance().fetchSingleProduct(id);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else if ("L02".equals(path)) {
							// Opens store detail at once with -1 and the ID.
							String idParam = uri.getQueryParameter("ID");
							try {
								int id = Integer.parseInt(idParam);
								StoreDetailFragment sdf = StoreDetailFragment.newInstance(-1, id, null);
								FragmentUtils.navigateTo(R.id.fragment_container, sdf, null);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else if ("L03".equals(path)) {
							// Fetch only; SingleStoreFetchedEvent later opens the store's product
							// list.
							String idParam = uri.getQueryParameter("ID");
							try {
								int id = Integer.parseInt(idParam);
								RSController.getInstance().fetchSingleStore(id);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else if ("L04".equals(path)) {
							String idParam = uri.getQueryParameter("ID");
							try {
								int id = Integer.parseInt(idParam);
								ProductsFragment pf = ProductsFragment.newInstance(0, id);
								FragmentUtils.navigateTo(R.id.fragment_container, pf, null);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else if ("L05".equals(path)) {
							// Fetch only; SingleLeafletFetchedEvent later opens the leaflet
							// detail.
							String idParam = uri.getQueryParameter("ID");
							try {
								int id = Integer.parseInt(idParam);
								RSController.getInstance().fetchSingleLeaflet(id);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else if ("L06".equals(path)) {
							// Same target as L02, but the number comes from the Market parameter
							// instead of ID.
							String idParam = uri.getQueryParameter("Market");
							try {
								int id = Integer.parseInt(idParam);
								StoreDetailFragment sdf = StoreDetailFragment.newInstance(-1, id, null);
								FragmentUtils.navigateTo(R.id.fragment_container, sdf, null);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register fragment manager
		FragmentUtils.getInstance().setFragmentManager(getSupportFragmentManager());
		// The location receiver is registered only while resumed and removed in onPause, so fixes
		// reported while paused are not handled here.
		LocalBroadcastManager.getInstance(this).registerReceiver(mLocationChanged,
				new IntentFilter(LocationController.LOCATION_CHANGED));
		// onPause stopped a locate that had no answer yet.
		if (mLocating)
			LocationController.getInstance().startUpdatePosition(30 * 1000);
	}

	@Override
	public void onPause() {
		// mLocating is left unchanged here, so a pending automatic locate is restarted by
		// onResume.
		super.onPause();

		// Don't want to receive events on a non visible activity
		LocationController.getInstance().stopUpdatePosition();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationChanged);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregister broadcast receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeviceRegisteredReceiver);
		GCMUtil.onDestroy(ApplicationUtils.CURRENT);

		// Unregister from event bus
		RSController.getInstance().unregisterForEvents(this);
	}

	////////////////////////////////////////////////////////////////////////////
	///                      Toolbar & actionbar methods                      //
	////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_menu, menu);

		// Declared final because the focus listener below collapses this item.
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		// Losing focus collapses the search view and clears the text without submitting (false).
		// Gaining focus closes the drawer so the two do not overlap.
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					MenuItemCompat.collapseActionView(searchItem);
					searchView.setQuery("", false);
				} else {
					closeMenu();
				}
			}
		});
		// The locate action is always hidden; locating starts from onCreate or the change-location
		// label.
		menu.findItem(R.id.action_locate).setVisible(false);

		boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		// Scanning needs a camera, so the barcode action is shown only when the device reports
		// one.
		menu.findItem(R.id.action_barcode).setVisible(hasCamera);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// The drawer toggle gets first look and consumes home-icon taps; otherwise the item id
		// decides. The search item returns true with no work, and unknown items go to the
		// superclass.
		if (!mDrawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case R.id.action_barcode:
					scanClicked();
					break;
				case R.id.action_locate:
					locateClicked();
					break;
				case R.id.action_search:
					break;
				default:
					result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is the one passed in scanClicked. An empty barcode starts no
		// lookup and shows no progress dialog.
		if (resultCode == RESULT_OK && requestCode == BarScanFragment.BARSCAN_REQUEST_CODE) {
			// Only an OK result for the scan request code gets here.
			String code = data.getStringExtra(BarScanFragment.EXTRA_BARCODE);
			Log.d("Scan", "result: " + code);
			if (!TextUtils.isEmpty(code)) {
				showProgressLoading(getString(R.string.loading_message));
				// The matching hide happens in the ProductEANFetchedEvent handler.
				RSController.getInstance().fetchProductEAN(code);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	///                         Event Bus methods                             //
	////////////////////////////////////////////////////////////////////////////

	// Controller events callbacks
	public void onEventMainThread(SignoutEvent event) {
		// Finishing keeps Back on the login screen from returning here; the fade transition is set
		// after startActivity and finish.
		Intent login = new Intent(this, LoginActivity.class);
		startActivity(login);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void onEventMainThread(SessionExpiredEvent event) {
		// The server no longer accepts this session, so it ends here and login does not bounce back.
		RSSession.getCurrentSession().signout();
		Intent login = new Intent(this, LoginActivity.class);
		startActivity(login);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * A null product leaves the screen unchanged.
	 */
	public void onEventMainThread(SingleProductFetchedEvent event) {
		if (event.getProduct() != null) {
			RSProducts.RSProduct product = event.getProduct();
			ProductDetailFragment pdf = ProductDetailFragment.newInstance(product);
			FragmentUtils.navigateTo(R.id.fragment_container, pdf, null);
		}
	}

	public void onEventMainThread(SingleStoreFetchedEvent event) {
		if (event.getStore() != null) {
			// The fetched store opens in StoreProductsFragment with 1 as the second argument.
			StoreProductsFragment spf = StoreProductsFragment.newInstance(
					event.getStore(), 1);
			FragmentUtils.navigateTo(R.id.fragment_container, spf, null);
		}
	}

	public void onEventMainThread(SingleLeafletFetchedEvent event) {
		if (event.getLeaflet() != null) {
			RSLeaflets.RSLeaflet leaflet = event.getLeaflet();
			LeafletDetailFragment ldf = LeafletDetailFragment.newInstance(leaflet);
			FragmentUtils.navigateTo(R.id.fragment_container, ldf, null);
		}
	}

	public void onEventMainThread(UserLocationUpdatedEvent event) {
		// Hides the dialog shown by locateClicked or onFinishLocateDialog, whether or not a
		// location came back.
		hideProgressLoading();
		RSUserLocation userLocation = event.getUserLocation();
		if (userLocation != null) {
			changeAddressLabel(userLocation);
			// Only the fragment currently in the container is told about the new location, and
			// only if it implements LocationChangedListener.
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (fragment instanceof LocationChangedListener) {
				((LocationChangedListener)fragment).onLocationChangedListener();
			}
		} else {
			AlertDialogUtil.showWarningAlertDialog(this, "Impossibile ricevere la posizione!");
		}
	}

	public void onEventMainThread(StoreBrandsFetchedEvent event) {
		// Guards the shared counter. Suppose brands were cached and a scan shows the dialog (count
		// 1). Without this check, a brands event would drop the count to 0 and close the scan's
		// dialog early.
		if (mShowingStoreBrandsLoading) {
			hideProgressLoading();
		}
	}

	public void onEventMainThread(ProductEANFetchedEvent event) {
		hideProgressLoading();
		// Three outcomes. With no error and no product, the EAN is unknown and the add-product
		// screen opens with it. With a product, its detail opens. With an error, an alert shows
		// the cause's message.
		if (event.getError() == null) {
			RSProducts.RSProduct product = event.getProduct();
			if (product == null) {
				GAUtil.sendEvent("DataEntry", "BarcodeScanKO", null, null);
				GAUtil.sendEvent("Product", "AddNew", null, null);
				AddProductModalActivity.show(this, event.getEAN());
			} else {
				GAUtil.sendEvent("DataEntry", "BarcodeScanOK", null, null);
				ProductDetailFragment pdf = ProductDetailFragment.newInstance(product);
				// Adds noBackStack to the arguments newInstance set, then passes that same bundle,
				// keeping the product arguments.
				Bundle bundle = pdf.getArguments();
				bundle.putBoolean("noBackStack", true);
				FragmentUtils.navigateTo(R.id.fragment_container, pdf, bundle);
			}
		} else {
			AlertDialogUtil.showErrorAlertDialog(this, getString(R.string.unknown_error_message) + "\n" +
					event.getError().getCause().getMessage());
		}
	}

	public void onEventMainThread(UserProfileUpdatedEvent event) {
		if (event.getError() == null) {
			// Redraws the drawer rows after a successful profile update.
			mMenuAdapter.notifyDataSetChanged();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	///                         Public methods                                //
	////////////////////////////////////////////////////////////////////////////

	public void openMenu() {
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	public void closeMenu() {
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}

	public boolean isMenuOpen() {
		return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
	}

	/**
	 * Reuses one non-cancelable, indeterminate dialog and changes only its message. Each call
	 * counts once, even while the dialog is already showing. The message view is looked up after
	 * show() because the dialog's views exist only then; an empty message hides that view.
	 */
	public synchronized void showProgressLoading(String message) {
		mOpenCounter.incrementAndGet();
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
		if (TextUtils.isEmpty(message)) {
			mProgressDialog.findViewById(android.R.id.message).setVisibility(View.GONE);
		}
	}

	/**
	 * Calls made while the count is zero do nothing, so the count never goes negative. Example:
	 * brands and locate both show (count 2); the first hide leaves 1 and the dialog stays open;
	 * the second hide reaches 0 and dismisses it.
	 */
	public synchronized void hideProgressLoading() {
		if (mProgressDialog != null && mOpenCounter.get() > 0) {
			if (mOpenCounter.decrementAndGet() == 0) {
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Sets the title only when the fragment in the container implements ActionBarTitleConfigurer;
	 * otherwise the title is left as it was.
	 */
	public void updateActionBarTitle() {
		Fragment fragment = getSupportFragmentManager().
				findFragmentById(R.id.fragment_container);
		if (fragment instanceof ActionBarTitleConfigurer) {
			String title = ((ActionBarTitleConfigurer)fragment).getTitle();
			getSupportActionBar().setTitle(title);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	///                        Private methods                                //
	////////////////////////////////////////////////////////////////////////////

	private void downloadExtraInfos() {
		// The brands fetch always runs, but the blocking dialog appears only when none are held
		// yet.
		if(!RSController.getInstance().hasStoreBrands()) {
			mShowingStoreBrandsLoading = true;
			showProgressLoading(getString(R.string.loading_message));
		}
		RSController.getInstance().fetchStoreBrands();
	}

	private void changeAddressLabel(RSUserLocation userLocation) {
		// A null or empty address leaves the previous label text in place.
		if (userLocation != null && userLocation.locationAddress != null &&
				userLocation.locationAddress.length() > 0) {
			mLocationTextView.setText(userLocation.locationAddress);
		}
	}

	private void manualLocateClicked() {
		GAUtil.sendEvent("Localize", "Manual", null, null);
		if (mLocateDialog == null) {
			mLocateDialog = new LocateDialogFragment();
		}
		mLocateDialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Opens one count on the progress dialog. The timeout branch of mLocationChanged hides it, or
	 * UserLocationUpdatedEvent hides it after a fix. mLocating is set so onResume can restart a
	 * locate stopped by onPause.
	 */
	private void locateClicked() {
		GAUtil.sendEvent("Localize", "Auto", null, null);
		showProgressLoading("In attesa di ricevere la tua posizione...");
		mLocating = true;
		LocationController.getInstance().startUpdatePosition(30 * 1000);
	}

	private void scanClicked() {
		// The request code is read back in onActivityResult.
		BarScanModalActivity.show(this, BarScanModalActivity.class, BarScanFragment.BARSCAN_REQUEST_CODE);
	}

	////////////////////////////////////////////////////////////////////////////
	///                  Callback & Interface methods                         //
	////////////////////////////////////////////////////////////////////////////

	private BroadcastReceiver mDeviceRegisteredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String regId = intent.getStringExtra(GCMUtil.EXTRA_DEVICE_REGISTERED_ID);
			// Hands the registration id from GCMUtil's broadcast to RSController.
			RSController.getInstance().registerTokenDevice(regId);
		}
	};

	/**
	 * Any answer ends the pending locate. A usable fix goes to RSController, and the dialog stays
	 * up until UserLocationUpdatedEvent. A timeout or missing location closes the dialog, marks
	 * the label unknown and opens the manual dialog.
	 */
	private final BroadcastReceiver mLocationChanged = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Location loc = intent.getParcelableExtra(LocationController.EXTRA_LOCATION);
	    	boolean timedOut = intent.getBooleanExtra(LocationController.EXTRA_TIMEOUT, false);
	    	Log.d("LOCATION", "Location changed: " + loc + ", timeout: " + timedOut);
	    	mLocating = false;
	    	if (!timedOut && loc != null) {
	    		RSController.getInstance().updateUserLocation(loc);
			} else {
	    		hideProgressLoading();
	    		mLocationTextView.setText("Posizione sconosciuta.\nImpostala manualmente.");
				manualLocateClicked();
			}
	    }
	};

	//// Dialog Fragment

	@Override
	public void onFinishLocateDialog(LocateDialogFragment dialog, String address) {
		// executePendingTransactions applies the dialog's dismissal at once, before the progress
		// dialog is shown.
		dialog.dismiss();
		getSupportFragmentManager().executePendingTransactions();
		showProgressLoading("In attesa di ricevere la tua posizione...");
		// The typed address is resolved through RSController; UserLocationUpdatedEvent then hides
		// this dialog and updates the label.
		RSController.getInstance().updateUserLocation(address);
	}

	@Override
	public void onConfirmDialogResult(ConfirmDialogFragment dialog,
									  int requestCode, int resultCode) {
		dialog.dismiss();
		// Only the logout confirmation with an OK answer triggers signout; other request codes or
		// answers just close the dialog.
		if (requestCode == REQUEST_CODE_LOGOUT && resultCode == RESULT_OK) {
			GAUtil.sendEvent("Profile", "Logout", null, null);
			RSController.getInstance().signout();
		}
	}

	//// OnQueryTextListener

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the SearchView's default handling.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		boolean searched = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in this window gives a token that lets the keyboard be hidden.
		imm.hideSoftInputFromWindow(mMenuListView.getWindowToken(), 0);
		closeMenu();

		if (!TextUtils.isEmpty(query)) {
			// Get the section selected
			int market = mMenuAdapter.getSelectedSection();
			// The market comes from the last drawer section header tapped. Only 1 and 2 are
			// markets, so any other value falls back to 1. For example, after tapping section 3's
			// header, a search covers market 1.
			if (market != 1 && market != 2) {
				market = 1;
			}
			GAUtil.sendEvent("Search", "Search", null, null);

			Bundle args = new Bundle();
			args.putBoolean("noBackStack", true);
			args.putInt(ProductsFragment.EXTRA_MARKET, market);
			args.putString(ProductsFragment.EXTRA_FILTER, query);
			Fragment fragment = new ProductsFragment();
			FragmentUtils.navigateTo(R.id.fragment_container, fragment, args);
			// The results replace the shown list, so any menu row, the current one too, opens its list.
			((MenuItemClickListener) mMenuListView.getOnItemClickListener()).mOldSection = 0;

			searched = true;
		}

		// False for an empty query, which performs no search.
		return searched;
	}

	//// OnCloseListener

	@Override
	public boolean onClose() {
		// Returning false keeps the SearchView's default clear-and-close behaviour.
		return false;
	}

	//// OnItemClickListener

	private class MenuItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * Section and row of the list last opened from the drawer. The start values 1/4 match the
		 * market 1 product list shown on first launch.
		 */
		private int mOldSection = 1;
		private int mOldRow = 4;

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (adapterView.getAdapter() instanceof MenuAdapter) {
				MenuAdapter adapter = (MenuAdapter)adapterView.getAdapter();
				// The adapter maps a flat list position to a section and a row within it. Row 0 of
				// sections 1 to 4 is a header, which only records the selected section (later read
				// by search). Section 0 returns before closeMenu, so the drawer stays open.
				int section = adapter.getSectionForPosition(position);
				int row = adapter.getRowForPosition(position);

				Fragment fragment = null;
				Bundle args = new Bundle();
				args.putBoolean("noBackStack", true);
				if (section == 0) {
					return;
				} else if (section == 1) {
					if (row == 0) {
						adapter.setSelectSection(section);
						return;
					} else if (row == 1) {
						args.putInt(CategoriesFragment.EXTRA_MARKET, 1);
						fragment = new CategoriesFragment();
					} else if (row == 2) {
						args.putInt(LeafletsFragment.EXTRA_MARKET, 1);
						fragment = new LeafletsFragment();
					} else if (row == 3) {
						args.putInt(StoreMapFragment.EXTRA_MARKET, 1);
						fragment = new StoreMapFragment();
					} else if (row == 4) {
						args.putInt(ProductsFragment.EXTRA_MARKET, 1);
						fragment = new ProductsFragment();
					} else if (row == 5) {
						fragment = new CouponFragment();
					}
				} else if (section == 2) {
					if (row == 0) {
						adapter.setSelectSection(section);
						return;
					} else if (row == 1) {
						args.putInt(CategoriesFragment.EXTRA_MARKET, 2);
						fragment = new CategoriesFragment();
					} else if (row == 2) {
						args.putInt(LeafletsFragment.EXTRA_MARKET, 2);
						fragment = new LeafletsFragment();
					} else if (row == 3) {
						args.putInt(StoreMapFragment.EXTRA_MARKET, 2);
						fragment = new StoreMapFragment();
					} else if (row == 4) {
						args.putInt(ProductsFragment.EXTRA_MARKET, 2);
						fragment = new ProductsFragment();
					}
				} else if (section == 3) {
					if (row == 0) {
						adapter.setSelectSection(section);
						return;
					} else if (row == 1) {
						fragment = new ProfileFragment();
					} else if (row == 2) {
						fragment = new MyListsFragment();
					}
				} else if (section == 4) {
					if (row == 0) {
						adapter.setSelectSection(section);
						return;
					} else if (row == 1) {
						fragment = new InfoFragment();
					} else if (row == 2) {
						fragment = new TermsFragment();
					} else if (row == 3) {
						fragment = new PrivacyFragment();
					} else if (row == 4) {
						// Logout only asks for confirmation with REQUEST_CODE_LOGOUT. fragment
						// stays null, so there is no navigation and the drawer just closes. Rows
						// with no branch, such as section 2 row 5, behave the same.
						ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
								REQUEST_CODE_LOGOUT, "Conferma", "Sei sicuro di voler effettuare il logout?");
						dialog.show(getSupportFragmentManager(), null);
					}
				}

				if (fragment != null) {
					int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
					// Tapping the row already shown, with an empty back stack, only closes the
					// drawer. Otherwise the whole back stack is popped and the new list replaces
					// the content. Example: at start (1,4) with no entries, tapping market 1
					// products does nothing. After any entry is pushed, the same tap clears the
					// stack and reloads.
					if (backStackCount != 0 || mOldSection != section || mOldRow != row) {
						mOldSection = section;
						mOldRow = row;
						getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						FragmentUtils.navigateTo(R.id.fragment_container, fragment, args);
					}
				}
				closeMenu();
			}
		}
	}

	//// LocationChanged

	public static interface LocationChangedListener {
		/**
		 * Called on the fragment in the container after a new user location has been stored and
		 * the label updated.
		 */
		public void onLocationChangedListener();
	}

	//// ActionBarTitleConfigurer Interface

	public interface ActionBarTitleConfigurer {
		// Set the right title in the actionbar for this fragment
		public String getTitle();
	}
}
