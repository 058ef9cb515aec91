/*
 * Stand-in server for the tests and the start command (not the real service): geocoding of
 * /maps/api/geocode/json from the places of the seed data, in the JSON fields geocoder-java reads.
 */
package stubserver;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Data.City;
import stubserver.Data.Province;
import stubserver.Data.Zip;

/** Forward (address text to the first matching zip or city) and reverse (point to the nearest zip). */
final class Geo {
    private final Data d;

    Geo(Data d) { this.d = d; }

    Object answer(String rawQuery) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String part : (rawQuery == null ? "" : rawQuery).split("&")) {
            int k = part.indexOf('=');
            if (k > 0) q.put(part.substring(0, k), URLDecoder.decode(part.substring(k + 1), "UTF-8"));
        }
        List<Object> results = new ArrayList<>();
        String a = q.get("address"), ll = q.get("latlng");
        if (a != null && !a.trim().isEmpty()) {
            String t = " " + Data.norm(a).replaceAll("[^a-z0-9]+", " ") + " ";
            City city = null;
            for (Zip z : d.zips) if (t.contains(" " + z.Zip + " ")) results.add(result(z, z.Lat, z.Lng));
            for (Province p : d.Provinces)
                for (City c : p.Cities)
                    if (t.contains(" " + Data.norm(c.Name) + " ") && (city == null || c.Name.length() > city.Name.length())) city = c;
            for (Province p : d.Provinces) if (city == null && t.contains(" " + Data.norm(p.Name) + " ")) city = p.Cities.get(0);
            if (results.isEmpty() && city != null) results.add(result(city.Zips.get(0), city.Lat, city.Lng));
        } else if (ll != null && ll.contains(",")) {
            // A latlng query always gets exactly one result here, the seed zip nearest the point
            // however far away it is, whereas the public Geocoding API can answer with several
            // results of different types.
            double lat = Api.dbl(ll.split(",")[0].trim()), lng = Api.dbl(ll.split(",")[1].trim());
            Zip z = d.nearest(lat, lng);
            results.add(result(z, z.Lat, z.Lng));
        }
        // Any key parameter is ignored, and the status is only OK or ZERO_RESULTS, whereas the
        // public Geocoding API requires an API key and answers REQUEST_DENIED without one.
        return Api.m("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    private Object result(Zip z, double lat, double lng) {
        City c = z.city;
        Province p = c.prov;
        List<Object> parts = Arrays.<Object>asList(
                part(z.Zip, z.Zip, "postal_code"),
                part(p.Name, p.Slug, "administrative_area_level_2", "political"),
                part(p.Region, p.Region, "administrative_area_level_1", "political"),
                part(c.Name, c.Name, "locality", "political"),
                part("Italia", "IT", "country", "political"));
        return Api.m("types", Arrays.asList("postal_code"), "formatted_address", z.Zip + " " + c.Name + " " + p.Slug + ", Italia",
                "partial_match", false, "address_components", parts,
                "geometry", Api.m("location", point(lat, lng), "location_type", "APPROXIMATE",
                        "viewport", Api.m("southwest", point(lat - 0.01, lng - 0.01), "northeast", point(lat + 0.01, lng + 0.01))));
    }

    private static Object part(String name, String shortName, String... types) {
        return Api.m("long_name", name, "short_name", shortName, "types", Arrays.asList(types));
    }

    private static Object point(double lat, double lng) { return Api.m("lat", Math.round(lat * 1e6) / 1e6, "lng", Math.round(lng * 1e6) / 1e6); }
}
