/*
 * Blocking client for the app's REST backend, plus address and coordinate lookups through the
 * geocoder library. One named Ion instance is set up once in the constructor (user agent, Gson
 * date format, strict hostname checks, OAuthMiddleware), and every server call goes through it
 * using one of two base URLs. Each server method builds a request, blocks on get() until the reply
 * arrives, and then handles the outcome the same way. A failure whose cause is an IOException
 * becomes a network error, HTTP 401 becomes a session error, any other exception becomes an
 * unexpected error, and otherwise the method returns the deserialized body or its Items or Item
 * field. The two updateUserLocation overloads combine geocoding with the server's user/localize
 * call to fill an RSUserLocation.
 */
package it.jalvono.mainapp.network;

import android.location.Location;
import android.os.Build;

import com.google.code.geocoder.Geocoder;
import com.google.code.geocoder.GeocoderRequestBuilder;
import com.google.code.geocoder.model.GeocodeResponse;
import com.google.code.geocoder.model.GeocoderAddressComponent;
import com.google.code.geocoder.model.GeocoderRequest;
import com.google.code.geocoder.model.GeocoderResult;
import com.google.code.geocoder.model.GeocoderResultType;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iquii.android.utils.app.ApplicationUtils;
import com.iquii.android.utils.version.VersionUtils;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.jalvono.mainapp.exceptions.InvalidSessionException;
import it.jalvono.mainapp.model.RSAnimals;
import it.jalvono.mainapp.model.RSCategories;
import it.jalvono.mainapp.model.RSChildrens;
import it.jalvono.mainapp.model.RSCities;
import it.jalvono.mainapp.model.RSFidelities;
import it.jalvono.mainapp.model.RSFormats;
import it.jalvono.mainapp.model.RSJobs;
import it.jalvono.mainapp.model.RSLeaflets;
import it.jalvono.mainapp.model.RSListDetail;
import it.jalvono.mainapp.model.RSLists;
import it.jalvono.mainapp.model.RSProductDetails;
import it.jalvono.mainapp.model.RSProductUserPrices;
import it.jalvono.mainapp.model.RSProducts;
import it.jalvono.mainapp.model.RSProvincies;
import it.jalvono.mainapp.model.RSStoreBrands;
import it.jalvono.mainapp.model.RSStores;
import it.jalvono.mainapp.model.RSUser;
import it.jalvono.mainapp.model.RSUserLocation;
import it.jalvono.mainapp.model.RSUserProfile;
import it.jalvono.mainapp.model.RSZips;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class RSClient {
    /**
     * Holds the simple class name, "RSClient".
     */
    private static final String TAG = RSClient.class.getSimpleName();
    /**
     * Both base URLs end with a slash, so endpoint paths such as "offers" or "user/profile" are
     * appended to them directly with no leading slash; getBaseUrl chooses between them.
     */
    private final static String BASE_URL_TEST = "https://api-sandbox.cartsaver.example/api/";
    private final static String BASE_URL_PROD = "https://api.cartsaver.example/api/";

    /**
     * Created lazily by getInstance, which is synchronized, so concurrent first calls share one
     * instance.
     */
    private static RSClient sInstance;
    /**
     * The single Ion instance every request in this class is built from, so the configuration
     * applied in the constructor covers all of them.
     */
    private Ion mIonClient;

    /**
     * Package.toString() prefixes "package ", so this value is "package
     * it.jalvono.mainapp.network.RS_USER_PICTURE_UPDATED". Senders and receivers must both
     * use this constant rather than retyping the string.
     */
    public final static String RS_USER_PICTURE_UPDATED = RSClient.class.getPackage() + ".RS_USER_PICTURE_UPDATED";

    /**
     * Returns the process-wide client, constructing it on the first call. The method is
     * synchronized, so two threads racing on that first call cannot each build a client and
     * configure the Ion instance twice.
     */
    public static synchronized RSClient getInstance() {
        if(sInstance == null) {
            sInstance = new RSClient();
        }

        return sInstance;
    }

    /**
     * Gets the Ion instance named "ion-rs" for the application context and configures it. The user
     * agent is a fixed prefix, then the app version name, then " - android". The Gson date pattern
     * has no time zone and no fractional seconds. It applies both when parsing response models and
     * when serializing pojo bodies such as the profile in updateUserProfile.
     */
    RSClient() {
        mIonClient = Ion.getInstance(ApplicationUtils.CURRENT, "ion-rs");

        Ion.Config config = mIonClient.configure();
        config.userAgent("CartSaver " + VersionUtils.name() + " - android");
        config.setGson(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create());

        AsyncHttpClient client = mIonClient.getHttpClient();
        // The strict verifier requires the certificate name to match the requested host, and a
        // wildcard in the certificate matches only a single DNS label.
        client.getSSLSocketMiddleware().setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

        // Adds OAuthMiddleware to the HTTP client's middleware chain, so it sees every request
        // built from mIonClient, including the localize calls made during location updates.
        client.insertMiddleware(new OAuthMiddleware());
    }

    /**
     * Checked on every call, not cached: DEBUG builds talk to the test base URL and all other
     * builds use the production one.
     */
    private String getBaseUrl() {
        return VersionUtils.DEBUG ? BASE_URL_TEST : BASE_URL_PROD;
    }

    /**
     * Forward-geocodes free text and then asks the server which area the coordinates fall in. It
     * returns null when the geocoder finds nothing or when the first result has no country, city
     * or postal-code component; in both cases the server is never called. Otherwise the result
     * holds a display address, a Location built from the geocoded point, and the area id from
     * user/localize.
     */
    public RSUserLocation updateUserLocation(String query) {
        RSUserLocation result = null;
        Response<JsonObject> res = null;
        try {
            result = new RSUserLocation();

            Geocoder geocoder = new Geocoder();
            GeocoderRequest geocoderRequest = new GeocoderRequestBuilder().
                    setAddress(query).
                    setLanguage("it").
                    setRegion("it").
                    getGeocoderRequest();
            GeocodeResponse geocoderResponse = geocoder.geocode(geocoderRequest);

            // Only the first geocoder result is used; any others are ignored.
            if(geocoderResponse.getResults().size() > 0) {
                GeocoderResult firstResult = geocoderResponse.getResults().get(0);

                String country = null;
                String city = null;
                String zip = null;
                // Scans every component of the first result. A later matching component overwrites
                // an earlier one, so if both a locality and a second-level administrative area are
                // present, the one listed last becomes the city. Components with a null or empty
                // type list are skipped.
                for(GeocoderAddressComponent c: firstResult.getAddressComponents()) {
                    List<String> types = c.getTypes();
                    if(types != null && types.size() != 0) {
                        if(types.contains(GeocoderResultType.COUNTRY.value())) {
                            country = c.getLongName();
                        }

                        if(types.contains(GeocoderResultType.LOCALITY.value()) ||
                                types.contains(GeocoderResultType.ADMINISTRATIVE_AREA_LEVEL_2.value())) {
                            city = c.getLongName();
                        }

                        if(types.contains(GeocoderResultType.POSTAL_CODE.value())) {
                            zip = c.getLongName();
                        }
                    }
                }

                // The address is chosen by priority: city with zip, else city with country, else
                // country with zip, else country alone. Example: city "Torino" and country
                // "Italia" with no zip gives "Torino Italia"; zip "10121" with no city gives
                // "Italia 10121".
                if(country == null && city == null && zip == null) {
                    result = null;
                } else {
                    // When a city is found but neither a zip nor a country, locationAddress is
                    // never assigned and keeps whatever default RSUserLocation gives it.
                    if(city != null) {
                        if(zip != null) {
                            result.locationAddress = String.format("%s %s", city, zip);
                        } else if(country != null) {
                            result.locationAddress = String.format("%s %s", city, country);
                        }
                    } else if(country != null) {
                        if (zip != null) {
                            result.locationAddress = String.format("%s %s", country, zip);
                        } else {
                            result.locationAddress = String.format("%s", country);
                        }
                    }

                    // The coordinates always come from the first result's geometry, whichever
                    // address components were found.
                    com.google.code.geocoder.model.LatLng coords = firstResult.getGeometry().getLocation();
                    // "CUSTOM" is only the provider label on the Location; the point does not come
                    // from a device location provider.
                    result.location = new Location("CUSTOM");
                    result.location.setLatitude(coords.getLat().doubleValue());
                    result.location.setLongitude(coords.getLng().doubleValue());

                    // String.valueOf on a double always uses a dot as decimal separator, whatever
                    // the device locale, so 45.07 is sent as "45.07".
                    res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "user/localize")
                            .addQuery("latitude", String.valueOf(result.location.getLatitude()))
                            .addQuery("longitude", String.valueOf(result.location.getLongitude()))
                            .asJsonObject().withResponse().get();

                    // "Value" carries the area id returned by user/localize. A 401 has no body and
                    // reaches the sessionError check below.
                    if (res.getHeaders().code() != 401)
                        result.areaId = res.getResult().get("Value").getAsInt();
                }
            } else {
                result = null;
            }
        } catch (Exception e) {
            // Ion's get() wraps a failure in an outer exception, so the cause is inspected. An
            // IOException cause is reported as a network error, and anything else, including
            // geocoder or JSON errors, as an unexpected error.
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        // This check runs after the try block, so the session error it throws is not caught by the
        // catch-all above and turned into an unexpected error. The 401 test comes before
        // getException, so a 401 whose body could not be parsed is still reported as a session
        // error.
        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }
        }

        return result;
    }

    /**
     * Works in the opposite order to the String overload: it calls user/localize with the given
     * coordinates first, then reverse-geocodes the same point to build the display address. On a
     * 401, geocoding is skipped, result stays null, and the check below throws a session error.
     */
    public RSUserLocation updateUserLocation(Location location) {
        RSUserLocation result = null;
        Response<JsonObject> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "user/localize")
                    .addQuery("latitude", String.valueOf(location.getLatitude()))
                    .addQuery("longitude", String.valueOf(location.getLongitude()))
                    .asJsonObject().withResponse().get();

            // The area id and the caller's Location are stored before geocoding, so they are
            // already set when the address lookup runs.
            if (res.getHeaders().code() != 401) {
                result = new RSUserLocation();
                result.areaId = res.getResult().get("Value").getAsInt();
                result.location = location;

                // new BigDecimal(double) keeps the exact binary value of each coordinate rather
                // than its shortest decimal form.
                com.google.code.geocoder.model.LatLng loc = new com.google.code.geocoder.model.LatLng(new BigDecimal(location.getLatitude()), new BigDecimal(location.getLongitude()));
                Geocoder geocoder = new Geocoder();
                GeocoderRequest geocoderRequest = new GeocoderRequestBuilder().
                        setLocation(loc).
                        setLanguage("it").
                        setRegion("it").
                        getGeocoderRequest();
                GeocodeResponse geocoderResponse = geocoder.geocode(geocoderRequest);

                // If reverse geocoding returns no results, the whole result is dropped and null is
                // returned, even though an area id was already received.
                if(geocoderResponse.getResults().size() > 0) {
                    GeocoderResult firstResult = geocoderResponse.getResults().get(0);

                    String country = null;
                    String city = null;
                    String zip = null;
                    for(GeocoderAddressComponent c: firstResult.getAddressComponents()) {
                        List<String> types = c.getTypes();
                        if(types != null && types.size() != 0) {
                            if(types.contains(GeocoderResultType.COUNTRY.value())) {
                                country = c.getLongName();
                            }

                            if(types.contains(GeocoderResultType.LOCALITY.value()) ||
                                    types.contains(GeocoderResultType.ADMINISTRATIVE_AREA_LEVEL_2.value())) {
                                city = c.getLongName();
                            }

                            if(types.contains(GeocoderResultType.POSTAL_CODE.value())) {
                                zip = c.getLongName();
                            }
                        }
                    }

                    // Uses the same component rules and address priority as the String overload.
                    // If no country, city or zip is found, null is returned in place of the partly
                    // filled result.
                    if(country == null && city == null && zip == null) {
                        result = null;
                    } else if(city != null) {
                        if(zip != null) {
                            result.locationAddress = String.format("%s %s", city, zip);
                        } else if(country != null) {
                            result.locationAddress = String.format("%s %s", city, country);
                        }
                    } else if(country != null) {
                        if (zip != null) {
                            result.locationAddress = String.format("%s %s", country, zip);
                        } else {
                            result.locationAddress = String.format("%s", country);
                        }
                    }
                } else {
                    result = null;
                }
            }
        } catch (Exception e) {
            // Same error mapping as the other overload. A geocoder failure here happens after the
            // localize call has already succeeded.
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        // Runs outside the try so that the session error is not rewrapped. A 401 leaves result
        // null and never reaches the return.
        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }
        }

        return result;
    }

    /**
     * Registers a push token with the server and returns the raw response body as a string.
     */
    public String registerTokenDevice(String token) throws RSClientError {
        String result = null;
        Response<String> res = null;
        JsonObject json = new JsonObject();
        // The token goes into the body twice, under "deviceid" and under "keyortokenoruri". "os"
        // joins the device model and the OS release with a slash, for example a release of "13"
        // gives "<model>/13".
        json.addProperty("platform", "1");
        json.addProperty("deviceid", token);
        json.addProperty("keyortokenoruri", token);
        json.addProperty("os", String.format("%s/%s", Build.MODEL, Build.VERSION.RELEASE));

        try {
            // noCache keeps Ion from answering this PUT from its response cache.
            res = mIonClient.build(ApplicationUtils.CURRENT).load("PUT", getBaseUrl() + "user/push")
                    .noCache()
                    .setJsonObjectBody(json)
                    .asString().withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        // Checks 401 first, then any Ion exception; only after both pass is the body returned.
        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult();
        }

        return result;
    }

    /**
     * Creates an account by posting credentials and names to authenticate, and returns the user
     * the server sends back.
     */
    public RSUser signup(String username, String password, String firstName, String lastName) {
        RSUser result = null;
        Response<RSUser> res = null;
        JsonObject json = new JsonObject();
        json.addProperty("username", username);
        json.addProperty("password", password);
        json.addProperty("firstname", firstName);
        json.addProperty("lastname", lastName);
        // Latitude, longitude and distance are always sent as the string "0"; the caller cannot
        // set them.
        json.addProperty("latitude", "0");
        json.addProperty("longitude", "0");
        json.addProperty("distance", "0");

        try {
            // Uses the same POST authenticate path as signin; only the body fields differ (names
            // here, "provider" there).
            res = mIonClient.build(ApplicationUtils.CURRENT).load("POST", getBaseUrl() + "authenticate")
                    .setJsonObjectBody(json)
                    .as(RSUser.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        // A 401 is reported as a session error here too, as in every other method.
        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult();
        }

        return result;
    }

    /**
     * Asks the server to start a password reset for the given username.
     */
    public boolean recovery(String email) {
        boolean result = false;
        Response<String> res = null;
        JsonObject json = new JsonObject();
        json.addProperty("username", email);

        try {
            // The address travels under the "username" key, the same key signin and signup use.
            res = mIonClient.build(ApplicationUtils.CURRENT).load("PUT", getBaseUrl() + "authenticate/reset")
                    .setJsonObjectBody(json)
                    .asString().withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            // The body is never read: success means only that the reply carried no 401 and no Ion
            // exception.
            result = true;
        }

        return result;
    }

    /**
     * Signs in with a username, password and provider name and returns the deserialized user.
     */
    public RSUser signin(String username, String password, String provider) {
        RSUser result = null;
        Response<RSUser> res = null;
        JsonObject json = new JsonObject();
        json.addProperty("username", username);
        json.addProperty("password", password);
        json.addProperty("provider", provider);

        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("POST", getBaseUrl() + "authenticate")
                    .addHeader("Cache-Control", "no-cache")
                    .setJsonObjectBody(json)
                    .as(RSUser.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        // The user object is parsed with the Gson set in the constructor, so its dates must follow
        // that pattern.
        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult();
        }

        return result;
    }

    /**
     * Reads the current user's profile; updateUserProfile writes the same path with POST.
     */
    public RSUserProfile fetchUserProfile() {
        RSUserProfile result = null;
        Response<RSUserProfile> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "user/profile")
                    .as(RSUserProfile.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult();
        }

        return result;
    }

    /**
     * Fetches one page of offers for an area. A zero market, category, leaflet or store, or a null
     * filter, is sent as an empty parameter. Offset, limit and area are always sent as numbers.
     * Example: market 0, category 5, start 40, limit 20 sends market empty, category=5, offset=40,
     * limit=20.
     */
    public List<RSProducts.RSProduct> fetchProducts(int market, int category, int start, int limit, int area, String filter, int leaflet, int store) {
        List<RSProducts.RSProduct> result = null;
        Response<RSProducts> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "offers")
                    .addQuery("market", market == 0 ? "" : String.valueOf(market))
                    .addQuery("category", category == 0 ? "" : String.valueOf(category))
                    .addQuery("offset", String.valueOf(start))
                    .addQuery("limit", String.valueOf(limit))
                    .addQuery("area", String.valueOf(area))
                    .addQuery("filter", filter == null ? "" : filter)
                    .addQuery("leaflet", leaflet == 0 ? "" : String.valueOf(leaflet))
                    .addQuery("store", store == 0 ? "" : String.valueOf(store))
                    .as(RSProducts.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            // Only the Items list of the wrapper is returned; any other wrapper fields are
            // discarded.
            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Adds a product to a shopping list and returns the integer the server puts under "Value".
     */
    public int addProductToList(int product, int list) {
        int result = -1;
        Response<JsonObject> res = null;

        JsonObject json = new JsonObject();
        // The product id goes under "format" and the list id under "id", both as strings.
        // removeOfferFromList sends the same two keys as query parameters.
        json.addProperty("format", String.valueOf(product));
        json.addProperty("id", String.valueOf(list));

        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("PUT", getBaseUrl() + "listdetails")
                    .setJsonObjectBody(json)
                    .asJsonObject().withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            // Reads "Value" from the JSON reply, the same key user/localize uses for the area id.
            result = res.getResult().get("Value").getAsInt();
        }

        return result;
    }

    /**
     * Fetches one offer from the singular "offer" path. The reply uses the same RSProducts wrapper
     * as fetchProducts, but the single Item field is returned instead of Items.
     */
    public RSProducts.RSProduct fetchSingleProduct(int product, int area) {
        RSProducts.RSProduct result = null;
        Response<RSProducts> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "offer")
                    .addQuery("id", String.valueOf(product))
                    .addQuery("area", String.valueOf(area))
                    .as(RSProducts.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Item;
        }

        return result;
    }

    /**
     * Fetches the comparison rows for one product in an area from products/compare, returned as
     * the wrapper's Items list.
     */
    public List<RSProductDetails.RSProductDetail> fetchProduct(int product, int area) {
        List<RSProductDetails.RSProductDetail> result = null;
        Response<RSProductDetails> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "products/compare")
                    .addQuery("id", String.valueOf(product))
                    .addQuery("area", String.valueOf(area))
                    .as(RSProductDetails.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Looks up a product by barcode; an unknown code returns null instead of throwing.
     */
    public RSProducts.RSProduct fetchProduct(String EAN) {
        RSProducts.RSProduct result = null;
        Response<RSProducts> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "products/scan")
                    .addQuery("id", EAN)
                    .as(RSProducts.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        // 404 is tested after 401 but before getException, so an unknown barcode gives null even
        // if its body could not be parsed.
        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getHeaders().code() == 404) {
                // unknown barcode
                result = null;
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            } else {
                result = res.getResult().Item;
            }
        }

        return result;
    }

    /**
     * Fetches the prices users have reported for a product in an area, returned as the Items list.
     */
    public List<RSProductUserPrices.RSProductUserPrice> fetchUserPrices(int product, int area) {
        List<RSProductUserPrices.RSProductUserPrice> result = null;
        Response<RSProductUserPrices> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "products/comparebyusers")
                    .addQuery("id", String.valueOf(product))
                    .addQuery("area", String.valueOf(area))
                    .as(RSProductUserPrices.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Fetches every store brand; the request takes no parameters.
     */
    public List<RSStoreBrands.RSStoreBrand> fetchStoreBrands() {
        List<RSStoreBrands.RSStoreBrand> result = null;
        Response<RSStoreBrands> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "storebrands")
                    .as(RSStoreBrands.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Unlike fetchProducts, market and area are always sent as numbers, so 0 is sent as "0" and
     * not as an empty value.
     */
    public List<RSCategories.RSCategory> fetchCategories(int market, int area) {
        List<RSCategories.RSCategory> result = null;
        Response<RSCategories> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "categories")
                    .addQuery("market", String.valueOf(market))
                    .addQuery("area", String.valueOf(area))
                    .as(RSCategories.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Fetches one leaflet by id from the singular "leaflet" path and returns the wrapper's Item
     * field.
     */
    public RSLeaflets.RSLeaflet fetchSingleLeaflet(int leaflet) {
        RSLeaflets.RSLeaflet result = null;
        Response<RSLeaflets> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "leaflet")
                    .addQuery("id", String.valueOf(leaflet))
                    .as(RSLeaflets.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Item;
        }

        return result;
    }

    /**
     * Fetches the leaflets for a market and area, both always sent as numbers.
     */
    public List<RSLeaflets.RSLeaflet> fetchLeaflets(int market, int area) {
        List<RSLeaflets.RSLeaflet> result = null;
        Response<RSLeaflets> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "leaflets")
                    .addQuery("market", String.valueOf(market))
                    .addQuery("area", String.valueOf(area))
                    .as(RSLeaflets.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * A store id of 0 is sent as an empty "id" parameter, following the zero-means-empty rule of
     * fetchProducts.
     */
    public RSStores.RSStore fetchSingleStore(int store) {
        RSStores.RSStore result = null;
        Response<RSStores> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "store")
                    .addQuery("id", store == 0 ? "" : String.valueOf(store))
                    .as(RSStores.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Item;
        }

        return result;
    }

    /**
     * Here "no market" is -1, not 0, so a market of 0 is sent as "0". A store brand of 0 sends "sb"
     * empty. Latitude and longitude are always sent.
     */
    public List<RSStores.RSStore> fetchStores(int market, int storeBrand, double latitude, double longitude) {
        List<RSStores.RSStore> result = null;
        Response<RSStores> res = null;
        try {
            // "sb" is the store-brand key, the same one createStore puts in its body.
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "stores")
                    .addQuery("market", market == -1 ? "" : String.valueOf(market))
                    .addQuery("sb", storeBrand == 0 ? "" : String.valueOf(storeBrand))
                    .addQuery("latitude", String.valueOf(latitude))
                    .addQuery("longitude", String.valueOf(longitude))
                    .as(RSStores.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Fetches the shopping lists. No parameters are sent, so the server alone decides which lists
     * come back.
     */
    public List<RSLists.RSList> fetchLists() {
        List<RSLists.RSList> result = null;
        Response<RSLists> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "lists")
                    .as(RSLists.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Fetches one list compared across stores for an area. The whole RSListDetail is returned, not
     * an Items or Item field.
     */
    public RSListDetail fetchList(int list, int area) {
        RSListDetail result = null;
        Response<RSListDetail> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "listdetails/compared")
                    .addQuery("id", String.valueOf(list))
                    .addQuery("area", String.valueOf(area))
                    .as(RSListDetail.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult();
        }

        return result;
    }

    /**
     * The new list name travels under "value"; the new list's id comes back under "ID".
     */
    public int createNewList(String name) {
        int result = -1;
        Response<String> res = null;

        JsonObject json = new JsonObject();
        json.addProperty("value", name);

        try {
            // The reply is read as a plain string and parsed below, whereas createStore asks Ion
            // for a JSON object directly.
            res = mIonClient.build(ApplicationUtils.CURRENT).load("PUT", getBaseUrl() + "lists")
                    .setJsonObjectBody(json)
                    .asString().withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            // Parses the body as a JSON object and reads "ID" as an int; this key differs from the
            // "Value" key used by addProductToList.
            result = new JsonParser().parse(res.getResult()).getAsJsonObject().get("ID").getAsInt();
        }

        return result;
    }

    /**
     * Removes an offer from a list with DELETE on listdetails, passing the list as "id" and the
     * offer as "format" in the query string rather than in a body.
     */
    public boolean removeOfferFromList(int offerOriginal, int list) {
        boolean result = false;
        Response<String> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("DELETE", getBaseUrl() + "listdetails")
                    .addQuery("id", String.valueOf(list))
                    .addQuery("format", String.valueOf(offerOriginal))
                    .asString().withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            // The reply body is ignored: success means no 401 and no Ion exception.
            result = true;
        }

        return result;
    }

    /**
     * Deletes a whole list by id; the result follows the same rule as removeOfferFromList.
     */
    public boolean removeList(int list) {
        boolean result = false;
        Response<String> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("DELETE", getBaseUrl() + "lists")
                    .addQuery("id", String.valueOf(list))
                    .asString().withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = true;
        }

        return result;
    }

    /**
     * Fetches the job choices from user/jobs and returns the Items list.
     */
    public List<RSJobs.RSJob> fetchJobs() {
        List<RSJobs.RSJob> result = null;
        Response<RSJobs> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "user/jobs")
                    .as(RSJobs.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Fetches the animal choices from user/animals and returns the Items list.
     */
    public List<RSAnimals.RSAnimal> fetchAnimals() {
        List<RSAnimals.RSAnimal> result = null;
        Response<RSAnimals> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "user/animals")
                    .as(RSAnimals.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Fetches the children choices from user/children and returns the Items list.
     */
    public List<RSChildrens.RSChildren> fetchChildrens() {
        List<RSChildrens.RSChildren> result = null;
        Response<RSChildrens> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "user/children")
                    .as(RSChildrens.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Fetches the fidelity entries from user/fidelities and returns the Items list.
     */
    public List<RSFidelities.RSFidelity> fetchFidelities() {
        List<RSFidelities.RSFidelity> result = null;
        Response<RSFidelities> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "user/fidelities")
                    .as(RSFidelities.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Fetches the product formats from products/formats and returns the Items list.
     */
    public List<RSFormats.RSFormat> fetchFormats() {
        List<RSFormats.RSFormat> result = null;
        Response<RSFormats> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "products/formats")
                    .as(RSFormats.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Fetches all provinces from italy/provinces; the request takes no parameters.
     */
    public List<RSProvincies.RSProvince> fetchProvincies() {
        List<RSProvincies.RSProvince> result = null;
        Response<RSProvincies> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "italy/provinces")
                    .as(RSProvincies.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Fetches cities from italy/cities, passing the given id unchanged as the "id" parameter.
     */
    public List<RSCities.RSCity> fetchCities(int id) {
        List<RSCities.RSCity> result = null;
        Response<RSCities> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "italy/cities")
                    .addQuery("id", String.valueOf(id))
                    .as(RSCities.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Fetches postal codes from italy/zips, passing the given id unchanged as the "id" parameter.
     */
    public List<RSZips.RSZip> fetchZips(int id) {
        List<RSZips.RSZip> result = null;
        Response<RSZips> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("GET", getBaseUrl() + "italy/zips")
                    .addQuery("id", String.valueOf(id))
                    .as(RSZips.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult().Items;
        }

        return result;
    }

    /**
     * Posts the profile as a JSON body serialized with the constructor's Gson, so its dates use
     * that pattern, and returns the profile the server sends back.
     */
    public RSUserProfile updateUserProfile(RSUserProfile profile) {
        RSUserProfile result = null;
        Response<RSUserProfile> res = null;
        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("POST", getBaseUrl() + "user/profile")
                    .setJsonPojoBody(profile)
                    .as(RSUserProfile.class).withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult();
        }

        return result;
    }

    /**
     * Forward-geocodes an address to a Location without calling the server. The IOException
     * declared here reaches the caller unchanged instead of being mapped to a client error, and
     * the method returns null when the geocoder finds no result.
     */
    public Location geocode(String address) throws IOException {
        Location result = null;

        Geocoder geocoder = new Geocoder();
        GeocoderRequest geocoderRequest = new GeocoderRequestBuilder().
                setAddress(address).
                setLanguage("it").
                setRegion("it").
                getGeocoderRequest();
        GeocodeResponse geocoderResponse = geocoder.geocode(geocoderRequest);

        if(geocoderResponse.getResults().size() > 0) {
            GeocoderResult firstResult = geocoderResponse.getResults().get(0);

            com.google.code.geocoder.model.LatLng coords = firstResult.getGeometry().getLocation();
            // Uses the same "CUSTOM" provider label as updateUserLocation.
            result = new Location("CUSTOM");
            result.setLatitude(coords.getLat().doubleValue());
            result.setLongitude(coords.getLng().doubleValue());
        }

        return result;
    }

    /**
     * Reports a price for a product at a store and returns the raw response body.
     */
    public String addProductPrice(int product, double price, int store) {
        String result = null;
        Response<String> res = null;

        JsonObject json = new JsonObject();
        json.addProperty("store", String.valueOf(store));
        json.addProperty("product", String.valueOf(product));
        // Double.toString always uses a dot and keeps at least one decimal digit, so 2 is sent as
        // "2.0" and 1.5 as "1.5". Values below 0.001 switch to exponent form, so 0.0001 is sent as
        // "1.0E-4".
        json.addProperty("price", String.valueOf(price));

        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("PUT", getBaseUrl() + "offers")
                    .noCache()
                    .setJsonObjectBody(json)
                    .asString().withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult();
        }

        return result;
    }

    /**
     * Creates a store for a brand at the given coordinates and address and returns the id from the
     * reply's "ID" field.
     */
    public int createStore(int storeBrand, double latitude, double longitude, int city, String zip, String address) {
        int result = -1;
        Response<JsonObject> res = null;

        JsonObject json = new JsonObject();
        json.addProperty("sb", String.valueOf(storeBrand));
        json.addProperty("latitude", String.valueOf(latitude));
        json.addProperty("longitude", String.valueOf(longitude));
        json.addProperty("city", String.valueOf(city));
        json.addProperty("zip", zip);
        json.addProperty("address", address);

        try {
            res = mIonClient.build(ApplicationUtils.CURRENT).load("PUT", getBaseUrl() + "stores")
                    .noCache()
                    .setJsonObjectBody(json)
                    .asJsonObject().withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            // Reads "ID" straight from the JSON object that Ion parsed.
            result = res.getResult().get("ID").getAsInt();
        }

        return result;
    }

    /**
     * Creates a product from a scanned barcode with its first price, quantity, format, image URL
     * and store, and returns the raw response body.
     */
    public String createProduct(String ean, String name, double price, int quantity, int format, String imageUrl, int store) {
        String result = null;
        Response<String> res = null;

        JsonObject json = new JsonObject();
        json.addProperty("ean", ean);
        json.addProperty("product", name);
        json.addProperty("price", String.valueOf(price));
        json.addProperty("quantity", String.valueOf(quantity));
        json.addProperty("format", String.valueOf(format));
        json.addProperty("image", imageUrl);
        json.addProperty("store", String.valueOf(store));

        try {
            // Uses the same products/scan path as fetchProduct(String), but with PUT and a JSON
            // body instead of GET with a query.
            res = mIonClient.build(ApplicationUtils.CURRENT).load("PUT", getBaseUrl() + "products/scan")
                    .noCache()
                    .setJsonObjectBody(json)
                    .asString().withResponse().get();
        } catch (Exception e) {
            if(e.getCause() instanceof IOException) {
                throw RSClientError.networkError(e);
            } else {
                throw RSClientError.unexpectedError(e);
            }
        }

        if(res != null) {
            if(res.getHeaders().code() == 401) {
                InvalidSessionException error = new InvalidSessionException();
                throw RSClientError.sessionError(error);
            } else if(res.getException() != null) {
                throw RSClientError.unexpectedError(res.getException());
            }

            result = res.getResult();
        }

        return result;
    }
}
