/*
 * Collects a price for one product at one store and submits it through the shared RSController.
 * The product arrives as JSON in the fragment arguments. The user types a price and picks a brand,
 * province, city, zip and store address from dialog spinners. Each pick clears the choices that
 * depend on it and starts a controller request, whose result comes back to an onEventMainThread
 * handler. A zip pick geocodes city plus zip and then fetches nearby stores of the chosen brand.
 * Saving validates the fields, optionally geocodes and creates a new store, then posts the price,
 * with mSaving telling the geocode handler which path applies.
 */
package it.jalvono.mainapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.iquii.android.utils.app.AlertDialogUtil;
import com.iquii.android.utils.version.VersionUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.BaseModalActivity;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.CitiesFetchedEvent;
import it.jalvono.mainapp.controller.events.GeocodedEvent;
import it.jalvono.mainapp.controller.events.ProductPriceAddedEvent;
import it.jalvono.mainapp.controller.events.ProvinciesFetchedEvent;
import it.jalvono.mainapp.controller.events.StoreCreatedEvent;
import it.jalvono.mainapp.controller.events.StoresFetchedEvent;
import it.jalvono.mainapp.controller.events.ZipsFetchedEvent;
import it.jalvono.mainapp.model.RSCities;
import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.model.RSProvincies;
import it.jalvono.mainapp.model.RSStoreBrands;
import it.jalvono.mainapp.model.RSStores;
import it.jalvono.mainapp.model.RSZips;
import it.jalvono.mainapp.util.GAUtil;
import it.jalvono.mainapp.widget.DialogSpinner;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AddPriceFragment extends Fragment {

    /**
     * Argument key that newInstance writes the product JSON under and onViewCreated reads it back
     * from; both sides build it the same way.
     */
    public static final String EXTRA_PRODUCT = AddPriceFragment.class.getPackage() + ".product";

    /**
     * Decoded from the arguments in onViewCreated; if it stays null the screen closes before any
     * other field is set up.
     */
    private RSProducts.RSProduct mProduct;
    private EditText mPrezzoEditText;
    private DialogSpinner<RSProvincies.RSProvince> mProvinceSpinner;
    private DialogSpinner<RSCities.RSCity> mCitySpinner;
    private DialogSpinner<RSZips.RSZip> mZipSpinner;
    private EditText mIndirizzoEditText;
    private DialogSpinner<RSStores.RSStore> mIndirizzoSpinner;
    private DialogSpinner<RSStoreBrands.RSStoreBrand> mSupermercatoSpinner;
    /**
     * Province, city and brand IDs use 0 for nothing chosen, and save checks each one against 0.
     */
    private int mSelectedProvince;
    private int mSelectedCity;
    /**
     * Zip is kept as its string value, with null for nothing chosen.
     */
    private String mSelectedZip;
    /**
     * Null until the user picks an address; ID -1 marks the synthetic add-address entry that asks
     * for a typed address.
     */
    private RSStores.RSStore mSelectedStore;
    /**
     * Last successful geocode result, from city plus zip or from the full new address. Both store
     * loading and store creation read it.
     */
    private Location mSelectedLocation;
    private int mSelectedStoreBrand;
    /**
     * Decides what a successful GeocodedEvent does: false reloads stores for the zip, true creates
     * the new store and then the price.
     */
    private boolean mSaving;
    private String mSelectedAddress;
    private double mSelectedPrice;
    /**
     * Null until stores are fetched, then the sorted stores plus the add-address entry. Every
     * upstream change sets it back to null.
     */
    private List<RSStores.RSStore> mStores;

    public AddPriceFragment() {
        // Required empty public constructor
    }

    /**
     * The product is serialized with Gson so it can travel as a string in the Bundle.
     * onViewCreated parses it into its own object.
     */
    public static AddPriceFragment newInstance(RSProducts.RSProduct product) {
        String json = new Gson().toJson(product);

        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_PRODUCT, json);

        AddPriceFragment fragment = new AddPriceFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_addprice, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marked cancelled up front, so any way of leaving before a successful save reports
        // cancel. ProductPriceAddedEvent switches it to OK.
        getActivity().setResult(Activity.RESULT_CANCELED);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(EXTRA_PRODUCT)) {
                String json = arguments.getString(EXTRA_PRODUCT);

                mProduct = new Gson().fromJson(json, RSProducts.RSProduct.class);
            }
        }

        // A missing key or a JSON that parses to null ends here. Nothing is registered or fetched,
        // so no handler runs for this instance.
        if (mProduct == null) {
            Toast.makeText(view.getContext(), "Nessun prodotto a cui aggiungere il prezzo", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            ImageView productImage = (ImageView)view.findViewById(R.id.iv_product_photo);
            RSController.getInstance().downloadImage(productImage, mProduct.getImageUrl(), false);

            TextView nameTextView = (TextView) view.findViewById(R.id.tv_product_name);
            nameTextView.setText(mProduct.Name);
            TextView brandTextView = (TextView) view.findViewById(R.id.tv_product_brand);
            brandTextView.setText(mProduct.Brand);

            mPrezzoEditText = (EditText) view.findViewById(R.id.et_prezzo);

            // Each init method fills its spinner from whatever list the controller holds now and
            // runs again on every click, so later fetched lists appear when the dialog is
            // reopened.
            mSupermercatoSpinner = (DialogSpinner<RSStoreBrands.RSStoreBrand>) view.findViewById(R.id.ms_supermercato);
            initSupermercato();

            mProvinceSpinner = (DialogSpinner<RSProvincies.RSProvince>) view.findViewById(R.id.ms_province);
            initProvince();

            mCitySpinner = (DialogSpinner<RSCities.RSCity>) view.findViewById(R.id.ms_city);
            initCity();

            mZipSpinner = (DialogSpinner<RSZips.RSZip>) view.findViewById(R.id.ms_zip);
            initZip();

            mIndirizzoEditText = (EditText) view.findViewById(R.id.et_indirizzo);

            mIndirizzoSpinner = (DialogSpinner<RSStores.RSStore>) view.findViewById(R.id.ms_indirizzo);
            initIndirizzo();

            View saveButton = view.findViewById(R.id.btn_save_prezzo);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });

            // Registration comes before fetchProvincies, so the handler that hides the progress
            // indicator is in place when that event arrives.
            RSController.getInstance().registerForEvents(this);

            // Stays visible until ProvinciesFetchedEvent hides it.
            showProgressLoading("Caricamento...");

            RSController.getInstance().fetchProvincies();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onViewCreated, so handlers stop being called once the
        // views are gone.
        RSController.getInstance().unregisterForEvents(this);
    }

    /**
     * The list fetch events only end the loading indicator; the spinners read the new lists from
     * the controller the next time they are clicked.
     */
    public void onEventMainThread(ProvinciesFetchedEvent event) {
        hideProgressLoading();
    }

    public void onEventMainThread(CitiesFetchedEvent event) {
        hideProgressLoading();
    }

    public void onEventMainThread(ZipsFetchedEvent event) {
        hideProgressLoading();
    }

    /**
     * A zip pick reaches here with mSaving false and loads stores; save with a new address reaches
     * here with mSaving true and goes on to create the store. On error the indicator is hidden and
     * the cause's message is shown.
     */
    public void onEventMainThread(GeocodedEvent event) {
        if (event.getError() == null) {
            mSelectedLocation = event.getLocation();

            if (mSaving) {
                saveStoreAndPrice();
            } else {
                loadStores();
            }
        } else {
            hideProgressLoading();

            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    /**
     * On success the stores are sorted by address ignoring case, and the add-address entry is
     * appended last. For example "Via Roma" and "corso Italia" become "corso Italia", "Via Roma",
     * "+ Aggiungi indirizzo". Any earlier selection and typed address are cleared.
     */
    public void onEventMainThread(StoresFetchedEvent event) {
        hideProgressLoading();

        if (event.getError() == null) {
            List<RSStores.RSStore> stores = event.getStores();

            Collections.sort(stores, new Comparator<RSStores.RSStore>() {
                @Override
                public int compare(RSStores.RSStore lhs, RSStores.RSStore rhs) {
                    return lhs.Address.compareToIgnoreCase(rhs.Address);
                }
            });

            // ID -1 is what the address listener and save test to switch to a typed address.
            RSStores.RSStore newStore = new RSStores.RSStore();
            newStore.ID = -1;
            newStore.Address = "+ Aggiungi indirizzo";

            // Copied into a new list so the appended entry goes into the fragment's list and not
            // the event's.
            mStores = new ArrayList<>(stores);
            mStores.add(newStore);

            mSelectedStore = null;
            mIndirizzoEditText.setText("");
            mIndirizzoSpinner.setText("");
            mIndirizzoEditText.setVisibility(View.GONE);
            mIndirizzoSpinner.setVisibility(View.VISIBLE);

            initIndirizzo();
        } else {
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    /**
     * On success the new store's ID goes straight into savePrice. The progress indicator stays up
     * across both requests and is hidden only here on error or by ProductPriceAddedEvent.
     */
    public void onEventMainThread(StoreCreatedEvent event) {
        if (event.getError() == null) {
            savePrice(event.getStoreId());
        } else {
            hideProgressLoading();

            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    /**
     * On success the activity result becomes OK, a toast confirms the send, and the activity
     * closes 1500 ms later so the toast can be seen first.
     */
    public void onEventMainThread(ProductPriceAddedEvent event) {
        hideProgressLoading();

        if (event.getError() == null) {
            Activity act = getActivity();
            if (act != null) {
                act.setResult(Activity.RESULT_OK);
            }

            Toast.makeText(getActivity(), "Il prezzo è stato inviato", Toast.LENGTH_LONG).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Read again inside the delayed task because the fragment may have been
                    // detached during the delay.
                    Activity act = getActivity();
                    if (act != null) {
                        act.finish();
                    }
                }
            }, 1500);
        } else {
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    /**
     * Guards the progress helpers, which can run from events or delayed tasks after the fragment
     * has lost its activity.
     */
    private boolean isUsable() {
        return getActivity() != null;
    }

    private void showProgressLoading(String title) {
        if (isUsable()) {
            // The cast requires the host activity to be a BaseModalActivity.
            BaseModalActivity baseModalActivity = (BaseModalActivity) getActivity();

            baseModalActivity.showProgressLoading(title);
        }
    }

    private void hideProgressLoading() {
        if (isUsable()) {
            BaseModalActivity baseModalActivity = (BaseModalActivity) getActivity();

            baseModalActivity.hideProgressLoading();
        }
    }

    protected void showErrorDialog(String errorMessage) {
        // Users see only the generic text unless the debug condition below adds the specific
        // message.
        String message = getString(R.string.unknown_error_message);

        // Se siamo in modalità DEBUG, proviamo a mostrare un messaggio di errore più specifico.
        if (!TextUtils.isEmpty(errorMessage) && VersionUtils.DEBUG) {
            message += "\n" + errorMessage;
        }

        AlertDialogUtil.showErrorAlertDialog(getActivity(), message);
    }

    /**
     * Any view in the window supplies the token, and the price field is the one typed into. It
     * runs before each spinner dialog opens and before validation.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)mPrezzoEditText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPrezzoEditText.getWindowToken(), 0);
    }

    /**
     * Builds a checked flag array parallel to the brand list. For brand IDs [3, 7, 9] with 7
     * chosen, the flags are [false, true, false].
     */
    private void initSupermercato() {
        List<RSStoreBrands.RSStoreBrand> storeBrands = RSController.getInstance().getStoreBrands();

        boolean[] selectedItems = new boolean[storeBrands.size()];

        for (RSStoreBrands.RSStoreBrand sb : storeBrands) {
            // With no brand chosen there is nothing to mark, so the loop stops at once.
            if (mSelectedStoreBrand == 0) {
                break;
            } else if (mSelectedStoreBrand == sb.ID){
                int idx = storeBrands.indexOf(sb);
                selectedItems[idx] = true;

                break;
            }
        }

        mSupermercatoSpinner.setItems(storeBrands, selectedItems, true);
        mSupermercatoSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSStoreBrands.RSStoreBrand>() {
            @Override
            public void onSingleChoiceListener(final DialogSpinner<RSStoreBrands.RSStoreBrand> spinner, final RSStoreBrands.RSStoreBrand selectedItem) {
                mSelectedStoreBrand = selectedItem.ID;

                // Any change to brand, province, city or zip drops the store list, the chosen store
                // and the address, since stores depend on all of them. While mStores is null,
                // initIndirizzo leaves the address spinner untouched.
                mStores = null;
                mSelectedStore = null;

                mIndirizzoEditText.setText(null);
                mIndirizzoSpinner.setText("");

                mIndirizzoEditText.setVisibility(View.GONE);
                mIndirizzoSpinner.setVisibility(View.VISIBLE);

                // Reloads stores for the new brand. loadStores does nothing more until a location
                // from a zip pick exists.
                loadStores();
            }
        });
        mSupermercatoSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                initSupermercato();
            }
        });
    }

    private void initProvince() {
        // A selection of 0 is passed on as -1 to getProvince.
        int provinceId = -1;
        if (mSelectedProvince != 0) {
            provinceId = mSelectedProvince;
        }

        List<RSProvincies.RSProvince> provincies = RSController.getInstance().getProvincies();

        boolean[] selectedItems = new boolean[provincies.size()];

        RSProvincies.RSProvince province = RSController.getInstance().getProvince(provinceId);
        if (province != null) {
            // indexOf finds the returned province's position in the list fetched from the same
            // controller.
            selectedItems[provincies.indexOf(province)] = true;
        }

        mProvinceSpinner.setItems(provincies, selectedItems, true);
        mProvinceSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSProvincies.RSProvince>() {
            @Override
            public void onSingleChoiceListener(final DialogSpinner<RSProvincies.RSProvince> spinner, final RSProvincies.RSProvince selectedItem) {
                // Only the province spinner sets its display text here, showing the province Slug.
                mProvinceSpinner.setText(selectedItem.Slug);

                // A new province clears city, zip and stores below it. The city list for it is
                // then fetched, and CitiesFetchedEvent hides the indicator.
                mSelectedProvince = selectedItem.ID;
                mCitySpinner.setText("");
                mSelectedCity = 0;
                mZipSpinner.setText("");
                mSelectedZip = null;

                mStores = null;
                mSelectedStore = null;

                mIndirizzoEditText.setText(null);
                mIndirizzoSpinner.setText("");

                mIndirizzoEditText.setVisibility(View.GONE);
                mIndirizzoSpinner.setVisibility(View.VISIBLE);

                showProgressLoading(getString(R.string.loading_message));

                RSController.getInstance().fetchCities(selectedItem.ID);
            }
        });
        mProvinceSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                initProvince();
            }
        });
    }

    private void initCity() {
        // Same scheme as provinces: 0 means no city, passed on as -1 to getCity.
        int cityId = -1;

        if (mSelectedCity != 0) {
            cityId = mSelectedCity;
        }

        List<RSCities.RSCity> cities = RSController.getInstance().getCities();

        boolean[] selectedItems = new boolean[cities.size()];

        RSCities.RSCity city = RSController.getInstance().getCity(cityId);
        if (city != null) {
            selectedItems[cities.indexOf(city)] = true;
        }

        mCitySpinner.setItems(cities, selectedItems, true);
        mCitySpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSCities.RSCity>() {
            @Override
            public void onSingleChoiceListener(final DialogSpinner<RSCities.RSCity> spinner, final RSCities.RSCity selectedItem) {
                // A new city clears zip and stores, then fetches that city's zips;
                // ZipsFetchedEvent hides the indicator.
                mSelectedCity = selectedItem.ID;
                mZipSpinner.setText("");
                mSelectedZip = null;

                mStores = null;
                mSelectedStore = null;

                mIndirizzoEditText.setText(null);
                mIndirizzoSpinner.setText("");

                mIndirizzoEditText.setVisibility(View.GONE);
                mIndirizzoSpinner.setVisibility(View.VISIBLE);

                showProgressLoading(getString(R.string.loading_message));

                RSController.getInstance().fetchZips(selectedItem.ID);
            }
        });
        mCitySpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                initCity();
            }
        });
    }

    private void initZip() {
        // With no zip chosen, an empty string is looked up, and a null result leaves every flag
        // false.
        String zip = "";

        if (mSelectedZip != null) {
            zip = mSelectedZip;
        }

        List<RSZips.RSZip> zips = RSController.getInstance().getZips();

        boolean[] selectedItems = new boolean[zips.size()];

        RSZips.RSZip z = RSController.getInstance().getZip(zip);
        if (z != null) {
            selectedItems[zips.indexOf(z)] = true;
        }

        mZipSpinner.setItems(zips, selectedItems, true);
        mZipSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSZips.RSZip>() {
            @Override
            public void onSingleChoiceListener(final DialogSpinner<RSZips.RSZip> spinner, final RSZips.RSZip selectedItem) {
                // Stores and address are cleared at once. The geocode in decodeZip starts 500 ms
                // later, after the listener has returned.
                mSelectedZip = selectedItem.Zip;

                mStores = null;
                mSelectedStore = null;

                mIndirizzoEditText.setText(null);
                mIndirizzoSpinner.setText("");

                mIndirizzoEditText.setVisibility(View.GONE);
                mIndirizzoSpinner.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        decodeZip();
                    }
                }, 500);
            }
        });
        mZipSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                initZip();
            }
        });
    }

    private void initIndirizzo() {
        // Does nothing until StoresFetchedEvent has built mStores, so the address spinner has no
        // items before a zip and brand lead to a store fetch.
        if (mStores != null) {
            boolean[] selectedItems = new boolean[mStores.size()];
            if (mSelectedStore != null) {
                // mSelectedStore is only set from items of the current mStores, so indexOf finds
                // it.
                selectedItems[mStores.indexOf(mSelectedStore)] = true;
            }

            mIndirizzoSpinner.setItems(mStores, selectedItems, true);
            mIndirizzoSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSStores.RSStore>() {
                @Override
                public void onSingleChoiceListener(final DialogSpinner<RSStores.RSStore> spinner, final RSStores.RSStore selectedItem) {
                    mSelectedStore = selectedItem;

                    // Picking the add-address entry swaps the spinner for the text field. Only a
                    // later upstream change brings the spinner back.
                    if (mSelectedStore.ID == -1) {
                        mIndirizzoEditText.setVisibility(View.VISIBLE);
                        mIndirizzoSpinner.setVisibility(View.GONE);
                    }
                }
            });
            mIndirizzoSpinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    initIndirizzo();
                }
            });
        }
    }

    /**
     * Shows the loading indicator, which StoresFetchedEvent hides, or loadStores if no brand is
     * chosen yet.
     */
    private void decodeZip() {
        showProgressLoading("Caricamento supermercati...");

        // Cleared so the coming GeocodedEvent loads stores instead of creating one.
        mSaving = false;

        // The query is the selected city and zip as strings joined by a space; items printing as
        // Milano and 20121 give "Milano 20121".
        RSController.getInstance().geocode(String.format("%s %s", mCitySpinner.getSelectedItem().toString(), mZipSpinner.getSelectedItem().toString()));
    }

    /**
     * Both a location and a brand are needed, so whichever of zip or brand is picked second starts
     * the fetch.
     */
    private void loadStores() {
        // Find store for latitudine/longitudine for supermercato

        if (mSelectedLocation != null && mSelectedStoreBrand != 0) {
            RSController.getInstance().fetchStores(-1, mSelectedStoreBrand, mSelectedLocation.getLatitude(), mSelectedLocation.getLongitude());
        } else {
            hideProgressLoading();
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, either warning or opening that
     * field's spinner, so each tap handles one problem.
     */
    private void save() {
        hideKeyboard();

        // Per prima cosa validiamo il prezzo ed i campi.

        mSelectedPrice = 0;
        try {
            // A typed comma is the decimal separator too, as the app's locale writes it.
            String priceStr = mPrezzoEditText.getText().toString().replace(',', '.');

            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);

            // DecimalFormat.parse reads the leading number and may ignore trailing text: "3,5"
            // becomes "3.5" and parses as 3.5, "12abc" gives 12, and an empty field throws.
            DecimalFormat df = new DecimalFormat("0.00", symbols);

            Number n = df.parse(priceStr);
            mSelectedPrice = n.doubleValue();
        } catch (Exception e) { }

        // Accepted prices lie in (0, 9999]: 0.01 and 9999 pass, 0 and 10000 fail.
        if (mSelectedPrice <= 0 || mSelectedPrice > 9999) {
            AlertDialogUtil.showWarningAlertDialog(getActivity(), "Inserire un valore maggiore di 0 e minore di 9999 come prezzo");
        } else if (mSelectedStoreBrand == 0) {
            mSupermercatoSpinner.performClick();
        } else if (mSelectedProvince == 0) {
            mProvinceSpinner.performClick();
        } else if (mSelectedCity == 0) {
            mCitySpinner.performClick();
        } else if (mSelectedZip == null) {
            mZipSpinner.performClick();
        } else {
            // Read even when the field is hidden; the reset paths empty it, so it holds text only
            // after the add-address entry is chosen.
            mSelectedAddress = mIndirizzoEditText.getText().toString();
            if (mSelectedStore == null) {
                mIndirizzoSpinner.performClick();
            } else if (mSelectedStore.ID == -1 && mSelectedAddress.length() == 0) {
                AlertDialogUtil.showWarningAlertDialog(getActivity(), "Inserisci l'indirizzo del supermercato");
            } else if (mSelectedAddress.length() > 0 && mSelectedAddress.length() < 5) {
                AlertDialogUtil.showWarningAlertDialog(getActivity(), "L'indirizzo del supermercato deve essere almeno 5 caratteri");
            } else {
                // Validazione finale, prima mandiamo il supermercato eventuale, poi il prezzo

                if (mSelectedStore != null && mSelectedStore.ID == -1) {
                    // Facciamo la geolocalizzazione per poter aggiungere il prezzo

                    showProgressLoading("Invio supermercato in corso...");

                    // Set before geocoding so GeocodedEvent goes on to saveStoreAndPrice.
                    mSaving = true;

                    // Geocodes city, zip and the typed address so the new store gets its own
                    // coordinates.
                    RSController.getInstance().geocode(String.format("%s %s %s", mCitySpinner.getSelectedItem().toString(), mZipSpinner.getSelectedItem().toString(), mSelectedAddress));
                } else {
                    // An existing store already has an ID, so the price is sent directly.
                    savePrice(mSelectedStore.ID);
                }
            }
        }
    }

    /**
     * Uses the coordinates just geocoded from the full address; StoreCreatedEvent then passes the
     * new store's ID to savePrice.
     */
    private void saveStoreAndPrice() {
        RSController.getInstance().createStore(mSelectedStoreBrand, mSelectedLocation.getLatitude(), mSelectedLocation.getLongitude(), mSelectedCity, mSelectedZip, mSelectedAddress);
    }

    /**
     * Sends an analytics event with the product ID, then posts the price. The indicator stays up
     * until ProductPriceAddedEvent.
     */
    private void savePrice(int storeId) {
        GAUtil.sendEvent("DataEnrty", "DataEntry", String.valueOf(mProduct.ID), null);

        showProgressLoading("Invio del prezzo in corso...");

        RSController.getInstance().addProductPrice(mProduct.ID, mSelectedPrice, storeId);
    }
}
