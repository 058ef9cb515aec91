/*
 * Exercises the profile of a user placed at Milano's coordinates: the form's loaded values,
 * editing and saving them, and picking, cutting, removing and saving a photo. openProfile opens
 * the form from the menu and waits until it is filled. save taps the save button and waits for its
 * progress dialog to close. Gallery picks are answered by registering a cursor for a content URI
 * with Robolectric's content resolver and returning that URI as the gallery's result. Values are
 * read back from each spinner's first adapter item, which is the label it shows.
 */
package it.jalvono.mainapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.ion.bitmap.BitmapInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import it.jalvono.mainapp.AppDriver;
import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.MainActivity;
import it.jalvono.mainapp.network.RSSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile jobs: viewing, editing and saving the profile and its photo, through the app's
 * screens against the stand-in server, by a new user located in Milano.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJourneyTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AppDriver.mainScreen(45.4642, 9.19).get();
    }

    @Test
    public void profileShowsTheUsersFields() throws Exception {
        View form = openProfile();
        // The full name is shown but cannot be edited.
        TextView name = (TextView) form.findViewById(R.id.et_nome_cognome);
        assertEquals("Anna Bianchi", name.getText().toString());
        assertFalse(name.isEnabled());
        // A fresh profile shows empty place, job and children spinners, an unset sex, the date
        // 01/01/1990, no phone number, and 0 selected fidelities and animals.
        assertEquals(Arrays.asList("", "", "", "Non impostato", "01/01/1990", "", "", "", "0 selezionati", "0 selezionati"),
                Arrays.asList(label(form, R.id.ms_province), label(form, R.id.ms_city), label(form, R.id.ms_zip),
                        label(form, R.id.ms_sex), AppDriver.text(form, R.id.et_data_nascita), AppDriver.text(form, R.id.et_cellulare),
                        label(form, R.id.ms_job), label(form, R.id.ms_childrens), label(form, R.id.ms_fidelities),
                        label(form, R.id.ms_animals)));
    }

    @Test
    public void editedProfileIsSavedAndShownAgain() throws Exception {
        View form = openProfile();
        AppDriver.choose(form, R.id.ms_province, "Roma");
        AppDriver.choose(form, R.id.ms_city, "Tivoli");
        AppDriver.choose(form, R.id.ms_zip, "00019");
        AppDriver.choose(form, R.id.ms_sex, "Femmina");
        form.findViewById(R.id.et_data_nascita).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May and the form must show 20/05/1985.
        picker.updateDate(1985, 4, 20);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppDriver.type(form, R.id.et_cellulare, "3331234567");
        AppDriver.choose(form, R.id.ms_job, "Studente");
        AppDriver.choose(form, R.id.ms_childrens, "Due");
        // Two fidelities read back as "2 selezionati", while the single animal reads back by its
        // name.
        AppDriver.choose(form, R.id.ms_fidelities, "SuperCasa - Carta SuperCasa", "ElettroMondo - Mondo Club");
        AppDriver.choose(form, R.id.ms_animals, "Gatto");
        save(form);

        // Going to another menu item and back makes openProfile build a new form, which refills
        // from the saved profile.
        AppDriver.menu(main, 3, 2);
        View again = openProfile();
        assertEquals(Arrays.asList("Roma", "Tivoli", "00019", "Femmina", "20/05/1985", "3331234567", "Studente", "Due", "2 selezionati", "Gatto"),
                Arrays.asList(label(again, R.id.ms_province), label(again, R.id.ms_city), label(again, R.id.ms_zip), label(again, R.id.ms_sex),
                        AppDriver.text(again, R.id.et_data_nascita), AppDriver.text(again, R.id.et_cellulare), label(again, R.id.ms_job),
                        label(again, R.id.ms_childrens), label(again, R.id.ms_fidelities), label(again, R.id.ms_animals)));

        // Another city with no zip picked, and every fidelity and animal unticked, are saved so.
        AppDriver.choose(again, R.id.ms_city, "Roma");
        // Choosing the same fidelities and animal again unticks them, so both read back as "0
        // selezionati".
        AppDriver.choose(again, R.id.ms_fidelities, "SuperCasa - Carta SuperCasa", "ElettroMondo - Mondo Club");
        AppDriver.choose(again, R.id.ms_animals, "Gatto");
        save(again);
        // A city changed without a zip being picked saves an empty Zip.
        assertEquals("", RSSession.getCurrentSession().getUserProfile().Zip);
        AppDriver.menu(main, 3, 2);
        View last = openProfile();
        assertEquals(Arrays.asList("Roma", "0 selezionati", "0 selezionati"),
                Arrays.asList(label(last, R.id.ms_city), label(last, R.id.ms_fidelities), label(last, R.id.ms_animals)));
    }

    @Test
    public void galleryPhotoIsCutSavedAndShown() throws Exception {
        View form = openProfile();
        ImageView photo = (ImageView) form.findViewById(R.id.iv_profile_photo);
        File file = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 80 by 40 PNG in the cache directory is what the gallery pick returns.
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        pickFromGallery(form, file, "content://com.google.android.gallery3d.provider/picasa/item/7");
        Bitmap cut = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The 80 by 40 source must come out as a 320 by 320 square.
        assertEquals(Arrays.asList(320, 320), Arrays.asList(cut.getWidth(), cut.getHeight()));
        // Robolectric's bitmap description records the source path, which proves the photo was
        // made from the picked file.
        assertTrue(shadowOf(cut).getDescription().contains(file.getPath()));
        photoChoice(form, "Rimuovi la foto");
        // Removing the photo puts back the default drawable.
        assertEquals(R.drawable.ic_profilo_default, shadowOf(photo.getDrawable()).getCreatedFromResId());
        save(form);
        // Saved without a photo, the profile's PhotoUrl must end in /utente.png.
        assertTrue(RSSession.getCurrentSession().getUserProfile().PhotoUrl.endsWith("/utente.png"));

        pickFromGallery(form, file, "content://media/external/images/media/7");
        save(form);
        // Row 1 of the menu list is the user row, which must show the name and the saved photo.
        View user = ((ListView) main.findViewById(R.id.lv_menu)).getChildAt(1);
        assertEquals("Anna Bianchi", AppDriver.text(user, R.id.tv_menu_item_title));
        // 320 is the original width of the downloaded image, the same as the saved cut.
        assertEquals(320, downloadedWidth(user, R.id.iv_icon));
        AppDriver.menu(main, 3, 2);
        assertEquals(320, downloadedWidth(openProfile(), R.id.iv_profile_photo));
    }

    /** Saves the profile and waits for the answer (the progress shown meanwhile closes) and the redrawn screen. */
    private static void save(View form) throws Exception {
        form.findViewById(R.id.btn_save_profile).performClick();
        // Saving shows a progress dialog; once the latest dialog stops showing, the looper runs
        // 100 ms more so the screen is redrawn.
        AppDriver.waitFor("the save", 30, () -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps a row of the dialog that the photo opens. */
    private static void photoChoice(View form, String label) {
        form.findViewById(R.id.profile_photo_container).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem takes the position of the row whose text matches the label.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(label));
    }

    /** Picks the file in the gallery: the host answers the gallery request with the image's content URI. */
    private void pickFromGallery(View form, File file, String picked) {
        photoChoice(form, "Galleria");
        Uri uri = Uri.parse(picked);
        // The registered cursor answers queries on this URI with one row: column 0 is the data
        // column holding the path, and column 1 the display name.
        shadowOf(main.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                // Columns other than these two get index -1.
                return Arrays.asList(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME).indexOf(column);
            }

            @Override
            public String getString(int column) {
                // Any column other than 0 returns the file name.
                return column == 0 ? file.getPath() : file.getName();
            }

            @Override
            public void close() {
            }
        });
        // The gallery request that the photo choice started is answered with RESULT_OK and the
        // URI.
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Draws the image as the screen would (so Ion loads it) and returns the downloaded image's width. */
    private static int downloadedWidth(View root, int id) throws Exception {
        ImageView image = (ImageView) root.findViewById(id);
        // Found by reflection on the drawable's class; the method returns null until the image has
        // loaded.
        Method info = image.getDrawable().getClass().getMethod("getBitmapInfo");
        info.setAccessible(true);
        AppDriver.waitFor("the downloaded image", 30, () -> {
            // Drawing onto a throwaway 40 by 40 canvas makes the drawable load its image, as it
            // would on screen.
            image.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
            return info.invoke(image.getDrawable()) != null;
        });
        // originalSize.x is the downloaded image's width before any scaling for display.
        return ((BitmapInfo) info.invoke(image.getDrawable())).originalSize.x;
    }

    /** Opens the profile from the menu and waits for its chain of loads to fill the fields. */
    private View openProfile() throws Exception {
        AppDriver.menu(main, 3, 1);
        View form = AppDriver.fragment(main, ProfileFragment.class).getView();
        // A filled name field marks the end of the form's chain of loads.
        AppDriver.waitFor("the profile", 30, () -> AppDriver.text(form, R.id.et_nome_cognome).length() > 0);
        return form;
    }

    private static String label(View form, int id) {
        // Item 0 of the spinner's adapter is the label it shows.
        return String.valueOf(((Spinner) form.findViewById(id)).getAdapter().getItem(0));
    }
}
