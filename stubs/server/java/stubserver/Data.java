/*
 * Stand-in server for the tests and the start command (not the real service): the seed data read
 * from seed.json and everything later calls store, kept in memory only.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Seed data (fields named as in seed.json) and the state of users, lists, prices and stores. */
final class Data {
    static class Zip { String Zip; double Lat, Lng; transient City city; }
    static class City { int ID; String Name; double Lat, Lng; List<Zip> Zips; transient Province prov; }
    static class Province { int ID, Area; String Name, Slug, Region; List<City> Cities; }
    static class Brand { int ID; String Name, Logo, Marker, Site; boolean HasQuiTicket, IsOnline; List<Integer> Markets; }
    static class Store { int ID, SB; String Address, City, Zip; double Lat, Lng; }
    static class Category { int Id, Market; String Name, Icon; List<Category> Children = new ArrayList<>(); }
    static class Offer { int SB, Area, Leaflet; float Price; transient int id; }
    static class Product { int ID, Market, Category; String EAN, Name, Brand, Image, Unit; float Qty; List<Offer> Offers = new ArrayList<>(); }
    static class Leaflet { int ID, SB, Market, FromDays, ToDays; String Image; }
    static class Lookup { int ID; String Value, Brand; }
    static class SeedUser { String Username, Password; JsonObject Profile; }
    static class SeedPrice { String User; int Store, Product, DaysAgo; float Price; }

    /** A price a user reported at a store. */
    static class UserPrice { int id, product, store; float price; Date when; User user; }

    /** A shopping list of product ids. */
    static class UList { int id; String name; Date edit = new Date(); List<Integer> items = new ArrayList<>(); }

    /** A signed-up user with the token of the last sign-in. */
    static class User {
        String id, username, password, token;
        Date expiry = new Date(0);
        JsonObject profile;
        int defaultList = -1;
        List<UList> lists = new ArrayList<>();
        List<JsonObject> pushes = new ArrayList<>();
    }

    String ImageHost;
    List<Province> Provinces;
    List<Brand> Brands;
    List<Store> Stores;
    List<Category> Categories;
    List<Leaflet> Leaflets;
    List<Product> Products;
    List<Lookup> Formats, Jobs, Children, Animals, Fidelities;
    List<SeedUser> Users;
    List<SeedPrice> UserPrices;

    transient List<Zip> zips = new ArrayList<>();
    transient Map<Integer, Integer> parents = new HashMap<>();
    transient Map<String, User> byName = new HashMap<>(), byId = new HashMap<>();
    transient List<UserPrice> prices = new ArrayList<>();
    transient Map<String, byte[]> photos = new ConcurrentHashMap<>();
    transient int nextId = 1000;

    static Data load(File dir) throws Exception {
        Data d;
        try (Reader r = new InputStreamReader(Files.newInputStream(new File(dir, "seed.json").toPath()), "UTF-8")) {
            d = new Gson().fromJson(r, Data.class);
        }
        for (Province p : d.Provinces)
            for (City c : p.Cities) {
                c.prov = p;
                for (Zip z : c.Zips) { z.city = c; d.zips.add(z); }
            }
        for (Category c : d.Categories) d.link(c);
        for (Product p : d.Products) for (Offer o : p.Offers) o.id = d.nextId++;
        for (SeedUser s : d.Users) d.addUser(s.Username, s.Password, s.Profile);
        for (SeedPrice s : d.UserPrices) d.addPrice(d.byName.get(s.User), s.Store, s.Product, s.Price).when = days(-s.DaysAgo, 10);
        return d;
    }

    private void link(Category c) {
        for (Category k : c.Children) { parents.put(k.Id, c.Id); link(k); }
    }

    /** Is category c the category root or below it? */
    boolean inCategory(int c, int root) {
        for (Integer k = c; k != null; k = parents.get(k)) if (k == root) return true;
        return false;
    }

    User addUser(String username, String password, JsonObject extra) {
        User u = new User();
        u.id = Api.hex(8);
        u.username = username;
        u.password = password;
        JsonObject p = new JsonObject();
        p.add("Animals", new JsonArray());
        p.add("Fidelities", new JsonArray());
        p.addProperty("DateOfBirth", "1990-01-01T00:00:00");
        p.addProperty("Email", username);
        p.addProperty("MobilePhone", "");
        p.addProperty("PhotoUrl", ImageHost + "utente.png");
        p.addProperty("Sex", 0);
        for (Map.Entry<String, JsonElement> e : extra.entrySet()) p.add(e.getKey(), e.getValue());
        u.profile = p;
        byName.put(username, u);
        byId.put(u.id, u);
        return u;
    }

    UserPrice addPrice(User u, int store, int product, float price) {
        UserPrice p = new UserPrice();
        p.id = nextId++;
        p.user = u;
        p.store = store;
        p.product = product;
        p.price = price;
        p.when = new Date();
        prices.add(p);
        return p;
    }

    String url(String image) {
        return image == null || image.contains("://") ? image : ImageHost + image;
    }

    Product product(int id) { for (Product p : Products) if (p.ID == id) return p; return null; }
    Store store(int id) { for (Store s : Stores) if (s.ID == id) return s; return null; }
    Brand brand(int id) { for (Brand b : Brands) if (b.ID == id) return b; return null; }
    Leaflet leaflet(int id) { for (Leaflet l : Leaflets) if (l.ID == id) return l; return null; }

    City city(int id) {
        for (Province p : Provinces) for (City c : p.Cities) if (c.ID == id) return c;
        return null;
    }

    /** The zip nearest to a point: it decides the area of the point. */
    Zip nearest(double lat, double lng) {
        Zip best = null;
        for (Zip z : zips) if (best == null || km(lat, lng, z.Lat, z.Lng) < km(lat, lng, best.Lat, best.Lng)) best = z;
        return best;
    }

    int area(double lat, double lng) { return nearest(lat, lng).city.prov.Area; }
    int area(Store s) { return area(s.Lat, s.Lng); }

    /** Great-circle distance in km. */
    static double km(double la1, double lo1, double la2, double lo2) {
        double a = Math.pow(Math.sin(Math.toRadians(la2 - la1) / 2), 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(Math.toRadians(lo2 - lo1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** Lower case without accents, for matching typed text. */
    static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    /** Today plus days, at the given hour. */
    static Date days(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, hour == 23 ? 59 : 0);
        c.set(Calendar.SECOND, hour == 23 ? 59 : 0);
        return c.getTime();
    }

    static String date(Date d) { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d); }
}
