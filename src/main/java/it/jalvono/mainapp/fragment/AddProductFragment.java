/*
 * A form for submitting a product, identified by a barcode passed as an argument, with its name,
 * photo, quantity, format, price and the store where it was seen. Most choices are dialog spinners
 * filled from lists that RSController holds, and results arrive as events on the onEventMainThread
 * overloads. Choosing a province, city or zip clears every level below it and requests the next
 * list. Choosing a zip geocodes "city zip", and that location plus the chosen brand fetches the
 * store list. Saving validates the form, then either sends the product against an existing store,
 * or geocodes the typed address, creates the store and sends the product with the new store ID;
 * mSaving tells the geocode handler which of these two requests it is answering.
 */
package it.jalvono.mainapp.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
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
import android.widget.Toast;

import com.iquii.android.utils.app.AlertDialogUtil;
import com.iquii.android.utils.version.VersionUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.BaseModalActivity;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.CitiesFetchedEvent;
import it.jalvono.mainapp.controller.events.FormatsFetchedEvent;
import it.jalvono.mainapp.controller.events.GeocodedEvent;
import it.jalvono.mainapp.controller.events.ProductCreatedEvent;
import it.jalvono.mainapp.controller.events.ProvinciesFetchedEvent;
import it.jalvono.mainapp.controller.events.StoreCreatedEvent;
import it.jalvono.mainapp.controller.events.StoresFetchedEvent;
import it.jalvono.mainapp.controller.events.ZipsFetchedEvent;
import it.jalvono.mainapp.fragment.dialog.ImageSelectionDialog;
import it.jalvono.mainapp.model.RSCities;
import it.jalvono.mainapp.model.RSFormats;
import it.jalvono.mainapp.model.RSProvincies;
import it.jalvono.mainapp.model.RSStoreBrands;
import it.jalvono.mainapp.model.RSStores;
import it.jalvono.mainapp.model.RSZips;
import it.jalvono.mainapp.util.GAUtil;
import it.jalvono.mainapp.widget.DialogSpinner;
import it.jalvono.mainapp.widget.NumberPicker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AddProductFragment extends Fragment implements ImageSelectionDialog.OnImageSelected {

    /**
     * Argument key for the barcode, built from the class's package; newInstance and onViewCreated
     * both read this constant, so the key always matches.
     */
    public static final String EXTRA_EAN = AddProductFragment.class.getPackage()+ ".ean";

    /**
     * Barcode read from the arguments; when it is missing or empty the host activity is finished
     * before any widget is wired.
     */
    private String mEAN;

    private ImageView mImageView;
    private EditText mNomeEditText;
    private NumberPicker mQuantityNumberPicker;
    private DialogSpinner<RSFormats.RSFormat> mFormatSpinner;
    private EditText mPrezzoEditText;
    private DialogSpinner<RSStoreBrands.RSStoreBrand> mSupermercatoSpinner;
    private DialogSpinner<RSProvincies.RSProvince> mProvinceSpinner;
    private DialogSpinner<RSCities.RSCity> mCitySpinner;
    private DialogSpinner<RSZips.RSZip> mZipSpinner;
    private EditText mIndirizzoEditText;
    private DialogSpinner<RSStores.RSStore> mIndirizzoSpinner;

    /**
     * Store list shown by the address spinner, always ending with a placeholder whose ID is -1. It
     * is null until a store fetch succeeds, and it is reset to null whenever the brand, province,
     * city or zip changes, which makes initIndirizzo leave the spinner untouched.
     */
    private List<RSStores.RSStore> mStores;

    /**
     * False while geocoding a zip to look up stores (decodeZip), true while geocoding a new
     * store's full address during save; the GeocodedEvent handler branches on it.
     */
    private boolean mSaving;

    /**
     * URL of the photo picked in ImageSelectionDialog; save refuses to continue while it is null
     * or empty.
     */
    private String mSelectedImage;
    private String mSelectedNome;
    private int mSelectedQuantity;
    /**
     * For the int IDs below, 0 means nothing chosen yet, and save relies on that sentinel. The zip
     * and the store use null instead.
     */
    private int mSelectedFormat;
    private double mSelectedPrice;
    private int mSelectedStoreBrand;
    private int mSelectedProvince;
    private int mSelectedCity;
    private String mSelectedZip;
    private String mSelectedAddress;
    private RSStores.RSStore mSelectedStore;
    /**
     * Last geocoded position. During a new-store save it is overwritten by the full-address
     * lookup, and those coordinates are sent with createStore.
     */
    private Location mSelectedLocation;

    public AddProductFragment() {
    }

    /**
     * Packs the barcode into the arguments under EXTRA_EAN, where onViewCreated reads it back.
     */
    public static AddProductFragment newInstance(String EAN) {
        Bundle args = new Bundle();
        args.putString(EXTRA_EAN, EAN);
        AddProductFragment fragment = new AddProductFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_addproduct, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts from a cancelled result so that leaving the screen reports nothing; this fragment
        // sets no other result.
        getActivity().setResult(Activity.RESULT_CANCELED);

        Bundle args = getArguments();
        if(args != null) {
            mEAN = args.getString(EXTRA_EAN);
        }

        if(TextUtils.isEmpty(mEAN)) {
            Toast.makeText(view.getContext(), "Nessun codice a barre", Toast.LENGTH_SHORT).show();
            // Only the activity is finished; the view is still returned, but no listener is set
            // and nothing registers for events.
            getActivity().finish();
        }
        else {

            view.findViewById(R.id.product_photo_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage();
                }
            });
            mImageView = (ImageView) view.findViewById(R.id.iv_product_photo);
            mNomeEditText = (EditText) view.findViewById(R.id.et_product_name);
            mQuantityNumberPicker = (NumberPicker) view.findViewById(R.id.np_quantity);
            // Quantity range 1 to 100000; save reads these bounds back from the picker instead of
            // repeating the numbers.
            mQuantityNumberPicker.setRange(1, 100000);
            mFormatSpinner = (DialogSpinner<RSFormats.RSFormat>) view.findViewById(R.id.ms_format);
            // Each initX fills its spinner from the controller's cached list at call time, and its
            // click listener calls initX again, so the list is rebuilt every time the spinner is
            // opened.
            initFormats();
            mPrezzoEditText = (EditText) view.findViewById(R.id.et_prezzo);
            mSupermercatoSpinner = (DialogSpinner<RSStoreBrands.RSStoreBrand>) view.findViewById(R.id.ms_supermercato);
            initSupermercato();
            mProvinceSpinner = (DialogSpinner) view.findViewById(R.id.ms_province);
            initProvince();
            mCitySpinner = (DialogSpinner) view.findViewById(R.id.ms_city);
            initCity();
            mZipSpinner = (DialogSpinner) view.findViewById(R.id.ms_zip);
            initZip();
            mIndirizzoEditText = (EditText) view.findViewById(R.id.et_indirizzo);
            mIndirizzoSpinner = (DialogSpinner<RSStores.RSStore>) view.findViewById(R.id.ms_indirizzo);
            initIndirizzo();

            view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });

            //load stuff
            RSController.getInstance().registerForEvents(this);
            // Loading chain: formats, then provinces (started by FormatsFetchedEvent), then the
            // progress indicator is hidden by ProvinciesFetchedEvent. Registration comes first so
            // that neither event is missed.
            showProgressLoading("Caricamento...");
            RSController.getInstance().fetchFormats();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops event delivery once the view and its widgets are gone.
        RSController.getInstance().unregisterForEvents(this);
    }

    public void onEventMainThread(FormatsFetchedEvent event) {
        RSController.getInstance().fetchProvincies();
    }

    /**
     * End of the initial loading chain; the province spinner reads the fetched list the next time
     * it is opened.
     */
    public void onEventMainThread(ProvinciesFetchedEvent event) {
        hideProgressLoading();
    }

    /**
     * Ends the progress indicator started when a province was picked.
     */
    public void onEventMainThread(CitiesFetchedEvent event) {
        hideProgressLoading();
    }

    /**
     * Ends the progress indicator started when a city was picked.
     */
    public void onEventMainThread(ZipsFetchedEvent event) {
        hideProgressLoading();
    }

    public void onEventMainThread(GeocodedEvent event) {

        if (event.getError() == null) {

            mSelectedLocation = event.getLocation();

            // A save in progress goes on to create the store; otherwise the location came from a
            // zip and is used to list stores.
            if(mSaving) {
                saveStoreAndProduct();
            }
            else {
                loadStores();
            }

        }
        else {
            // The progress shown by decodeZip or save must be hidden here, because no further
            // request follows a failed geocode.
            hideProgressLoading();
            showErrorDialog(event.getError().getCause().getMessage());
        }

    }

    public void onEventMainThread(StoresFetchedEvent event) {
        hideProgressLoading();
        if(event.getError() == null) {

            List<RSStores.RSStore> stores = event.getStores();

            // Case-insensitive order by address, so "corso B" comes before "Via A".
            Collections.sort(stores, new Comparator<RSStores.RSStore>() {
                @Override
                public int compare(RSStores.RSStore lhs, RSStores.RSStore rhs) {
                    return lhs.Address.compareToIgnoreCase(rhs.Address);
                }
            });

            // The placeholder is added after sorting, so it always stays last; picking it switches
            // to free-text address entry.
            RSStores.RSStore addStore = new RSStores.RSStore();
            addStore.ID = -1;
            addStore.Address = "+ Aggiungi indirizzo";

            // The placeholder goes into a new list rather than into the event's list.
            mStores = new ArrayList<>(stores);
            mStores.add(addStore);

            // The previous store choice is dropped and the spinner is shown again, in case the
            // text field had replaced it.
            mSelectedStore = null;
            mIndirizzoEditText.setText("");
            mIndirizzoSpinner.setText("");
            mIndirizzoEditText.setVisibility(View.GONE);
            mIndirizzoSpinner.setVisibility(View.VISIBLE);
            initIndirizzo();

        }
        else {
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    /**
     * On success the product is sent at once with the new store's ID; saveProduct shows its own
     * progress message, so the indicator is not hidden here.
     */
    public void onEventMainThread(StoreCreatedEvent event) {
        if(event.getError() == null) {
            saveProduct(event.getStoreId());
        }
        else {
            hideProgressLoading();
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    public void onEventMainThread(ProductCreatedEvent event) {

        hideProgressLoading();

        if (event.getError() == null) {
            Toast.makeText(getActivity(), "Il prodotto è stato inviato", Toast.LENGTH_LONG).show();
            // Closes the activity 1500 ms later, leaving the toast visible first; the null check
            // covers the fragment having been detached by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity act = getActivity();
                    if(act != null) {
                        act.finish();
                    }
                }
            }, 1500);
        }
        else {
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    /**
     * The fragment counts as usable only while it is attached to an activity.
     */
    private boolean isUsable() {
        return getActivity() != null;
    }

    /**
     * The cast requires the host activity to be a BaseModalActivity.
     */
    private void showProgressLoading(String message) {
        if(isUsable()) {
            ((BaseModalActivity) getActivity()).showProgressLoading(message);
        }
    }

    private void hideProgressLoading() {
        if(isUsable()) {
            ((BaseModalActivity) getActivity()).hideProgressLoading();
        }
    }

    /**
     * Users always get the generic message; the underlying error text is appended only when
     * VersionUtils.DEBUG is set and the text is not empty.
     */
    protected void showErrorDialog(String errorMessage) {
        String unknownMessage = getString(R.string.unknown_error_message);
        if (!TextUtils.isEmpty(errorMessage) && VersionUtils.DEBUG) {
            unknownMessage += "\n" + errorMessage;
        }
        AlertDialogUtil.showErrorAlertDialog(getActivity(), unknownMessage);
    }

    /**
     * Uses the window token of the price field, which shares its window with the other fields of
     * the form.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mPrezzoEditText.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPrezzoEditText.getWindowToken(), 0);
    }

    /**
     * A stored format ID of 0 becomes -1 for the lookup, so with nothing chosen getFormat is asked
     * for ID -1 and the list opens with no entry marked.
     */
    private void initFormats() {

        int formatId = -1;
        if(mSelectedFormat != 0) {
            formatId = mSelectedFormat;
        }

        List<RSFormats.RSFormat> formats = RSController.getInstance().getFormats();
        boolean[] selectedItems = new boolean[formats.size()];

        RSFormats.RSFormat format = RSController.getInstance().getFormat(formatId);
        if(format != null) {
            selectedItems[formats.indexOf(format)] = true;
        }

        mFormatSpinner.setItems(formats, selectedItems, true);
        mFormatSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSFormats.RSFormat>() {

            @Override
            public void onSingleChoiceListener(DialogSpinner<RSFormats.RSFormat> dialogSpinner, RSFormats.RSFormat item) {
                // Only the ID is kept; save checks it against 0.
                mSelectedFormat = item.ID;
            }

        });
        mFormatSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                initFormats();
            }
        });

    }

    /**
     * Brands are matched by ID in a loop; when no brand is chosen yet the loop breaks at once and
     * nothing is marked.
     */
    private void initSupermercato() {

        List<RSStoreBrands.RSStoreBrand> storeBrands = RSController.getInstance().getStoreBrands();
        boolean[] selectedItems = new boolean[storeBrands.size()];

        for(RSStoreBrands.RSStoreBrand sb: storeBrands) {
            if(mSelectedStoreBrand == 0) {
                break;
            }
            if(mSelectedStoreBrand == sb.ID) {
                int idx = storeBrands.indexOf(sb);
                selectedItems[idx] = true;
                break;
            }
        }

        mSupermercatoSpinner.setItems(storeBrands, selectedItems, true);
        mSupermercatoSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSStoreBrands.RSStoreBrand>() {

            @Override
            public void onSingleChoiceListener(DialogSpinner<RSStoreBrands.RSStoreBrand> dialogSpinner, RSStoreBrands.RSStoreBrand item) {
                // A new brand makes the current store list invalid, so it is cleared and stores
                // are fetched again for the current location.
                mSelectedStoreBrand = item.ID;
                mStores = null;
                mSelectedStore = null;
                mIndirizzoEditText.setText(null);
                mIndirizzoSpinner.setText("");
                mIndirizzoEditText.setVisibility(View.GONE);
                mIndirizzoSpinner.setVisibility(View.VISIBLE);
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

    /**
     * Same pattern as initFormats: 0 becomes -1 for the lookup, and any stored province is marked.
     */
    private void initProvince() {

        int provinceId = -1;
        if(mSelectedProvince != 0) {
            provinceId = mSelectedProvince;
        }

        List<RSProvincies.RSProvince> provincies = RSController.getInstance().getProvincies();
        boolean[] selectedItems = new boolean[provincies.size()];

        RSProvincies.RSProvince province = RSController.getInstance().getProvince(provinceId);
        if(province != null) {
            selectedItems[provincies.indexOf(province)] = true;
        }

        mProvinceSpinner.setItems(provincies, selectedItems, true);
        mProvinceSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSProvincies.RSProvince>() {

            @Override
            public void onSingleChoiceListener(DialogSpinner<RSProvincies.RSProvince> dialogSpinner, RSProvincies.RSProvince item) {
                // The spinner shows the province's Slug rather than its default label.
                mProvinceSpinner.setText(item.Slug);
                mSelectedProvince = item.ID;
                // City, zip and store all depend on the province, so their choices and texts are
                // cleared.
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

                // fetchCities answers with CitiesFetchedEvent, which hides this progress
                // indicator.
                showProgressLoading(getString(R.string.loading_message));
                RSController.getInstance().fetchCities(item.ID);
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

    /**
     * Same pattern as initProvince, using the city ID.
     */
    private void initCity() {

        int cityId = -1;
        if(mSelectedCity != 0) {
            cityId = mSelectedCity;
        }

        List<RSCities.RSCity> cities = RSController.getInstance().getCities();
        boolean[] selectedItems = new boolean[cities.size()];

        RSCities.RSCity city = RSController.getInstance().getCity(cityId);
        if(city != null) {
            selectedItems[cities.indexOf(city)] = true;
        }

        mCitySpinner.setItems(cities, selectedItems, true);
        mCitySpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSCities.RSCity>() {

            @Override
            public void onSingleChoiceListener(DialogSpinner<RSCities.RSCity> dialogSpinner, RSCities.RSCity item) {
                mSelectedCity = item.ID;
                // Zip and store depend on the city, so both are cleared before zips are fetched;
                // ZipsFetchedEvent hides the progress.
                mZipSpinner.setText("");
                mSelectedZip = null;
                mStores = null;
                mSelectedStore = null;
                mIndirizzoEditText.setText(null);
                mIndirizzoSpinner.setText("");
                mIndirizzoEditText.setVisibility(View.GONE);
                mIndirizzoSpinner.setVisibility(View.VISIBLE);

                showProgressLoading(getString(R.string.loading_message));
                RSController.getInstance().fetchZips(item.ID);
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

    /**
     * Zips are matched by their code string; with none chosen the lookup uses "".
     */
    private void initZip() {

        String zipCode = "";
        if(mSelectedZip != null) {
            zipCode = mSelectedZip;
        }

        List<RSZips.RSZip> zips = RSController.getInstance().getZips();
        boolean[] selectedItems = new boolean[zips.size()];

        RSZips.RSZip zip = RSController.getInstance().getZip(zipCode);
        if(zip != null) {
            selectedItems[zips.indexOf(zip)] = true;
        }

        mZipSpinner.setItems(zips, selectedItems, true);
        mZipSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSZips.RSZip>() {

            @Override
            public void onSingleChoiceListener(DialogSpinner<RSZips.RSZip> dialogSpinner, RSZips.RSZip item) {
                // The zip is kept as its code, not an ID, and save checks it against null.
                mSelectedZip = item.Zip;
                mStores = null;
                mSelectedStore = null;
                mIndirizzoEditText.setText(null);
                mIndirizzoSpinner.setText("");
                mIndirizzoEditText.setVisibility(View.GONE);
                mIndirizzoSpinner.setVisibility(View.VISIBLE);

                // decodeZip runs half a second after this listener returns, on the same thread.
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

    /**
     * Does nothing until a store fetch succeeds, so before that a click only hides the keyboard.
     */
    private void initIndirizzo() {

        if(mStores != null) {
            boolean[] selectedItems = new boolean[mStores.size()];

            if(mSelectedStore != null) {
                selectedItems[mStores.indexOf(mSelectedStore)] = true;
            }

            mIndirizzoSpinner.setItems(mStores, selectedItems, true);
            mIndirizzoSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSStores.RSStore>() {

                @Override
                public void onSingleChoiceListener(DialogSpinner<RSStores.RSStore> dialogSpinner, RSStores.RSStore item) {
                    mSelectedStore = item;
                    // The placeholder stays selected with ID -1, which save treats as a new store,
                    // and the spinner is swapped for the address field.
                    if(mSelectedStore.ID == -1) {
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
     * Builds a query from the string forms of the chosen city and zip, for example "Milano 20121".
     * With mSaving false, the GeocodedEvent handler calls loadStores next.
     */
    private void decodeZip() {
        showProgressLoading("Caricamento supermercati...");
        mSaving = false;
        RSController.getInstance().geocode(String.format("%s %s", mCitySpinner.getSelectedItem().toString(), mZipSpinner.getSelectedItem().toString()));
    }

    private void loadStores() {

        // Both a location and a brand are needed, so whichever of them is chosen last triggers the
        // fetch; when one is missing, the progress started by decodeZip is simply hidden.
        if(mSelectedLocation == null || mSelectedStoreBrand == 0) {
            hideProgressLoading();
            return;
        }

        // The -1 is passed unchanged as the first argument of fetchStores.
        RSController.getInstance().fetchStores(-1, mSelectedStoreBrand, mSelectedLocation.getLatitude(), mSelectedLocation.getLongitude());

    }

    private void selectImage() {

        hideKeyboard();

        mSelectedNome = mNomeEditText.getText().toString();
        // The image dialog is created from the product name, so a name is required before it can
        // open.
        if(mSelectedNome.length() == 0) {
            AlertDialogUtil.showWarningAlertDialog(getActivity(), "Inserire il nome del prodotto");
        }
        else {
            ImageSelectionDialog dialog = ImageSelectionDialog.newInstance(mSelectedNome);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), null);
        }

    }

    /**
     * Checks run in form order and stop at the first failure. Text problems show a warning, while
     * a missing spinner choice opens that spinner through performClick.
     */
    private void save() {

        hideKeyboard();

        //verify name
        mSelectedNome = mNomeEditText.getText().toString();
        if(mSelectedNome.length() < 3) {
            AlertDialogUtil.showWarningAlertDialog(getActivity(), "Inserire il nome del prodotto di almeno 3 caratteri");
            return;
        }

        //verify photo
        if(mSelectedImage == null || mSelectedImage.length() == 0) {
            AlertDialogUtil.showWarningAlertDialog(getActivity(), "Seleziona un'immagine per il prodotto");
            return;
        }

        //verify quantity
        mSelectedQuantity = mQuantityNumberPicker.getCurrent();
        if(mSelectedQuantity < mQuantityNumberPicker.getStartRange() || mSelectedQuantity > mQuantityNumberPicker.getEndRange()) {
            // The lower bound is reduced by one for the message, so a range starting at 1 reads
            // "greater than 0".
            int min = mQuantityNumberPicker.getStartRange() - 1;
            int max = mQuantityNumberPicker.getEndRange();
            AlertDialogUtil.showWarningAlertDialog(getActivity(), "Inserire un valore maggiore di " + min + " e minore di " + max + " come quantità");
            return;
        }

        //verify format
        if(mSelectedFormat == 0) {
            mFormatSpinner.performClick();
            return;
        }

        //verify price
        mSelectedPrice = 0;
        try {
            // A typed comma is the decimal separator too, as the app's locale writes it.
            String priceText = mPrezzoEditText.getText().toString().replace(',', '.');
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
            DecimalFormat priceFormat = new DecimalFormat("0.00", otherSymbols);
            // DecimalFormat parses from the start of the text and may stop early: "1,50" becomes
            // "1.50" and gives 1.5, and "2.5kg" gives 2.5. Empty text throws, and the exception is
            // swallowed.
            Number num = priceFormat.parse(priceText);
            mSelectedPrice = num.doubleValue();
        } catch (Exception e) {}
        // Accepted range is above 0 up to and including 9999.
        if(mSelectedPrice <= 0 || mSelectedPrice > 9999) {
            AlertDialogUtil.showWarningAlertDialog(getActivity(), "Inserire un valore maggiore di 0 e minore di 9999 come prezzo");
            return;
        }

        //verify supermercato
        if(mSelectedStoreBrand == 0) {
            mSupermercatoSpinner.performClick();
            return;
        }

        //verify province
        if(mSelectedProvince == 0) {
            mProvinceSpinner.performClick();
            return;
        }

        //verify city
        if(mSelectedCity == 0) {
            mCitySpinner.performClick();
            return;
        }

        //verify zip
        if(mSelectedZip == null) {
            mZipSpinner.performClick();
            return;
        }

        //verify address
        mSelectedAddress = mIndirizzoEditText.getText().toString();
        if(mSelectedStore == null) {
            mIndirizzoSpinner.performClick();
            return;
        }
        // The placeholder store needs a typed address.
        if(mSelectedStore.ID == -1 && mSelectedAddress.length() == 0) {
            AlertDialogUtil.showWarningAlertDialog(getActivity(), "Inserisci l'indirizzo del supermercato");
            return;
        }
        // Any typed address of 1 to 4 characters is rejected.
        if(mSelectedAddress.length() > 0 && mSelectedAddress.length() < 5) {
            AlertDialogUtil.showWarningAlertDialog(getActivity(), "L'indirizzo del supermercato deve essere almeno 5 caratteri");
            return;
        }

        // New store chain: geocode "city zip address", then GeocodedEvent with mSaving true calls
        // saveStoreAndProduct, then StoreCreatedEvent calls saveProduct, and ProductCreatedEvent
        // ends the chain.
        if(mSelectedStore != null && mSelectedStore.ID == -1) {
            //new store
            showProgressLoading("Invio supermercato in corso...");
            mSaving = true;
            RSController.getInstance().geocode(String.format("%s %s %s", mCitySpinner.getSelectedItem().toString(), mZipSpinner.getSelectedItem().toString(), mSelectedAddress));
            return;
        }

        // An existing store is sent by its ID directly, with no geocoding.
        saveProduct(mSelectedStore.ID);

    }

    private void saveStoreAndProduct() {
        // The coordinates come from the full-address geocode that triggered this call.
        RSController.getInstance().createStore(mSelectedStoreBrand,
                mSelectedLocation.getLatitude(), mSelectedLocation.getLongitude(),
                mSelectedCity, mSelectedZip, mSelectedAddress);
    }

    private void saveProduct(int storeId) {
        // The analytics event is sent before the request, whatever its outcome.
        GAUtil.sendEvent("DataEnrty", "AddProductOK", null, null);
        showProgressLoading("Invio del prodotto in corso...");
        // The photo is sent as the URL chosen in the image dialog, together with the barcode and
        // the validated fields.
        RSController.getInstance().addProduct(mEAN, mSelectedNome, mSelectedPrice, mSelectedQuantity, mSelectedFormat, mSelectedImage, storeId);
    }

    @Override
    public void onImageSelected(ImageSelectionDialog dialog, String url, Bitmap bitmap) {

        // The dialog is dismissed here rather than by itself, then the URL is stored for save and
        // loaded into the preview.
        dialog.dismiss();

        mSelectedImage = url;
        RSController.getInstance().downloadImage(mImageView, url, false);

    }

}
