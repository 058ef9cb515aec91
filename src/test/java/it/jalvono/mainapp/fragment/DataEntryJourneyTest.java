/*
 * Covers scanning, adding a product and reporting a price from the main screen, on a device that
 * reports a camera. Modal activities are not launched by Robolectric, so each step reads the
 * intent the main activity started and builds the modal from it. close then hands the modal's
 * result code and intent back through receiveResult. scan reuses BarcodeDecodingTest's camera and
 * frame helpers. save checks each validation alert in the order the form raises them.
 */
package it.jalvono.mainapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.jalvono.mainapp.AppDriver;
import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.AddPriceModalActivity;
import it.jalvono.mainapp.activity.AddProductModalActivity;
import it.jalvono.mainapp.activity.BarScanModalActivity;
import it.jalvono.mainapp.activity.MainActivity;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.fragment.dialog.ImageSelectionDialog;
import it.jalvono.mainapp.model.RSProductUserPrices.RSProductUserPrice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data-entry jobs: scanning a barcode, adding an unknown product and reporting a price, through
 * the app's screens against the stand-in server, by a new user in Milano on a device with a camera.
 */
@RunWith(RobolectricTestRunner.class)
public class DataEntryJourneyTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The camera feature is declared before the main screen is built; openScanner then
        // requires the barcode button to be shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main = AppDriver.mainScreen(45.4642, 9.19).get();
        // Both forms offer store brands from the controller, so each test starts only once the
        // controller has them.
        AppDriver.waitFor("the store brands", 30, () -> RSController.getInstance().hasStoreBrands());
    }

    @Test
    public void scanKnownEanOpensItsDetail() throws Exception {
        BarScanModalActivity scanner = openScanner();
        // Backing out finishes the scanner; its result must start no activity and leave the offers
        // list visible.
        scanner.onBackPressed();
        close(scanner);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(AppDriver.fragment(main, ProductsFragment.class).isVisible());
        scan("8001234500016");
        assertEquals("Latte intero fresco 1 L", detailName());
    }

    @Test
    public void unknownEanAddsTheProduct() throws Exception {
        // An unknown code makes the main screen start the add-product form.
        scan("8009999000017");
        Intent next = AppDriver.nextActivity(main);
        assertEquals(AddProductModalActivity.class.getName(), next.getComponent().getClassName());
        AddProductModalActivity form = Robolectric.buildActivity(AddProductModalActivity.class, next).setup().get();
        View view = form.findViewById(android.R.id.content);
        AppDriver.type(view, R.id.et_product_name, "Bi");
        // Each invalid field raises its own alert while the form stays open: a two-letter name
        // first, then the missing image, then a zero price.
        save(form, "Inserire il nome del prodotto di almeno 3 caratteri");
        AppDriver.type(view, R.id.et_product_name, "Biscotto al latte");
        save(form, "Seleziona un'immagine per il prodotto");
        view.findViewById(R.id.product_photo_container).performClick();
        ImageSelectionDialog images = AppDriver.waitForFragment(form, ImageSelectionDialog.class);
        GridView grid = (GridView) images.getView().findViewById(R.id.gv_images);
        // Waits until the image dialog lists exactly two images, then picks the first.
        AppDriver.waitFor("the found images", 30, () -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        AppDriver.type(view, R.id.et_number, "4");
        AppDriver.choose(view, R.id.ms_format, "Confezione");
        AppDriver.type(view, R.id.et_prezzo, "0");
        save(form, "Inserire un valore maggiore di 0 e minore di 9999 come prezzo");
        // The price is typed with a decimal comma; the detail later shows it as 2.49.
        AppDriver.type(view, R.id.et_prezzo, "2,49");
        chooseStore(view, "SuperCasa", "Torino", "10121", "Via Roma 80");
        // Changing the brand after picking a store clears the store, so saving then must not start
        // sending.
        saveAfterBrandChange(view, R.id.btn_save, "Spesa Facile");
        AppDriver.choose(view, R.id.ms_indirizzo, "Viale Marelli 30");
        // After choosing an address of the new brand, the add-address entry switches to a typed
        // address.
        AppDriver.choose(view, R.id.ms_indirizzo, "+ Aggiungi indirizzo");
        AppDriver.type(view, R.id.et_indirizzo, "Via Nuova 3");
        view.findViewById(R.id.btn_save).performClick();
        // isFinishing is polled, since the form closes only after the send completes.
        AppDriver.waitFor("the sent product", 30, form::isFinishing);
        // Scanning the same code again now finds the product the form added, with its price.
        scan("8009999000017");
        assertEquals("Biscotto al latte", detailName());
        assertEquals(main.getString(R.string.product_price, 2.49f),
                AppDriver.text(AppDriver.waitForFragment(main, ProductDetailFragment.class).getView(), R.id.tv_product_price));
    }

    @Test
    public void reportedPriceIsListedOnTheDetail() throws Exception {
        scan("8001234500047");
        // The detail fragment instance is kept so its rows can be watched after the price is sent.
        ProductDetailFragment detail = AppDriver.waitForFragment(main, ProductDetailFragment.class);
        detail.getView().findViewById(R.id.tv_product_add_price).performClick();
        Intent next = AppDriver.nextActivity(main);
        AddPriceModalActivity form = Robolectric.buildActivity(AddPriceModalActivity.class, next).setup().get();
        View view = form.findViewById(android.R.id.content);
        AppDriver.type(view, R.id.et_prezzo, "1,23");
        chooseStore(view, "SuperCasa", "Milano", "20121", "Via Torino 12");
        saveAfterBrandChange(view, R.id.btn_save_prezzo, "Mercato Verde");
        AppDriver.choose(view, R.id.ms_indirizzo, "Via Solferino 20");
        view.findViewById(R.id.btn_save_prezzo).performClick();
        AppDriver.waitFor("the sent price", 30, form::isFinishing);
        // Hands the finished form's result back to the main screen, after which the detail is
        // expected to list the new price.
        close(form);
        // Polls the detail's rows until the reporting user's price of 1.23 appears; the exact
        // float comparison matches 1.23f with the value typed as 1,23.
        AppDriver.waitFor("Anna's price among the users' prices", 30, () -> {
            for (int i = 0; i < detail.getListAdapter().getCount(); i++) {
                Object row = detail.getListAdapter().getItem(i);
                if (row instanceof RSProductUserPrice && "Anna".equals(((RSProductUserPrice) row).UserName)
                        && ((RSProductUserPrice) row).Price == 1.23f) return true;
            }
            return false;
        });
    }

    /**
     * Another brand drops the chosen store: saving before that brand's stores arrive sends nothing
     * and asks for a store again.
     */
    private static void saveAfterBrandChange(View form, int save, String brand) throws Exception {
        AppDriver.choose(form, R.id.ms_supermercato, brand);
        form.findViewById(save).performClick();
        // No progress dialog after the click is the sign that nothing was sent.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** The barcode button, shown on a device with a camera, opens the scanner. */
    private BarScanModalActivity openScanner() throws Exception {
        // The button must be shown, which depends on the camera feature set in setup.
        View button = main.findViewById(R.id.action_barcode);
        assertTrue(button.isShown());
        button.performClick();
        Intent next = AppDriver.nextActivity(main);
        assertEquals(BarScanModalActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(BarScanModalActivity.class, next).setup().get();
    }

    /** Shows the camera the EAN-13 and hands the scanner's result to the main screen. */
    private void scan(String ean) throws Exception {
        BarScanModalActivity scanner = openScanner();
        Camera camera = BarcodeDecodingTest.showCamera(scanner);
        // Draws the code along the frame rather than across it.
        shadowOf(camera).invokePreviewCallback(BarcodeDecodingTest.frame(camera, ean, false));
        close(scanner);
    }

    /** The closed modal's result reaches the screen that started it. */
    private void close(Activity modal) {
        assertTrue(modal.isFinishing());
        // The modal's start intent, result code and result intent are delivered to the main
        // activity by hand, as if the modal had returned on its own.
        shadowOf(main).receiveResult(modal.getIntent(), shadowOf(modal).getResultCode(), shadowOf(modal).getResultIntent());
    }

    private String detailName() throws Exception {
        return AppDriver.text(AppDriver.waitForFragment(main, ProductDetailFragment.class).getView(), R.id.tv_product_name);
    }

    /** Saving the form shows the warning and leaves the form open. */
    private static void save(Activity form, String warning) {
        form.findViewById(R.id.btn_save).performClick();
        // Reads the latest alert's message and dismisses it, so the next save's alert becomes the
        // latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(warning, shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        assertFalse(form.isFinishing());
    }

    /**
     * A store of the brand near the zip of the province's main city, by its address. The new store
     * and price stay away from what the other journeys count.
     */
    private static void chooseStore(View form, String brand, String city, String zip, String address) throws Exception {
        // Pickers are chosen in the form's top-down order: brand, province, city, zip and then
        // address.
        AppDriver.choose(form, R.id.ms_supermercato, brand);
        AppDriver.choose(form, R.id.ms_province, city);
        AppDriver.choose(form, R.id.ms_city, city);
        AppDriver.choose(form, R.id.ms_zip, zip);
        AppDriver.choose(form, R.id.ms_indirizzo, address);
    }
}
