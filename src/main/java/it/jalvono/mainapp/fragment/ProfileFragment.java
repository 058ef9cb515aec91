/*
 * Shows the signed-in user's profile as an editable form, loads it through a chain of controller
 * fetches and sends the user's edits back as one update. On view creation the fragment registers
 * for controller events, shows a loading indicator, sets mSkipHideProgress and requests the
 * profile. Each completion handler then starts the next fetch (profile, provinces, cities of the
 * stored province, zips of the stored city, metadata), and the metadata handler clears the flag,
 * hides the indicator and fills the fields. The init methods prefer the pending edits in
 * mUserProfileToSave over the session profile, and each spinner re-runs its init method on click.
 * Spinner listeners, the date picker, the mobile text watcher and the photo chooser write their
 * results into mUserProfileToSave, which saveProfile hands to the controller.
 */
package it.jalvono.mainapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iquii.android.utils.app.AlertDialogUtil;
import com.iquii.android.utils.version.VersionUtils;
import com.iquii.library.utils.BitmapUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.MainActivity;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.CitiesFetchedEvent;
import it.jalvono.mainapp.controller.events.ProvinciesFetchedEvent;
import it.jalvono.mainapp.controller.events.UserProfileFetchedEvent;
import it.jalvono.mainapp.controller.events.UserProfileMetadataFetchedEvent;
import it.jalvono.mainapp.controller.events.UserProfileUpdatedEvent;
import it.jalvono.mainapp.controller.events.ZipsFetchedEvent;
import it.jalvono.mainapp.model.RSAnimals;
import it.jalvono.mainapp.model.RSChildrens;
import it.jalvono.mainapp.model.RSCities;
import it.jalvono.mainapp.model.RSFidelities;
import it.jalvono.mainapp.model.RSJobs;
import it.jalvono.mainapp.model.RSProvincies;
import it.jalvono.mainapp.model.RSUserProfile;
import it.jalvono.mainapp.model.RSZips;
import it.jalvono.mainapp.network.RSSession;
import it.jalvono.mainapp.util.GAUtil;
import it.jalvono.mainapp.widget.DialogSpinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProfileFragment extends Fragment implements MainActivity.ActionBarTitleConfigurer {

    private ImageView mPhotoImageView;
    private EditText mFirstLastNameEditText;

    private DialogSpinner<RSProvincies.RSProvince> mProvinceSpinner;
    private DialogSpinner<RSCities.RSCity> mCitySpinner;
    private DialogSpinner<RSZips.RSZip> mZipSpinner;
    private DialogSpinner<Sex> mSexSpinner;

    private TextView mDataEditText;
    /**
     * One formatter both displays the birth date and parses it back in selectDate, so the two
     * always agree on the pattern; for example the 5th of March 1990 is shown and read as
     * "05/03/1990".
     */
    private SimpleDateFormat mSDF = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    private DialogSpinner<RSFidelities.RSFidelity> mFidelitiesSpinner;

    private EditText mMobileEditText;
    private DialogSpinner<RSJobs.RSJob> mJobSpinner;
    private DialogSpinner<RSChildrens.RSChildren> mChildrensSpinner;
    private DialogSpinner<RSAnimals.RSAnimal> mAnimalsSpinner;

    /**
     * Holds the user's edits. The init methods treat a null field as "not edited" and fall back to
     * the session profile's value for it.
     */
    private RSUserProfile mUserProfileToSave = new RSUserProfile();

    /**
     * True while the initial fetch chain runs. hideProgressLoading does nothing while it is set,
     * so the intermediate completions keep the indicator up. Every handler that ends the chain
     * clears it before hiding. When it is false, a city or zip completion only hides the indicator
     * that a spinner selection showed.
     */
    private boolean mSkipHideProgress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the form layout; every view lookup and listener hookup happens afterwards, in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPhotoImageView = (ImageView) view.findViewById(R.id.iv_profile_photo);
        mFirstLastNameEditText = (EditText) view.findViewById(R.id.et_nome_cognome);

        mProvinceSpinner = (DialogSpinner) view.findViewById(R.id.ms_province);
        mCitySpinner = (DialogSpinner) view.findViewById(R.id.ms_city);
        mZipSpinner = (DialogSpinner) view.findViewById(R.id.ms_zip);
        mSexSpinner = (DialogSpinner) view.findViewById(R.id.ms_sex);
        mDataEditText = (TextView) view.findViewById(R.id.et_data_nascita);
        // Tapping the date field opens a picker instead of accepting typed text.
        mDataEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDate();
            }
        });
        mFidelitiesSpinner = (DialogSpinner) view.findViewById(R.id.ms_fidelities);
        mMobileEditText = (EditText) view.findViewById(R.id.et_cellulare);
        mMobileEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies each change into the pending profile. fillFields' setText on this field
                // also triggers it, so MobilePhone holds the session value once loading ends, even
                // if the user never types.
                mUserProfileToSave.MobilePhone = s.toString();
            }
        });
        mJobSpinner = (DialogSpinner) view.findViewById(R.id.ms_job);
        mChildrensSpinner = (DialogSpinner) view.findViewById(R.id.ms_childrens);
        mAnimalsSpinner = (DialogSpinner) view.findViewById(R.id.ms_animals);
        view.findViewById(R.id.btn_save_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        view.findViewById(R.id.profile_photo_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        // The fragment registers before the profile fetch starts, so it is already subscribed when
        // the first completion event is posted. The flag set after showing the indicator makes
        // every chain handler continue to the next fetch rather than hide it.
        RSController.getInstance().registerForEvents(this);
        showProgressLoading(getString(R.string.loading_message));
        mSkipHideProgress = true;
        RSController.getInstance().fetchUserProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast is guarded because updateActionBarTitle belongs only to MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateActionBarTitle();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen name while visible; onStop clears it with null.
        GAUtil.sendScreenName("Profilo");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtil.sendScreenName(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registration in onViewCreated, so no event handler runs against views that
        // have been torn down.
        RSController.getInstance().unregisterForEvents(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks leave the current photo and PhotoBinary unchanged.
        if (resultCode == Activity.RESULT_OK) {

            String path = null;

            // The camera writes to the file whose URI takePicture stored before launching, so the
            // path is read from that URI.
            if (requestCode == CAMERA_REQUEST_CODE) {
                //Image Capture from camera
                path = mOutputFileUri.getPath();
            } else if (requestCode == GALLERY_REQUEST_CODE) {
                // Gallery results carry a content URI. The MediaStore lookup is tried first, and
                // the URI's own path is the fallback when that lookup returns null.
                mOutputFileUri = data.getData();
                //Image from gallery
                path = getRealPathFromURI(mOutputFileUri);
                if (path == null) {
                    path = mOutputFileUri.getPath();
                }
            }

            // The path stays null for an unknown request code, and then nothing changes.
            if (path != null) {
                // The decoded bitmap goes to setPhotoImage, which crops it to a square thumbnail
                // and stores its encoded form in the pending profile.
                Bitmap bitmap = BitmapUtils.decodeBitmap(path, 320, 102400);
                setPhotoImage(bitmap);
            }

        }
    }

    /**
     * The two codes let onActivityResult tell a camera capture from a gallery pick.
     */
    private final static int CAMERA_REQUEST_CODE = 1, GALLERY_REQUEST_CODE = 2;

    /**
     * Set before the camera intent starts and read back in onActivityResult; a gallery result also
     * overwrites it. Being static, it is shared by every instance of the fragment.
     */
    private static Uri mOutputFileUri;

    /**
     * Resolves a content URI to a file path through its MediaStore columns. Returns null when the
     * cursor is null or empty, the DATA column is absent, the value is empty, or the query
     * throws SecurityException. The cursor is closed in every case.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            // The projection asks only for the DATA column.
            cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
            int columnIndex;
            // moveToFirst returns false on an empty cursor; only the first row is read.
            if (cursor != null && cursor.moveToFirst()) {
                // DATA holds the file path; DISPLAY_NAME is a bare name, never a path.
                columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                // getColumnIndex returns -1 when the provider does not expose DATA.
                if (columnIndex != -1) {
                    String filename = cursor.getString(columnIndex);
                    if (!TextUtils.isEmpty(filename)) {
                        res = filename;
                    }
                }
            }
        } catch (SecurityException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * On success the chain moves on to the provinces, with the flag still set. On error the flag
     * is cleared first, because otherwise hideProgressLoading would ignore the call.
     */
    public void onEventMainThread(UserProfileFetchedEvent event) {
        if (event.getError() == null) {
            RSController.getInstance().fetchProvincies();
        } else {
            mSkipHideProgress = false;
            hideProgressLoading();
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    /**
     * In the chain, a stored province leads to fetching its cities, and without one the chain
     * skips straight to the metadata. For example, a profile with Province 5 and City null runs
     * profile, provinces, cities(5), metadata and then fillFields, without a zips fetch.
     */
    public void onEventMainThread(ProvinciesFetchedEvent event) {
        if (event.getError() == null) {
            if (mSkipHideProgress) {
                if (RSSession.getCurrentSession().getUserProfile() != null &&
                        RSSession.getCurrentSession().getUserProfile().Province != null) {
                    RSController.getInstance().fetchCities(RSSession.getCurrentSession().getUserProfile().Province);
                } else {
                    RSController.getInstance().fetchUserProfileMetadata();
                }
            } else {
                hideProgressLoading();
            }
        } else {
            mSkipHideProgress = false;
            hideProgressLoading();
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    /**
     * In the chain, a stored city leads to its zips and otherwise to the metadata. Outside the
     * chain this completion answers a province selection in initProvince, and it only hides the
     * indicator that the selection showed.
     */
    public void onEventMainThread(CitiesFetchedEvent event) {
        if (event.getError() == null) {
            if (mSkipHideProgress) {
                if (RSSession.getCurrentSession().getUserProfile() != null &&
                        RSSession.getCurrentSession().getUserProfile().City != null) {
                    RSController.getInstance().fetchZips(RSSession.getCurrentSession().getUserProfile().City);
                } else {
                    RSController.getInstance().fetchUserProfileMetadata();
                }
            } else {
                hideProgressLoading();
            }
        } else {
            mSkipHideProgress = false;
            hideProgressLoading();
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    /**
     * In the chain the zips are the last list before the metadata. Outside it, this answers a city
     * selection in initCity.
     */
    public void onEventMainThread(ZipsFetchedEvent event) {
        if (event.getError() == null) {
            if (mSkipHideProgress) {
                RSController.getInstance().fetchUserProfileMetadata();
            } else {
                hideProgressLoading();
            }

        } else {
            mSkipHideProgress = false;
            hideProgressLoading();
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    /**
     * Ends the chain on success or error. The flag is cleared before hiding so the hide takes
     * effect, and the fields are filled only when every list has loaded.
     */
    public void onEventMainThread(UserProfileMetadataFetchedEvent event) {
        mSkipHideProgress = false;
        hideProgressLoading();
        if (event.getError() == null) {
            fillFields();
        } else {
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    /**
     * Answers saveProfile: the indicator is hidden in all cases, and only an error produces a
     * message.
     */
    public void onEventMainThread(UserProfileUpdatedEvent event) {
        hideProgressLoading();
        if (event.getError() != null) {
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    private boolean isUsable() {
        // getActivity returns null once the fragment is detached. This guards the MainActivity
        // casts below.
        return getActivity() != null;
    }

    private void showProgressLoading(String msg) {
        // Showing ignores mSkipHideProgress; only hiding is gated by it.
        if (isUsable()) {
            ((MainActivity) getActivity()).showProgressLoading(msg);
        }
    }

    private void hideProgressLoading() {
        // Does nothing during the initial chain, so the single indicator spans every fetch in it.
        if (!mSkipHideProgress && isUsable()) {
            ((MainActivity) getActivity()).hideProgressLoading();
        }
    }

    private void showErrorDialog(String description) {
        // Users see the generic message. The cause's text is appended only in debug builds and
        // only when it is non-empty; for example "…\nTimeout".
        String message = getString(R.string.unknown_error_message);
        if (!TextUtils.isEmpty(description) && VersionUtils.DEBUG) {
            message += "\n" + description;
        }
        AlertDialogUtil.showErrorAlertDialog(getActivity(), message);
    }

    private void fillFields() {
        // Reads the profile the chain stored in the session; the spinner lists come from the
        // controller's caches filled by the same chain.
        RSUserProfile up = RSSession.getCurrentSession().getUserProfile();

        RSController.getInstance().downloadImage(mPhotoImageView, up.PhotoUrl, false);

        // The name is shown as first and last name joined by a space, and the field is disabled,
        // so it cannot be edited or saved from here.
        mFirstLastNameEditText.setText(up.Firstname + " " + up.Lastname);
        mFirstLastNameEditText.setEnabled(false);

        initProvince();

        initCity();

        initZip();

        initSex();

        // Formatted with mSDF so that selectDate can parse the text back.
        mDataEditText.setText(mSDF.format(up.DateOfBirth));

        // This setText also fires the mobile text watcher, which copies the value into
        // mUserProfileToSave.
        mMobileEditText.setText(up.MobilePhone);

        initFidelity();

        initAnimal();

        initJob();

        initChildren();
    }

    private void initProvince() {
        // -1 marks "no province" for the lookup. A pending edit wins over the session value.
        int provinceId = -1;
        if (mUserProfileToSave.Province != null) {
            provinceId = mUserProfileToSave.Province;
        } else if (RSSession.getCurrentSession().getUserProfile().Province != null) {
            provinceId = RSSession.getCurrentSession().getUserProfile().Province;
        }
        List<RSProvincies.RSProvince> provincies = RSController.getInstance().getProvincies();
        // The selection array runs parallel to the province list, and the matching province's
        // position is flagged as checked.
        boolean[] selectedItems = new boolean[provincies.size()];
        RSProvincies.RSProvince province = RSController.getInstance().getProvince(provinceId);
        if (province != null) {
            selectedItems[provincies.indexOf(province)] = true;
        }
        mProvinceSpinner.setItems(provincies, selectedItems, true);
        // Picking a province sets City to 0 and Zip to "" rather than null, so initCity and
        // initZip no longer fall back to the session's old city and zip. It then fetches that
        // province's cities, and CitiesFetchedEvent hides the indicator shown here.
        mProvinceSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSProvincies.RSProvince>() {
            @Override
            public void onSingleChoiceListener(DialogSpinner<RSProvincies.RSProvince> spinner, RSProvincies.RSProvince selectedItem) {
                mProvinceSpinner.setText(selectedItem.Slug);
                mUserProfileToSave.Province = selectedItem.ID;
                mCitySpinner.setText("");
                mUserProfileToSave.City = 0;
                mZipSpinner.setText("");
                // Zip becomes "", not null, so saving clears the old zip instead of keeping it.
                mUserProfileToSave.Zip = "";
                showProgressLoading(getString(R.string.loading_message));
                RSController.getInstance().fetchCities(selectedItem.ID);
            }

        });
        // Each click rebuilds the items and selection from the current edits and re-attaches both
        // listeners.
        mProvinceSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initProvince();
            }
        });
    }

    private void initCity() {
        // Same pattern as initProvince. After a province change City is 0, so the session city is
        // not preselected.
        int cityId = -1;
        if (mUserProfileToSave.City != null) {
            cityId = mUserProfileToSave.City;
        } else if (RSSession.getCurrentSession().getUserProfile().City != null) {
            cityId = RSSession.getCurrentSession().getUserProfile().City;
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
            public void onSingleChoiceListener(DialogSpinner<RSCities.RSCity> spinner, RSCities.RSCity selectedItem) {
                // Choosing a city clears the zip to "" and loads that city's zips;
                // ZipsFetchedEvent hides the indicator.
                mUserProfileToSave.City = selectedItem.ID;
                mZipSpinner.setText("");
                mUserProfileToSave.Zip = "";
                showProgressLoading(getString(R.string.loading_message));
                RSController.getInstance().fetchZips(selectedItem.ID);
            }

        });
        mCitySpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initCity();
            }
        });
    }

    private void initZip() {
        // Zips are matched by their code string rather than an ID; "" is the default when neither
        // source has one. After a province or city change Zip is "", so the session zip is not
        // preselected.
        String zipCode = "";
        if (mUserProfileToSave.Zip != null) {
            zipCode = mUserProfileToSave.Zip;
        } else if (RSSession.getCurrentSession().getUserProfile().Zip != null) {
            zipCode = RSSession.getCurrentSession().getUserProfile().Zip;
        }
        List<RSZips.RSZip> zips = RSController.getInstance().getZips();
        boolean[] selectedItems = new boolean[zips.size()];
        RSZips.RSZip zip = RSController.getInstance().getZip(zipCode);
        if (zip != null) {
            selectedItems[zips.indexOf(zip)] = true;
        }
        mZipSpinner.setItems(zips, selectedItems, true);
        mZipSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSZips.RSZip>() {
            @Override
            public void onSingleChoiceListener(DialogSpinner<RSZips.RSZip> spinner, RSZips.RSZip selectedItem) {
                // Stores the zip's code, the same key initZip looks up.
                mUserProfileToSave.Zip = selectedItem.Zip;
            }

        });
        mZipSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initZip();
            }
        });
    }

    private void initSex() {
        // The Sex value is used directly as an index into values(). This works because the
        // constants are declared in value order: 0, 1, 2. For example, Sex 2 checks values()[2],
        // FEMALE. The default 0 checks UNKNOW.
        int idx = 0;
        if (mUserProfileToSave.Sex != null) {
            idx = mUserProfileToSave.Sex;
        } else if (RSSession.getCurrentSession().getUserProfile().Sex != null) {
            idx = RSSession.getCurrentSession().getUserProfile().Sex;
        }
        Sex[] sexs = Sex.values();
        boolean[] selectedItems = new boolean[sexs.length];
        selectedItems[idx] = true;
        mSexSpinner.setItems(Arrays.asList(sexs), selectedItems, true);
        mSexSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<Sex>() {
            @Override
            public void onSingleChoiceListener(DialogSpinner<Sex> spinner, Sex selectedItem) {
                // Saves the numeric value, not the ordinal, although the two coincide here.
                mUserProfileToSave.Sex = selectedItem.getValue();
            }

        });
        mSexSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initSex();
            }
        });
    }

    private void initFidelity() {
        // Multi-choice: every stored fidelity ID is mapped to its catalog entry, and that entry's
        // position in the list is flagged.
        List<Integer> fids;
        if (mUserProfileToSave.Fidelities != null) {
            fids = mUserProfileToSave.Fidelities;
        } else {
            fids = RSSession.getCurrentSession().getUserProfile().Fidelities;
        }
        List<RSFidelities.RSFidelity> fidelities = RSController.getInstance().getFidelities();
        boolean[] selectedItems = new boolean[fidelities.size()];
        for (Integer fid : fids) {
            RSFidelities.RSFidelity f = RSController.getInstance().getFidelity(fid);
            selectedItems[fidelities.indexOf(f)] = true;
        }
        mFidelitiesSpinner.setItems(fidelities, selectedItems, true);
        mFidelitiesSpinner.setOnMultiChoiceListener(new DialogSpinner.OnMultiChoiceListener<RSFidelities.RSFidelity>() {
            @Override
            public void onMultiChoiceListener(DialogSpinner<RSFidelities.RSFidelity> spinner, List<RSFidelities.RSFidelity> items) {
                // An empty selection is an empty list, so saving clears the fidelities; null
                // would mean "no change".
                List<Integer> fids = new ArrayList<>(items.size());
                for (RSFidelities.RSFidelity fidelity : items) {
                    fids.add(fidelity.ID);
                }
                mUserProfileToSave.Fidelities = fids;
            }
        });
        mFidelitiesSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initFidelity();
            }
        });
    }

    private void initAnimal() {
        // Same multi-choice pattern as initFidelity, applied to animals.
        List<Integer> anims;
        if (mUserProfileToSave.Animals != null) {
            anims = mUserProfileToSave.Animals;
        } else {
            anims = RSSession.getCurrentSession().getUserProfile().Animals;
        }
        List<RSAnimals.RSAnimal> animals = RSController.getInstance().getAnimals();
        boolean[] selectedItems = new boolean[animals.size()];
        for (Integer aid : anims) {
            RSAnimals.RSAnimal a = RSController.getInstance().getAnimal(aid);
            selectedItems[animals.indexOf(a)] = true;
        }
        mAnimalsSpinner.setItems(animals, selectedItems, true);
        mAnimalsSpinner.setOnMultiChoiceListener(new DialogSpinner.OnMultiChoiceListener<RSAnimals.RSAnimal>() {
            @Override
            public void onMultiChoiceListener(DialogSpinner<RSAnimals.RSAnimal> spinner, List<RSAnimals.RSAnimal> items) {
                // An empty selection is an empty list, as with fidelities.
                List<Integer> aids = new ArrayList<>(items.size());
                for (RSAnimals.RSAnimal animal : items) {
                    aids.add(animal.ID);
                }
                mUserProfileToSave.Animals = aids;
            }

        });
        mAnimalsSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initAnimal();
            }
        });
    }

    private void initJob() {
        // Single choice with -1 as "none", like the province. Choosing a job triggers no further
        // fetch.
        int jobId = -1;
        if (mUserProfileToSave.Job != null) {
            jobId = mUserProfileToSave.Job;
        } else if (RSSession.getCurrentSession().getUserProfile().Job != null) {
            jobId = RSSession.getCurrentSession().getUserProfile().Job;
        }
        List<RSJobs.RSJob> jobs = RSController.getInstance().getJobs();
        boolean[] selectedItems = new boolean[jobs.size()];
        RSJobs.RSJob job = RSController.getInstance().getJob(jobId);
        if (job != null) {
            selectedItems[jobs.indexOf(job)] = true;
        }
        mJobSpinner.setItems(jobs, selectedItems, true);
        mJobSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSJobs.RSJob>() {
            @Override
            public void onSingleChoiceListener(DialogSpinner<RSJobs.RSJob> spinner, RSJobs.RSJob selectedItem) {
                mUserProfileToSave.Job = selectedItem.ID;
            }

        });
        mJobSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initJob();
            }
        });
    }

    private void initChildren() {
        // Same single-choice pattern as initJob.
        int childrenId = -1;
        if (mUserProfileToSave.Children != null) {
            childrenId = mUserProfileToSave.Children;
        } else if (RSSession.getCurrentSession().getUserProfile().Children != null) {
            childrenId = RSSession.getCurrentSession().getUserProfile().Children;
        }
        List<RSChildrens.RSChildren> childrens = RSController.getInstance().getChildrens();
        boolean[] selectedItems = new boolean[childrens.size()];
        RSChildrens.RSChildren children = RSController.getInstance().getChildren(childrenId);
        if (children != null) {
            selectedItems[childrens.indexOf(children)] = true;
        }
        mChildrensSpinner.setItems(childrens, selectedItems, true);
        mChildrensSpinner.setOnSingleChoiceListener(new DialogSpinner.OnSingleChoiceListener<RSChildrens.RSChildren>() {
            @Override
            public void onSingleChoiceListener(DialogSpinner<RSChildrens.RSChildren> spinner, RSChildrens.RSChildren selectedItem) {
                mUserProfileToSave.Children = selectedItem.ID;
            }

        });
        mChildrensSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initChildren();
            }
        });
    }

    private void selectDate() {
        // Starts from today. A parse failure, such as empty text before loading has finished,
        // keeps that default.
        Date dt = new Date();
        try {
            dt = mSDF.parse(mDataEditText.getText().toString());
        } catch (Exception ex) {
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The values are read from the picker view rather than from the callback
                // arguments. Calendar and DatePicker both count months from 0, so the month passes
                // through unchanged.
                int day = view.getDayOfMonth();
                int month = view.getMonth();
                int pickedYear = view.getYear();

                // getInstance gives the current moment, and set changes only the date, so the
                // stored birth date carries the current time of day.
                Calendar calendario = Calendar.getInstance();
                calendario.set(pickedYear, month, day);
                Date birthDate = calendario.getTime();

                String dateToDisplay = mSDF.format(birthDate);
                mDataEditText.setText(dateToDisplay);
                mUserProfileToSave.DateOfBirth = birthDate;
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void takePicture() {
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(getActivity());
        builderDialog.setTitle(null);

        // The choice list depends on the camera. With a camera, positions are 0 gallery, 1 camera
        // and 2 remove; without one, 0 gallery and 1 remove. That is why item 1 without a camera
        // removes the photo.
        boolean hasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        CharSequence[] choices;
        if (hasCamera) {
            choices = new CharSequence[]{"Galleria", "Fotocamera", "Rimuovi la foto"};
        } else {
            choices = new CharSequence[]{"Galleria", "Rimuovi la foto"};
        }
        builderDialog.setItems(choices,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            //Gallery
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Seleziona immagine"), GALLERY_REQUEST_CODE);
                        } else if (item == 1) {
                            if (hasCamera) {
                                //Camera
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The camera app writes into this file in the external cache
                                // directory. Its URI is kept in mOutputFileUri for
                                // onActivityResult.
                                File f = new File(getActivity().getExternalCacheDir(), "tmp_avatar.jpg");
                                mOutputFileUri = Uri.fromFile(f);
                                try {
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            mOutputFileUri);
                                    cameraIntent.putExtra("return-data", true);
                                    startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "Impossibilire usare la fotocamera.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                removePhoto();
                            }

                        } else if (item == 2) {
                            removePhoto();
                        }
                        // Dismisses the dialog after any choice, including when the camera fails
                        // to start.
                        dialog.dismiss();
                    }
                });
        builderDialog.show();
    }

    private void removePhoto() {
        // Restores the default drawable and clears the encoded photo from the pending edits.
        mPhotoImageView.setImageResource(R.drawable.ic_profilo_default);
        mUserProfileToSave.PhotoBinary = null;
    }

    private void setPhotoImage(Bitmap bitmap) {
        // Center-crops to 320×320. OPTIONS_RECYCLE_INPUT recycles the source bitmap, so only the
        // returned thumbnail may be used after this line.
        Bitmap resized = ThumbnailUtils.extractThumbnail(bitmap, 320, 320, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        mPhotoImageView.setImageBitmap(resized);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 80 has no effect on the output.
        resized.compress(Bitmap.CompressFormat.PNG, 80, baos);
        // NO_WRAP yields one Base64 line without newlines. Its bytes are ASCII, so decoding them
        // as UTF-8 gives the same characters.
        byte[] data = Base64.encode(baos.toByteArray(), Base64.NO_WRAP);
        String binary = null;
        try {
            binary = new String(data, "utf-8");
        } catch (UnsupportedEncodingException ex) {
        }
        mUserProfileToSave.PhotoBinary = binary;
    }

    private void saveProfile() {
        // The indicator is hidden by the UserProfileUpdatedEvent handler. DefaultList is set to
        // null on every save before the pending profile is sent.
        showProgressLoading(getString(R.string.loading_message));
        mUserProfileToSave.DefaultList = null;
        RSController.getInstance().updateUserProfile(mUserProfileToSave);
    }

    /**
     * Pairs each stored numeric value with an Italian label, which toString returns.
     */
    private enum Sex {

        UNKNOW(0),
        MALE(1),
        FEMALE(2);

        private int mValue;

        Sex(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            String ret;
            switch (mValue) {

                // The default case shares the branch for 0, so any other value would also read
                // "Non impostato".
                default:
                case 0:
                    ret = "Non impostato";
                    break;
                case 1:
                    ret = "Maschio";
                    break;
                case 2:
                    ret = "Femmina";
                    break;

            }
            return ret;
        }
    }

    @Override
    public String getTitle() {
        return "Profilo";
    }

}
