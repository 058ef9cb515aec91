/*
 * Keeps one app-wide controller that turns UI requests into background jobs and fills in-memory
 * lookup tables from their results. Each request method queues a job on a single JobManager and
 * hands it the controller's private EventBus. The job posts a result event on that bus. The
 * controller's own onEventBackgroundThread handlers then update the session or rebuild a cache,
 * and UI subscribers registered through registerForEvents receive the same event. Store brands are
 * also written to a JSON file in the cache directory and reloaded when the controller is built.
 * Image helpers load pictures with Ion, either into an ImageView or by blocking for a scaled
 * Bitmap, and can crop them to a bordered circle.
 */
package it.jalvono.mainapp.controller;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iquii.android.utils.app.ApplicationUtils;
import com.iquii.android.utils.version.VersionUtils;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.Transform;
import com.koushikdutta.ion.builder.Builders;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

import de.greenrobot.event.EventBus;

import it.jalvono.mainapp.controller.events.CitiesFetchedEvent;
import it.jalvono.mainapp.controller.events.FormatsFetchedEvent;
import it.jalvono.mainapp.controller.events.ListsFetchedEvent;
import it.jalvono.mainapp.controller.events.ProductAddedToListEvent;
import it.jalvono.mainapp.controller.events.ProvinciesFetchedEvent;
import it.jalvono.mainapp.controller.events.RemovedListEvent;
import it.jalvono.mainapp.controller.events.SigninEvent;
import it.jalvono.mainapp.controller.events.SignoutEvent;
import it.jalvono.mainapp.controller.events.StoreBrandsFetchedEvent;
import it.jalvono.mainapp.controller.events.UserLocationUpdatedEvent;
import it.jalvono.mainapp.controller.events.UserProfileFetchedEvent;
import it.jalvono.mainapp.controller.events.UserProfileMetadataFetchedEvent;
import it.jalvono.mainapp.controller.events.UserProfileUpdatedEvent;
import it.jalvono.mainapp.controller.events.ZipsFetchedEvent;
import it.jalvono.mainapp.controller.jobs.CategoriesFetchJob;
import it.jalvono.mainapp.controller.jobs.CitiesFetchJob;
import it.jalvono.mainapp.controller.jobs.CreateNewListJob;
import it.jalvono.mainapp.controller.jobs.CreateProductJob;
import it.jalvono.mainapp.controller.jobs.CreateStoreJob;
import it.jalvono.mainapp.controller.jobs.FormatsFetchJob;
import it.jalvono.mainapp.controller.jobs.GeocodeJob;
import it.jalvono.mainapp.controller.jobs.LeafletsFetchJob;
import it.jalvono.mainapp.controller.jobs.ListFetchJob;
import it.jalvono.mainapp.controller.jobs.ListsFetchJob;
import it.jalvono.mainapp.controller.jobs.ProductAddPriceJob;
import it.jalvono.mainapp.controller.jobs.ProductAddToListJob;
import it.jalvono.mainapp.controller.jobs.ProductEANFetchJob;
import it.jalvono.mainapp.controller.jobs.ProductFetchJob;
import it.jalvono.mainapp.controller.jobs.ProductsFetchJob;
import it.jalvono.mainapp.controller.jobs.ProvincesFetchJob;
import it.jalvono.mainapp.controller.jobs.RecoveryJob;
import it.jalvono.mainapp.controller.jobs.RegisterDeviceTokenJob;
import it.jalvono.mainapp.controller.jobs.RemoveListJob;
import it.jalvono.mainapp.controller.jobs.RemoveOfferFromListJob;
import it.jalvono.mainapp.controller.jobs.SigninJob;
import it.jalvono.mainapp.controller.jobs.SignupJob;
import it.jalvono.mainapp.controller.jobs.SingleLeafletFetchJob;
import it.jalvono.mainapp.controller.jobs.SingleProductFetchJob;
import it.jalvono.mainapp.controller.jobs.SingleStoreFetchJob;
import it.jalvono.mainapp.controller.jobs.StoreBrandsFetchJob;
import it.jalvono.mainapp.controller.jobs.StoresFetchJob;
import it.jalvono.mainapp.controller.jobs.UpdateUserLocationJob;
import it.jalvono.mainapp.controller.jobs.UserProfileFetchJob;
import it.jalvono.mainapp.controller.jobs.UserProfileMetadataFetchJob;
import it.jalvono.mainapp.controller.jobs.UserProfileUpdateJob;
import it.jalvono.mainapp.controller.jobs.ZipsFetchJob;
import it.jalvono.mainapp.model.RSAnimals;
import it.jalvono.mainapp.model.RSAnimals.RSAnimal;
import it.jalvono.mainapp.model.RSChildrens;
import it.jalvono.mainapp.model.RSChildrens.RSChildren;
import it.jalvono.mainapp.model.RSCities;
import it.jalvono.mainapp.model.RSCities.RSCity;
import it.jalvono.mainapp.model.RSFidelities;
import it.jalvono.mainapp.model.RSFidelities.RSFidelity;
import it.jalvono.mainapp.model.RSFormats;
import it.jalvono.mainapp.model.RSFormats.RSFormat;
import it.jalvono.mainapp.model.RSJobs;
import it.jalvono.mainapp.model.RSJobs.RSJob;
import it.jalvono.mainapp.model.RSLists.RSList;
import it.jalvono.mainapp.model.RSProvincies;
import it.jalvono.mainapp.model.RSProvincies.RSProvince;
import it.jalvono.mainapp.model.RSStoreBrands;
import it.jalvono.mainapp.model.RSStoreBrands.RSStoreBrand;
import it.jalvono.mainapp.model.RSUserProfile;
import it.jalvono.mainapp.model.RSZips;
import it.jalvono.mainapp.model.RSZips.RSZip;
import it.jalvono.mainapp.network.RSSession;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Built only through getInstance, and the constructor is package-private, so the job queue, bus
 * and caches exist once per process.
 */
public class RSController {

  private static RSController sInstance;

  /**
   * Synchronized so two threads calling this first at the same moment cannot each build a
   * controller with its own job manager and bus.
   */
  public static synchronized RSController getInstance() {
    if (sInstance == null)
      sInstance = new RSController();
    return sInstance;
  }

  /**
   * Set by configureJobManager, which the constructor calls before anything else, so it exists
   * before any request method can queue a job.
   */
  private JobManager mJobManager;
  /**
   * A private bus rather than the library default. Jobs receive this instance and post on it, so
   * only subscribers added through registerForEvents see their results.
   */
  private EventBus   mEventBus       = new EventBus();

  /**
   * Loads the store brand cache that setStoreBrands writes. Field initializers such as
   * mStoreBrands run before this body even though they are declared lower down, so setStoreBrands
   * has a map to fill. A missing or unreadable file lands in the catch and leaves the table empty
   * until fetchStoreBrands succeeds.
   */
  RSController() {
    this.configureJobManager();
    Reader reader = null;
    try {
      reader = new FileReader(RSController.FILE_STOREBRANDS);
      Gson gson = new Gson();
      List<RSStoreBrand> storeBrands = gson.fromJson(reader, new TypeToken<List<RSStoreBrand>>() {
      }.getType());
      reader.close();
      // sync is false so the list just read is not written back to the same file.
      this.setStoreBrands(storeBrands, false);
    } catch (Exception e) {
      // The reader is closed on the failure path as well, and any error from that close is
      // ignored, including the case where the reader was never opened.
      try { reader.close(); } catch (Exception ignored) {}
    }
    // Registered last, after the cache is loaded. The high priority ranks these handlers ahead of
    // subscribers registered with the default priority for the same event.
    this.mEventBus.register(this, 100000);
  }

  /**
   * Builds the job queue. It keeps at least one consumer thread and runs at most three. A new
   * consumer is added when queued jobs per consumer exceed the load factor of 3, and extra idle
   * consumers are dropped after 120 seconds.
   */
  private void configureJobManager() {
    Configuration configuration = new Configuration.Builder(ApplicationUtils.CURRENT).customLogger(new CustomLogger() {
      private static final String TAG = "JOBS";

      @Override
      public boolean isDebugEnabled() {
        // The queue's debug logging follows VersionUtils.DEBUG.
        return VersionUtils.DEBUG;
      }

      @Override
      public void d(String text, Object... args) {
        // text is a format pattern, filled with args before it is logged under the JOBS tag.
        Log.d(TAG, String.format(text, args));
      }

      @Override
      public void e(Throwable t, String text, Object... args) {
        Log.e(TAG, String.format(text, args), t);
      }

      @Override
      public void e(String text, Object... args) {
        Log.e(TAG, String.format(text, args));
      }
    }).minConsumerCount(1).maxConsumerCount(3).loadFactor(3).consumerKeepAlive(120).build();
    this.mJobManager = new JobManager(ApplicationUtils.CURRENT, configuration);
  }

  /**
   * Reads the session profile, sets its DefaultList and stores it back through setUserProfile.
   * Synchronized so two of these updates cannot interleave their read and write. A value of -1 is
   * used after a list is removed.
   */
  private synchronized void setDefaultList(final int listId) {
    RSUserProfile userProfile = RSSession.getCurrentSession().getUserProfile();
    userProfile.DefaultList = listId;
    RSSession.getCurrentSession().setUserProfile(userProfile);
  }

  // Store brand
  private static final String             FILE_STOREBRANDS = ApplicationUtils.CURRENT.getCacheDir() + "/storeBrands.json";
  
  /**
   * Replaces the whole table with storeBrands keyed by ID, and a duplicate ID keeps the later
   * brand. With sync true the same list is also serialized as JSON to FILE_STOREBRANDS. That path
   * is resolved from the app's cache directory when the class is first loaded, so
   * ApplicationUtils.CURRENT must already be set by then.
   */
  private synchronized void setStoreBrands(List<RSStoreBrand> storeBrands, boolean sync) {
    this.mStoreBrands.clear();
    for (RSStoreBrand storeBrand : storeBrands)
      this.mStoreBrands.put(storeBrand.ID, storeBrand);
    if(sync) {
      Writer writer = null;
      try {
        writer = new FileWriter(RSController.FILE_STOREBRANDS);
        Gson gson = new Gson();
        gson.toJson(storeBrands, writer);
        writer.close();
      } catch (Exception e) {
        // Write failures are swallowed. The in-memory table is already updated, so only the copy
        // read on the next start is lost.
        try { writer.close(); } catch (Exception ignored) {}
      }
    }
  }

  /**
   * Returns a new list on each call, so callers can reorder or change it without touching the
   * cache. Brands are sorted by toString ignoring case, so "beta" and "Alpha" come back as
   * "Alpha", "beta".
   */
  public synchronized List<RSStoreBrand> getStoreBrands() {
    List<RSStoreBrand> storeBrands = new ArrayList<RSStoreBrands.RSStoreBrand>();
    for (int i = 0, nsize = this.mStoreBrands.size(); i < nsize; ++i) {
      storeBrands.add(this.mStoreBrands.valueAt(i));
    }
    Collections.sort(storeBrands, new Comparator<RSStoreBrand>() {
      @Override
      public int compare(RSStoreBrand sb1, RSStoreBrand sb2) {
        return sb1.toString().compareToIgnoreCase(sb2.toString());
      }
    });
    return storeBrands;
  }

  /**
   * Null when the ID is not cached, for example before the first successful fetch or file load.
   */
  public synchronized RSStoreBrand getStoreBrand(int storeBrandId) {
    return this.mStoreBrands.get(storeBrandId);
  }

  /**
   * True once the file load or a fetch has put at least one brand in the table.
   */
  public synchronized boolean hasStoreBrands() {
    return this.mStoreBrands.size() > 0;
  }

  /**
   * Keyed by store brand ID. It is only touched inside synchronized methods, because the fetch
   * handler writes it on a background thread.
   */
  private SparseArray<RSStoreBrand>   mStoreBrands       = new SparseArray<RSStoreBrand>(50);

  /**
   * Each lookup table is paired with a list. The map serves lookups by ID. The list is a snapshot
   * of the map's values in insertion order, which the handlers make sorted order. Both must be
   * rebuilt together. The handlers run on the jobs' threads, so they and the lookups by ID hold the
   * controller's lock.
   */
  @SuppressLint("UseSparseArrays")
  private Map<Integer, RSJob>         mJobs              = new LinkedHashMap<Integer, RSJobs.RSJob>(20);
  private List<RSJob>                 mJobsList          = new ArrayList<RSJob>(20);

  @SuppressLint("UseSparseArrays")
  private Map<Integer, RSChildren>    mChildrens         = new LinkedHashMap<Integer, RSChildrens.RSChildren>(10);
  private List<RSChildren>            mChildrensList     = new ArrayList<RSChildren>(10);

  @SuppressLint("UseSparseArrays")
  private Map<Integer, RSAnimal>      mAnimals           = new LinkedHashMap<Integer, RSAnimals.RSAnimal>(10);
  private List<RSAnimal>              mAnimalsList       = new ArrayList<RSAnimal>(10);

  @SuppressLint("UseSparseArrays")
  private Map<Integer, RSFidelity>    mFidelities        = new LinkedHashMap<Integer, RSFidelities.RSFidelity>(50);
  private List<RSFidelity>            mFidelitiesList    = new ArrayList<RSFidelity>(50);

  @SuppressLint("UseSparseArrays")
  private Map<Integer, RSProvince>    mProvincies        = new LinkedHashMap<Integer, RSProvincies.RSProvince>(50);
  private List<RSProvince>            mProvinciesList    = new ArrayList<RSProvincies.RSProvince>(50);

  @SuppressLint("UseSparseArrays")
  private Map<Integer, RSCity>        mCities            = new LinkedHashMap<Integer, RSCities.RSCity>(50);
  private List<RSCity>                mCitiesList        = new ArrayList<RSCities.RSCity>(50);

  @SuppressLint("UseSparseArrays")
  private Map<String, RSZip>          mZips              = new LinkedHashMap<String, RSZips.RSZip>(50);
  private List<RSZip>                 mZipsList          = new ArrayList<RSZips.RSZip>(50);

  @SuppressLint("UseSparseArrays")
  private Map<Integer, RSFormat>      mFormats           = new LinkedHashMap<Integer, RSFormats.RSFormat>(10);
  private List<RSFormat>              mFormatsList       = new ArrayList<RSFormats.RSFormat>(10);

  /**
   * Not synchronized, because it only reads the field. The handlers assign a freshly built list
   * instead of changing the old one, so a caller keeps a consistent snapshot. The list is empty
   * until fetchUserProfileMetadata has completed once.
   */
  public List<RSJob> getJobs() {
    return this.mJobsList;
  }

  /**
   * Null for an unknown ID or before the metadata has arrived.
   */
  public synchronized RSJob getJob(int id) {
    return this.mJobs.get(id);
  }

  /**
   * Follows the same snapshot rule as getJobs and is filled by the same metadata event.
   */
  public List<RSAnimal> getAnimals() {
    return this.mAnimalsList;
  }

  public synchronized RSAnimal getAnimal(int id) {
    return this.mAnimals.get(id);
  }

  /**
   * Follows the same snapshot rule as getJobs and is filled by the same metadata event.
   */
  public List<RSChildren> getChildrens() {
    return this.mChildrensList;
  }

  public synchronized RSChildren getChildren(int id) {
    return this.mChildrens.get(id);
  }

  /**
   * Follows the same snapshot rule, ordered by Brand rather than Value.
   */
  public List<RSFidelity> getFidelities() {
    return this.mFidelitiesList;
  }

  public synchronized RSFidelity getFidelity(int id) {
    return this.mFidelities.get(id);
  }

  /**
   * Filled by fetchProvincies and ordered by Name ignoring case.
   */
  public List<RSProvince> getProvincies() {
    return this.mProvinciesList;
  }

  public synchronized RSProvince getProvince(int id) {
    return this.mProvincies.get(id);
  }

  /**
   * Holds only the cities of the province last passed to fetchCities, because each result clears
   * the table before refilling it.
   */
  public List<RSCity> getCities() {
    return this.mCitiesList;
  }

  public synchronized RSCity getCity(int id) {
    return this.mCities.get(id);
  }
  
  /**
   * Holds only the zips of the city last passed to fetchZips, ordered by zip string.
   */
  public List<RSZip> getZips() {
    return this.mZipsList;
  }
  
  /**
   * Keyed by the zip string itself rather than a numeric ID.
   */
  public synchronized RSZip getZip(String zip){
    return this.mZips.get(zip);
  }
  
  /**
   * Kept in the order the event delivered, because the formats handler does not sort.
   */
  public List<RSFormat> getFormats() {
    return this.mFormatsList;
  }
  
  public synchronized RSFormat getFormat(int id){
    return this.mFormats.get(id);
  }

  /**
   * Register before queuing a request, or its result event may be posted before the subscriber is
   * listening.
   */
  public void registerForEvents(Object subscriber) {
    this.mEventBus.register(subscriber);
  }

  /**
   * Any Throwable from unregister is swallowed, so callers need not track whether the subscriber
   * was ever registered.
   */
  public void unregisterForEvents(Object subscriber) {
    try {
      this.mEventBus.unregister(subscriber);
    } catch (Throwable t) {}
  }

  /**
   * EventBus runs onEventBackgroundThread methods off the main thread: on a background thread when
   * the event was posted from the main thread, otherwise on the posting thread. A failed sign-in
   * leaves the session untouched.
   */
  public void onEventBackgroundThread(SigninEvent event) {
    if (event.getError() == null)
      RSSession.getCurrentSession().setUser(event.getUser());
  }

  public void onEventBackgroundThread(UserProfileFetchedEvent event) {
    if (event.getError() == null)
      RSSession.getCurrentSession().setUserProfile(event.getUserProfile());
  }

  /**
   * A successful event with no location is also ignored, so the location-gated fetch methods below
   * keep using the previous location.
   */
  public void onEventBackgroundThread(UserLocationUpdatedEvent event) {
    if (event.getError() == null && event.getUserLocation() != null)
      RSSession.getCurrentSession().setUserLocation(event.getUserLocation());
  }

  /**
   * The list that just received a product becomes the default list.
   */
  public void onEventBackgroundThread(ProductAddedToListEvent event) {
    if (event.getError() == null)
      this.setDefaultList(event.getListId());
  }

  /**
   * sync true persists the new brands so the constructor can reload them on the next start.
   */
  public void onEventBackgroundThread(StoreBrandsFetchedEvent event) {
    if (event.getError() == null)
      this.setStoreBrands(event.getStoreBrands(), true);
  }

  /**
   * Picks the first list flagged Default. If none is flagged, the stored default stays as it was.
   */
  public void onEventBackgroundThread(ListsFetchedEvent event) {
    if (event.getError() == null) {
      for (RSList list : event.getLists()) {
        if (list.Default) {
          this.setDefaultList(list.ID);
          break;
        }
      }
    }
  }

  /**
   * Any successful removal resets the default to -1, whether or not the removed list was the
   * default.
   */
  public void onEventBackgroundThread(RemovedListEvent event) {
    if (event.getError() == null) {
      this.setDefaultList(-1);
    }
  }

  /**
   * Sorting before inserting makes the LinkedHashMap's insertion order match the alphabetical
   * order, and the list is then built from its values. For example, ID 2 "Beta" and ID 1 "alpha"
   * give map order 1, 2 and the list alpha, Beta. If two entries share an ID, the later one in
   * sorted order replaces the value but keeps the earlier position.
   */
  public synchronized void onEventBackgroundThread(ProvinciesFetchedEvent event) {
    if (event.getError() == null) {
      // Clearing first drops entries missing from the new result. A failed event skips all of this
      // and keeps the old table.
      this.mProvincies.clear();
      RSProvince[] provincies = event.getProvincies().toArray(new RSProvince[event.getProvincies().size()]);
      Arrays.sort(provincies, new Comparator<RSProvince>() {
        @Override
        public int compare(RSProvince f1, RSProvince f2) {
          return f1.Name.compareToIgnoreCase(f2.Name);
        }
      });
      for (RSProvince province : provincies) {
        this.mProvincies.put(province.ID, province);
      }
      // A new list object is assigned instead of mutating the old one, which is what lets
      // getProvincies run unsynchronized.
      this.mProvinciesList = new ArrayList<RSProvincies.RSProvince>(this.mProvincies.values());
    }
  }

  /**
   * Uses the same rebuild as provinces, keyed by ID and ordered by Name.
   */
  public synchronized void onEventBackgroundThread(CitiesFetchedEvent event) {
    if (event.getError() == null) {
      this.mCities.clear();
      RSCity[] cities = event.getCities().toArray(new RSCity[event.getCities().size()]);
      Arrays.sort(cities, new Comparator<RSCity>() {
        @Override
        public int compare(RSCity f1, RSCity f2) {
          return f1.Name.compareToIgnoreCase(f2.Name);
        }
      });
      for (RSCity city : cities) {
        this.mCities.put(city.ID, city);
      }
      this.mCitiesList = new ArrayList<RSCities.RSCity>(this.mCities.values());
    }
  }
  
  /**
   * Sorted and keyed by the Zip string, so a repeated zip code leaves a single entry.
   */
  public synchronized void onEventBackgroundThread(ZipsFetchedEvent event){
    if (event.getError() == null) {
      this.mZips.clear();
      RSZip[] zips = event.getZips().toArray(new RSZip[event.getZips().size()]);
      Arrays.sort(zips, new Comparator<RSZip>() {
        @Override
        public int compare(RSZip f1, RSZip f2) {
          return f1.Zip.compareToIgnoreCase(f2.Zip);
        }
      });
      for (RSZip zip : zips) {
        this.mZips.put(zip.Zip, zip);
      }
      this.mZipsList = new ArrayList<RSZips.RSZip>(this.mZips.values());
    }
  }
  
  
  /**
   * Unlike the other tables, formats keep the event's order. A duplicate ID keeps its first
   * position and takes the last value.
   */
  public synchronized void onEventBackgroundThread(FormatsFetchedEvent event){
    if (event.getError() == null) {
      this.mFormats.clear();
      for (RSFormat format : event.getFormats()) {
        this.mFormats.put(format.ID, format);
      }
      this.mFormatsList = new ArrayList<RSFormats.RSFormat>(this.mFormats.values());
    }
  }

  /**
   * Rebuilds four tables from one event, each with the sort-then-insert steps used for provinces:
   * jobs, animals and children by Value, fidelities by Brand. The lock is held across all four, so
   * the synchronized lookups such as getJob and getAnimal see either all old or all new tables.
   */
  public synchronized void onEventBackgroundThread(UserProfileMetadataFetchedEvent event) {
    if (event.getError() == null) {
      this.mJobs.clear();
      RSJob[] jobs = event.getJobs().toArray(new RSJob[event.getJobs().size()]);
      Arrays.sort(jobs, new Comparator<RSJob>() {
        @Override
        public int compare(RSJob f1, RSJob f2) {
          return f1.Value.compareToIgnoreCase(f2.Value);
        }
      });
      for (RSJob job : jobs) {
        this.mJobs.put(job.ID, job);
      }
      this.mJobsList = new ArrayList<RSJobs.RSJob>(this.mJobs.values());

      this.mAnimals.clear();
      RSAnimal[] animals = event.getAnimals().toArray(new RSAnimal[event.getAnimals().size()]);
      Arrays.sort(animals, new Comparator<RSAnimal>() {
        @Override
        public int compare(RSAnimal f1, RSAnimal f2) {
          return f1.Value.compareToIgnoreCase(f2.Value);
        }
      });
      for (RSAnimal animal : animals) {
        this.mAnimals.put(animal.ID, animal);
      }
      this.mAnimalsList = new ArrayList<RSAnimals.RSAnimal>(this.mAnimals.values());

      this.mChildrens.clear();
      RSChildren[] childrens = event.getChildrens().toArray(new RSChildren[event.getChildrens().size()]);
      Arrays.sort(childrens, new Comparator<RSChildren>() {
        @Override
        public int compare(RSChildren f1, RSChildren f2) {
          return f1.Value.compareToIgnoreCase(f2.Value);
        }
      });
      for (RSChildren children : childrens) {
        this.mChildrens.put(children.ID, children);
      }
      this.mChildrensList = new ArrayList<RSChildrens.RSChildren>(this.mChildrens.values());

      this.mFidelities.clear();
      RSFidelity[] fidelities = event.getFidelities().toArray(new RSFidelity[event.getFidelities().size()]);
      Arrays.sort(fidelities, new Comparator<RSFidelity>() {
        @Override
        public int compare(RSFidelity f1, RSFidelity f2) {
          return f1.Brand.compareToIgnoreCase(f2.Brand);
        }
      });
      for (RSFidelity fidelity : fidelities) {
        this.mFidelities.put(fidelity.ID, fidelity);
      }
      this.mFidelitiesList = new ArrayList<RSFidelities.RSFidelity>(this.mFidelities.values());

      // Asks the VM for a garbage collection once the old tables are unreachable. The VM may
      // ignore the request.
      System.gc();
    }
  }
  
  /**
   * Replaces the session profile with the one the update job reports.
   */
  public void onEventBackgroundThread(UserProfileUpdatedEvent event) {
    if (event.getError() == null) {
      RSSession.getCurrentSession().setUserProfile(event.getUserProfile());
    }
  }

  /**
   * Blocks the calling thread until Ion delivers the bitmap, then scales it by the system display
   * density and rounds to nearest with +0.5. For example, a 75×40 image at density 1.5 becomes
   * 113×60. Throws if the wait is interrupted or the load fails.
   */
  public Bitmap downloadBitmapSync(String url) throws InterruptedException, ExecutionException {
    float density = Resources.getSystem().getDisplayMetrics().density;
    Bitmap bmp = Ion.with(ApplicationUtils.CURRENT).load(url).asBitmap().get();
    return Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * density + 0.5), (int) (bmp.getHeight() * density + 0.5), true);
  }

  /**
   * Returns at once while Ion loads in the background. With ignoreCache set, the request skips
   * Ion's cache.
   */
  public void downloadImage(ImageView imageView, String url, boolean ignoreCache) {
    Builders.Any.B builder = Ion.with(imageView.getContext()).load(url);
    if (ignoreCache)
      builder.noCache();
    builder.intoImageView(imageView);
  }

  /**
   * Loads like downloadImage, but crops the bitmap to a circle and draws a ring around it,
   * borderWidth pixels wide, in borderColor.
   */
  public void downloadCircleImage(ImageView imageView, String url, final int borderWidth, final int borderColor, boolean ignoreCache) {
    Builders.Any.B builder = Ion.with(imageView.getContext()).load(url);
    if (ignoreCache)
      builder.noCache();
    builder.withBitmap().transform(new Transform() {
      @Override
      public Bitmap transform(Bitmap bitmap) {
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        BitmapShader bmpShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint bmpPaint = new Paint();
        bmpPaint.setAntiAlias(true);
        bmpPaint.setShader(bmpShader);
        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        RectF borderRect = new RectF();
        borderRect.set(0, 0, bmpWidth, bmpHeight);
        // A stroke is centered on its path, so a radius of half the size minus half the width puts
        // the ring's outer edge on the bitmap edge. For 100×100 with width 4 the radius is 48, and
        // the ring spans 46 to 50.
        float borderRadius = Math.min((borderRect.height() - borderWidth) / 2.0F, (borderRect.width() - borderWidth) / 2.0F);
        RectF bmpRect = new RectF();
        bmpRect.set(borderWidth, borderWidth, borderRect.width() - borderWidth, borderRect.height() - borderWidth);
        // bmpRect is inset by borderWidth on each side, so for 100×100 and width 4 it is 92 wide
        // and bmpRadius is 46, which meets the ring's inner edge. On a 100×60 bitmap both radii
        // follow the shorter side, giving 28 and 26.
        float bmpRadius = Math.min(bmpRect.height() / 2.0F, bmpRect.width() / 2.0F);
        // A new ARGB_8888 bitmap starts fully transparent, so pixels outside the circle stay
        // clear. The shader paints the source at its own coordinates and size, so the image lines
        // up under the circle without scaling.
        Bitmap outputBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        // The image is drawn first and the ring over it. The centers use integer division, so an
        // odd size puts the center half a pixel toward the top-left.
        canvas.drawCircle(bmpWidth / 2, bmpHeight / 2, bmpRadius, bmpPaint);
        canvas.drawCircle(bmpWidth / 2, bmpHeight / 2, borderRadius, borderPaint);
        return outputBitmap;
      }

      @Override
      public String key() {
        // Ion tells cached transformed results apart by this key. It includes both parameters that
        // change the output, so two styles of the same URL are cached separately.
        return "circle_transform_" + borderWidth + "_" + borderColor;
      }
    }).intoImageView(imageView);

  }

  /**
   * Request methods only queue a job and return. The result arrives later as an event on the bus.
   */
  public void updateUserLocation(Location location) {
    this.mJobManager.addJob(new UpdateUserLocationJob(this.mEventBus, location));
  }
  
  /**
   * Queues the same job type, built from an address string instead of a Location.
   */
  public void updateUserLocation(String address) {
    this.mJobManager.addJob(new UpdateUserLocationJob(this.mEventBus, address));
  }
  
  public void geocode(String address){
    this.mJobManager.addJob(new GeocodeJob(this.mEventBus, address));
  }
  
  public void registerTokenDevice(String deviceId) {
    this.mJobManager.addJob(new RegisterDeviceTokenJob(this.mEventBus, deviceId));
  }

  /**
   * Runs synchronously. The session is cleared before SignoutEvent is posted, so subscribers
   * already see the signed-out session when they receive it.
   */
  public void signout() {
    RSSession.getCurrentSession().signout();
    this.mEventBus.post(new SignoutEvent());
  }

  /**
   * The SigninEvent handler above stores the signed-in user in the session.
   */
  public void signin(String username, String password, String provider) {
    this.mJobManager.addJob(new SigninJob(this.mEventBus, username, password, provider));
  }
  
  public void fetchUserProfile() {
    this.mJobManager.addJob(new UserProfileFetchJob(this.mEventBus));
  }
  
  public void updateUserProfile(RSUserProfile userProfile){
    this.mJobManager.addJob(new UserProfileUpdateJob(this.mEventBus, userProfile));
  }
  

  public void signup(String username, String password, String firstname, String lastname) {
    this.mJobManager.addJob(new SignupJob(this.mEventBus, username, password, firstname, lastname));
  }

  public void recoveryPassword(String email) {
    this.mJobManager.addJob(new RecoveryJob(this.mEventBus, email));
  }

  /**
   * The StoreBrandsFetchedEvent handler caches and persists the result.
   */
  public void fetchStoreBrands() {
    this.mJobManager.addJob(new StoreBrandsFetchJob(this.mEventBus));
  }

  public void fetchFormats() {
    this.mJobManager.addJob(new FormatsFetchJob(this.mEventBus));
  }

  /**
   * One event fills the job, animal, children and fidelity tables together.
   */
  public void fetchUserProfileMetadata() {
    this.mJobManager.addJob(new UserProfileMetadataFetchJob(this.mEventBus));
  }

  public void fetchProvincies() {
    this.mJobManager.addJob(new ProvincesFetchJob(this.mEventBus));
  }

  public void fetchCities(int provinceId) {
    this.mJobManager.addJob(new CitiesFetchJob(this.mEventBus, provinceId));
  }

  public void fetchZips(int cityId){
    this.mJobManager.addJob(new ZipsFetchJob(this.mEventBus, cityId));
  }
  
  // PRODUCTS
  
  public boolean fetchProducts(int market, int category, int start, int limit, String filter) {
    // Product, category, leaflet and list fetches read the area ID from the session's user
    // location. Without a location nothing is queued and the method returns false. A location is
    // stored when an updateUserLocation job reports one successfully.
    if (RSSession.getCurrentSession().getUserLocation() != null) {
      int areaId = RSSession.getCurrentSession().getUserLocation().areaId;
      // The trailing leaflet and store arguments are 0 here. The two variants below pass 0 for
      // market and category and null for the filter, and set only one of leaflet or store.
      this.mJobManager.addJob(new ProductsFetchJob(this.mEventBus, market, category, start, limit, areaId, filter, 0, 0));
      return true;
    }
    return false;
  }
  
  public boolean fetchProductsInLeaflet(int leaflet, int start, int limit) {
    if (RSSession.getCurrentSession().getUserLocation() != null) {
      int areaId = RSSession.getCurrentSession().getUserLocation().areaId;
      this.mJobManager.addJob(new ProductsFetchJob(this.mEventBus, 0, 0, start, limit, areaId, null, leaflet, 0));
      return true;
    }
    return false;
  }
  
  public boolean fetchProductsInStore(int store, int start, int limit) {
    if (RSSession.getCurrentSession().getUserLocation() != null) {
      int areaId = RSSession.getCurrentSession().getUserLocation().areaId;
      this.mJobManager.addJob(new ProductsFetchJob(this.mEventBus, 0, 0, start, limit, areaId, null, 0, store));
      return true;
    }
    return false;
  }
  
  public void addProductToList(int productId, int listaId) {
    this.mJobManager.addJob(new ProductAddToListJob(this.mEventBus, productId, listaId));
  }
  
  public boolean fetchProduct(int productId) {
    if (RSSession.getCurrentSession().getUserLocation() != null) {
      int areaId = RSSession.getCurrentSession().getUserLocation().areaId;
      this.mJobManager.addJob(new ProductFetchJob(this.mEventBus, productId, areaId));
      return true;
    }
    return false;
  }
  
  public boolean fetchSingleProduct(int productId) {
    if (RSSession.getCurrentSession().getUserLocation() != null) {
      int areaId = RSSession.getCurrentSession().getUserLocation().areaId;
      this.mJobManager.addJob(new SingleProductFetchJob(this.mEventBus, productId, areaId));
      return true;
    }
    return false;
  }
  
  public void fetchProductEAN(String code){
    this.mJobManager.addJob(new ProductEANFetchJob(this.mEventBus, code));
  }
  
  //CATEGORIES
  public boolean fetchCategories(int market) {
    if (RSSession.getCurrentSession().getUserLocation() != null) {
      int areaId = RSSession.getCurrentSession().getUserLocation().areaId;
      this.mJobManager.addJob(new CategoriesFetchJob(this.mEventBus, market, areaId));
      return true;
    }
    return false;
  }
  
  //LEAFLET
  public boolean fetchSingleLeaflet(int leafletId){
    // Requires a location like the others, but does not pass the area ID to the job.
    if (RSSession.getCurrentSession().getUserLocation() != null) {
      this.mJobManager.addJob(new SingleLeafletFetchJob(this.mEventBus, leafletId));
      return true;
    }
    return false;
  }
  
  
  public boolean fetchLeaflets(int market) {
    if (RSSession.getCurrentSession().getUserLocation() != null) {
      int areaId = RSSession.getCurrentSession().getUserLocation().areaId;
      this.mJobManager.addJob(new LeafletsFetchJob(this.mEventBus, market, areaId));
      return true;
    }
    return false;
  }
  
  //STORES
  
  public boolean fetchSingleStore(int storeId) {
    // Queued with no location check, so it always returns true.
    this.mJobManager.addJob(new SingleStoreFetchJob(this.mEventBus, storeId));
    return true;
  }
  
  /**
   * Passes 0 for the store argument that the overload below takes explicitly.
   */
  public void fetchStores(int market, double latitude, double longitude) {
    this.mJobManager.addJob(new StoresFetchJob(this.mEventBus, market, 0, latitude, longitude));
  }
  
  public void fetchStores(int market, int store, double latitude, double longitude) {
    this.mJobManager.addJob(new StoresFetchJob(this.mEventBus, market, store, latitude, longitude));
  }
  
  
  /**
   * The ListsFetchedEvent handler takes the default list from this result.
   */
  public void fetchLists() {
    this.mJobManager.addJob(new ListsFetchJob(this.mEventBus));
  }

  public boolean fetchList(int listId) {
    if (RSSession.getCurrentSession().getUserLocation() != null) {
      int areaId = RSSession.getCurrentSession().getUserLocation().areaId;
      this.mJobManager.addJob(new ListFetchJob(this.mEventBus, listId, areaId));
      return true;
    }
    return false;
  }

  public void createNewList(String listName) {
    this.mJobManager.addJob(new CreateNewListJob(this.mEventBus, listName));
  }

  public void removeOfferFromList(int offerOriginal, int listId) {
    this.mJobManager.addJob(new RemoveOfferFromListJob(this.mEventBus, offerOriginal, listId));
  }

  /**
   * On success the RemovedListEvent handler resets the default list to -1.
   */
  public void removeList(int listId) {
    this.mJobManager.addJob(new RemoveListJob(this.mEventBus, listId));
  }
  
  public void addProductPrice(int product, double price, int store){
    this.mJobManager.addJob(new ProductAddPriceJob(this.mEventBus, product, price, store));
  }
  
  public void createStore(int storeBrand, double latitude, double longitude, int city, String zip, String address) {
    this.mJobManager.addJob(new CreateStoreJob(this.mEventBus, storeBrand, latitude, longitude, city, zip, address));
  }
  
  public void addProduct(String ean, String name, double price, int quantity, int format, String imageUrl, int store) {
    this.mJobManager.addJob(new CreateProductJob(this.mEventBus, ean, name, price, quantity, format, imageUrl, store));
  }

}
