/*
 * Stand-in server for the tests and the start command (not the real service): the app's API under
 * /api/, computed from the seed data and what earlier calls stored.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubserver.Data.Brand;
import stubserver.Data.Category;
import stubserver.Data.Leaflet;
import stubserver.Data.Lookup;
import stubserver.Data.Offer;
import stubserver.Data.Product;
import stubserver.Data.Province;
import stubserver.Data.Store;
import stubserver.Data.UList;
import stubserver.Data.User;
import stubserver.Data.UserPrice;

/** The endpoints of the API; every answer is computed under the lock of the data. */
final class Api {
    /** A reply that is not a JSON object: status and plain text. */
    static final class Err {
        final int code;
        final String text;
        Err(int code, String text) { this.code = code; this.text = text; }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY = 24 * 3600 * 1000L;
    private final Data d;

    Api(Data d) { this.d = d; }

    /** Answers a request whose path follows /api/; host is the one the client named. */
    Object handle(HttpExchange x, String host, String path, JsonObject b) throws Exception {
        URI uri = x.getRequestURI();
        Map<String, String> q = query(uri.getRawQuery());
        String key = x.getRequestMethod() + " " + path;
        synchronized (d) {
            if (key.equals("POST authenticate")) return authenticate(b);
            if (key.equals("PUT authenticate/reset"))
                return d.byName.containsKey(s(b, "username")) ? m("Value", true) : new Err(404, "Utente sconosciuto");
            User u = check(x.getRequestHeaders(), x.getRequestMethod(), "https://" + host + uri.getPath(), uri.getRawQuery());
            if (u == null) return new Err(401, "Non autorizzato");
            return route(key, q, b, u);
        }
    }

    private Object route(String key, Map<String, String> q, JsonObject b, User u) {
        int area = i(q.get("area")), id = i(q.get("id"));
        switch (key) {
            case "GET user/localize": return m("Value", d.area(dbl(q.get("latitude")), dbl(q.get("longitude"))));
            case "GET storebrands": {
                List<Object> l = new ArrayList<>();
                for (Brand r : d.Brands)
                    l.add(m("HasQuiTicket", r.HasQuiTicket, "ID", r.ID, "IsOnline", r.IsOnline, "Logo", d.url(r.Logo),
                            "Marker", d.url(r.Marker), "Markets", r.Markets, "Name", r.Name));
                return items(l);
            }
            case "GET products/formats": return items(d.Formats);
            case "GET user/jobs": return items(d.Jobs);
            case "GET user/animals": return items(d.Animals);
            case "GET user/children": return items(d.Children);
            case "GET user/fidelities": return items(d.Fidelities);
            case "GET italy/provinces": {
                List<Object> l = new ArrayList<>();
                for (Province p : d.Provinces) l.add(m("ID", p.ID, "Name", p.Name, "Slug", p.Slug));
                return items(l);
            }
            case "GET italy/cities": {
                List<Object> l = new ArrayList<>();
                for (Province p : d.Provinces) if (p.ID == id) for (Data.City c : p.Cities) l.add(m("ID", c.ID, "Name", c.Name));
                return items(l);
            }
            case "GET italy/zips": {
                List<Object> l = new ArrayList<>();
                Data.City c = d.city(id);
                if (c != null) for (Data.Zip z : c.Zips) l.add(m("Zip", z.Zip));
                return items(l);
            }
            case "GET user/profile": return profile(u);
            case "POST user/profile": {
                for (Map.Entry<String, JsonElement> e : b.entrySet()) {
                    if (e.getKey().equals("DefaultList") || e.getValue().isJsonNull()) continue;
                    if (e.getKey().equals("PhotoBinary")) {
                        String name = "foto/" + u.id + "-" + d.nextId++ + ".png";
                        d.photos.put(name, Base64.getMimeDecoder().decode(e.getValue().getAsString()));
                        u.profile.addProperty("PhotoUrl", d.ImageHost + name);
                    } else u.profile.add(e.getKey(), e.getValue());
                }
                return profile(u);
            }
            case "PUT user/push": {
                for (int k = u.pushes.size() - 1; k >= 0; k--)
                    if (String.valueOf(s(b, "deviceid")).equals(s(u.pushes.get(k), "deviceid"))) u.pushes.remove(k);
                u.pushes.add(b);
                return m("Value", u.pushes.size());
            }
            case "GET offers": return items(offers(q, area));
            case "GET offer": {
                Product p = d.product(id);
                return p == null ? new Err(404, "Prodotto sconosciuto") : m("Item", product(p, in(p, area), area));
            }
            case "GET products/compare": return compare(id, area);
            case "GET products/comparebyusers": return byUsers(id, area);
            case "GET products/scan": {
                for (Product p : d.Products) if (p.EAN.equals(q.get("id"))) return m("Item", product(p, p.Offers, 0));
                return new Err(404, "Codice sconosciuto");
            }
            case "PUT products/scan": return newProduct(b, u);
            case "PUT offers": {
                Store st = d.store(i(s(b, "store")));
                Product p = d.product(i(s(b, "product")));
                if (st == null || p == null) return new Err(404, "Negozio o prodotto sconosciuto");
                return m("ID", d.addPrice(u, st.ID, p.ID, (float) dbl(s(b, "price"))).id);
            }
            case "GET categories": return items(categories(d.Categories, i(q.get("market")), area));
            case "GET leaflets": {
                List<Object> l = new ArrayList<>();
                for (Leaflet f : d.Leaflets)
                    if (f.Market == i(q.get("market")) && leafletOffers(f, area) > 0) l.add(leaflet(f, area));
                return items(l);
            }
            case "GET leaflet": {
                Leaflet f = d.leaflet(id);
                return f == null ? new Err(404, "Volantino sconosciuto") : m("Item", leaflet(f, 0));
            }
            case "GET stores": return stores(q);
            case "GET store": {
                Store st = d.store(id);
                return st == null ? new Err(404, "Negozio sconosciuto") : m("Item", store(st, 0));
            }
            case "PUT stores": {
                if (d.brand(i(s(b, "sb"))) == null) return new Err(400, "Insegna sconosciuta");
                Store st = new Store();
                st.ID = d.nextId++;
                st.SB = i(s(b, "sb"));
                st.Lat = dbl(s(b, "latitude"));
                st.Lng = dbl(s(b, "longitude"));
                Data.City c = d.city(i(s(b, "city")));
                st.City = c != null ? c.Name : d.nearest(st.Lat, st.Lng).city.Name;
                st.Zip = s(b, "zip");
                st.Address = s(b, "address") == null ? "" : s(b, "address");
                d.Stores.add(st);
                return m("ID", st.ID);
            }
            case "GET lists": {
                List<Object> l = new ArrayList<>();
                for (UList k : u.lists)
                    l.add(m("Default", k.id == u.defaultList, "ID", k.id, "LastEdit", Data.date(k.edit), "Name", k.name, "Products", k.items.size()));
                return items(l);
            }
            case "PUT lists": return m("ID", newList(u, s(b, "value")).id);
            case "DELETE lists": {
                UList l = list(u, id);
                if (l == null) return new Err(404, "Lista sconosciuta");
                u.lists.remove(l);
                if (u.defaultList == l.id) u.defaultList = u.lists.isEmpty() ? -1 : u.lists.get(0).id;
                return m("Value", l.id);
            }
            case "PUT listdetails": {
                Product p = d.product(i(s(b, "format")));
                if (p == null) return new Err(404, "Prodotto sconosciuto");
                UList l = list(u, i(s(b, "id")));
                if (l == null) l = list(u, u.defaultList);
                if (l == null) l = newList(u, "La mia lista");
                if (!l.items.contains(p.ID)) l.items.add(p.ID);
                l.edit = new Date();
                u.defaultList = l.id;
                return m("Value", l.id);
            }
            case "DELETE listdetails": {
                UList l = list(u, id);
                if (l == null) return new Err(404, "Lista sconosciuta");
                l.items.remove(Integer.valueOf(i(q.get("format"))));
                l.edit = new Date();
                return m("Value", l.id);
            }
            case "GET listdetails/compared": return compared(list(u, id), area);
            default: return new Err(404, "Risorsa sconosciuta");
        }
    }

    /** Sign-up when firstname/lastname are sent, otherwise sign-in. */
    private Object authenticate(JsonObject b) {
        String name = s(b, "username"), pass = s(b, "password");
        User u = d.byName.get(name);
        if (b.has("firstname") || b.has("lastname")) {
            if (name == null || name.isEmpty() || pass == null) return new Err(400, "Dati mancanti");
            if (u != null) return new Err(409, "Utente gi\u00e0 registrato");
            JsonObject p = new JsonObject();
            p.addProperty("Firstname", s(b, "firstname"));
            p.addProperty("Lastname", s(b, "lastname"));
            u = d.addUser(name, pass, p);
        } else if (u == null || !u.password.equals(pass)) return new Err(401, "Credenziali non valide");
        if (u.token == null || new Date().after(u.expiry)) u.token = hex(16);
        u.expiry = new Date(System.currentTimeMillis() + DAY);
        return m("Name", s(u.profile, "Firstname") + " " + s(u.profile, "Lastname"), "Token", u.token,
                "TokenExpiration", Data.date(u.expiry), "UserId", u.id, "Username", u.username);
    }

    /** The signed-in user of a request whose cid/cts/cs headers are right, or null. */
    private User check(Headers h, String method, String base, String rawQuery) {
        String cid = h.getFirst("cid"), cts = h.getFirst("cts"), cs = h.getFirst("cs");
        User u = cid == null ? null : d.byId.get(cid);
        if (u == null || u.token == null || cts == null || cs == null || new Date().after(u.expiry)) return null;
        try {
            return cs.equals(sign(method, base, rawQuery, cid, cts, u.token)) ? u : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The client's signature: HMAC-SHA256 over METHOD&url&sorted params, as OAuthMiddleware builds it. */
    static String sign(String method, String base, String rawQuery, String uid, String ts, String token) throws Exception {
        TreeMap<String, String> p = new TreeMap<>();
        p.put("oauth_version", "1.0");
        p.put("oauth_timestamp", ts);
        p.put("oauth_consumer_key", uid);
        if (rawQuery != null) {
            Map<String, String> qp = new HashMap<>();
            for (String part : pct(rawQuery).split("&")) {
                int k = part.indexOf('=');
                qp.put(k >= 0 ? part.substring(0, k) : part, k >= 0 ? part.substring(k + 1) : "");
            }
            p.putAll(qp);
        }
        StringBuilder n = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet())
            n.append(n.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(enc(e.getValue()));
        String sb = method.toUpperCase() + "&" + enc(base) + "&" + enc(n.toString());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(enc(token).getBytes(), "HmacSHA256"));
        return enc(Base64.getEncoder().encodeToString(mac.doFinal(sb.getBytes())));
    }

    private List<Object> offers(Map<String, String> q, int area) {
        int market = i(q.get("market")), cat = i(q.get("category")), lf = i(q.get("leaflet")), sid = i(q.get("store"));
        int off = i(q.get("offset")), lim = q.containsKey("limit") ? i(q.get("limit")) : 10;
        Store st = d.store(sid);
        List<Object> l = new ArrayList<>();
        if (sid != 0 && st == null) return l;
        String[] words = Data.norm(q.get("filter")).split("\\s+");
        for (Product p : d.Products) {
            if (market > 0 && p.Market != market || cat > 0 && !d.inCategory(p.Category, cat)) continue;
            String text = Data.norm(p.Name + " " + p.Brand);
            boolean ok = true;
            for (String w : words) ok &= text.contains(w);
            if (!ok) continue;
            List<Offer> os = new ArrayList<>();
            for (Offer o : p.Offers)
                if ((st == null ? area == 0 || o.Area == area : o.SB == st.SB && o.Area == d.area(st)) && (lf == 0 || o.Leaflet == lf)) os.add(o);
            if (!os.isEmpty()) l.add(product(p, os, st == null ? area : d.area(st)));
        }
        off = Math.max(0, Math.min(off, l.size()));
        return l.subList(off, Math.min(off + Math.max(lim, 0), l.size()));
    }

    /** A product priced at the cheapest of the offers (else the last user price). */
    private Map<String, Object> product(Product p, List<Offer> os, int area) {
        float price = 0;
        for (UserPrice up : d.prices) if (up.product == p.ID) price = up.price;
        for (int k = 0; k < os.size(); k++) price = k == 0 ? os.get(0).Price : Math.min(price, os.get(k).Price);
        Set<Integer> sbs = new HashSet<>();
        for (Offer o : in(p, area)) sbs.add(o.SB);
        return m("Brand", p.Brand, "CategoryID", p.Category, "ID", p.ID, "Image", d.url(p.Image), "Market", p.Market,
                "Name", p.Name, "Price", price, "Stores", sbs.size());
    }

    /** The offers of a product in an area (0: all areas). */
    private List<Offer> in(Product p, int area) {
        List<Offer> l = new ArrayList<>();
        for (Offer o : p.Offers) if (area == 0 || o.Area == area) l.add(o);
        return l;
    }

    private Object compare(int id, int area) {
        Product p = d.product(id);
        List<Object> l = new ArrayList<>();
        if (p == null) return items(l);
        List<Offer> os = in(p, area);
        os.sort((a, c) -> Float.compare(a.Price, c.Price));
        for (Offer o : os) {
            Brand r = d.brand(o.SB);
            Leaflet f = d.leaflet(o.Leaflet);
            l.add(detail(p, o.id, o.Price, f != null ? Data.days(f.ToDays, 23) : Data.days(30, 23),
                    r.IsOnline && r.Site != null ? r.Site + p.ID : null, o.SB, addresses(o.SB, area)));
        }
        return items(l);
    }

    private Object byUsers(int id, int area) {
        Product p = d.product(id);
        List<Object> l = new ArrayList<>();
        for (int k = d.prices.size() - 1; p != null && k >= 0; k--) {
            UserPrice up = d.prices.get(k);
            Store st = d.store(up.store);
            if (up.product != id || area != 0 && d.area(st) != area) continue;
            List<String> a = new ArrayList<>();
            a.add(st.Address + ", " + st.City);
            Map<String, Object> r = detail(p, up.id, up.price, up.when, null, st.SB, a);
            r.put("DetectedOn", Data.date(up.when));
            r.put("UserName", up.user == null ? "" : s(up.user.profile, "Firstname"));
            r.put("UserPhoto", up.user == null ? null : s(up.user.profile, "PhotoUrl"));
            l.add(r);
        }
        return items(l);
    }

    private Map<String, Object> detail(Product p, int id, float price, Date to, String link, int sb, List<String> stores) {
        return m("BuyLink", link, "DateTo", Data.date(to), "ID", id, "Price", price, "SizeLabel", p.Unit, "SizeQuantity", p.Qty,
                "Stores", m("ID", sb, "Value", stores), "UnitLabel", p.Unit, "UnitPrice", r2(p.Qty > 0 ? price / p.Qty : price));
    }

    private List<String> addresses(int sb, int area) {
        List<String> l = new ArrayList<>();
        for (Store st : d.Stores) if (st.SB == sb && (area == 0 || d.area(st) == area)) l.add(st.Address + ", " + st.City);
        return l;
    }

    /** PUT products/scan: a product for an unknown EAN, and the user's price at the store. */
    private Object newProduct(JsonObject b, User u) {
        String ean = s(b, "ean");
        Store st = d.store(i(s(b, "store")));
        Product p = null;
        for (Product k : d.Products) if (k.EAN.equals(ean)) p = k;
        if (p == null) {
            if (ean == null || s(b, "product") == null) return new Err(400, "Dati mancanti");
            p = new Product();
            p.ID = d.nextId++;
            p.EAN = ean;
            p.Name = s(b, "product");
            p.Brand = "";
            p.Image = s(b, "image");
            p.Qty = i(s(b, "quantity"));
            p.Unit = "";
            for (Lookup f : d.Formats) if (f.ID == i(s(b, "format"))) p.Unit = f.Value;
            Brand r = st == null ? null : d.brand(st.SB);
            p.Market = r == null ? 1 : r.Markets.get(0);
            d.Products.add(p);
        }
        if (st != null) d.addPrice(u, st.ID, p.ID, (float) dbl(s(b, "price")));
        return m("ID", p.ID);
    }

    private List<Object> categories(List<Category> cs, int market, int area) {
        List<Object> l = new ArrayList<>();
        for (Category c : cs) {
            if (c.Market != market) continue;
            int n = 0;
            for (Product p : d.Products) if (d.inCategory(p.Category, c.Id) && !in(p, area).isEmpty()) n++;
            l.add(m("BaseIconUrl", d.url(c.Icon), "Children", categories(c.Children, market, area), "ClickIconUrl", d.url(c.Icon),
                    "Id", c.Id, "Market", c.Market, "Name", c.Name, "Order", l.size() + 1, "ProductCount", n));
        }
        return l;
    }

    private int leafletOffers(Leaflet f, int area) {
        int n = 0;
        for (Product p : d.Products)
            for (Offer o : in(p, area)) if (o.Leaflet == f.ID) { n++; break; }
        return n;
    }

    private Map<String, Object> leaflet(Leaflet f, int area) {
        return m("From", Data.date(Data.days(f.FromDays, 0)), "ID", f.ID, "Image", d.url(f.Image), "Offers", leafletOffers(f, area),
                "SB", d.brand(f.SB).Name, "Stores", addresses(f.SB, area).size(), "To", Data.date(Data.days(f.ToDays, 23)));
    }

    private Object stores(Map<String, String> q) {
        int market = i(q.get("market")), sb = i(q.get("sb"));
        double lat = dbl(q.get("latitude")), lng = dbl(q.get("longitude"));
        List<Store> found = new ArrayList<>();
        for (Store st : d.Stores)
            if ((market <= 0 || d.brand(st.SB).Markets.contains(market)) && (sb == 0 || st.SB == sb)) found.add(st);
        found.sort((a, c) -> Double.compare(Data.km(lat, lng, a.Lat, a.Lng), Data.km(lat, lng, c.Lat, c.Lng)));
        List<Object> l = new ArrayList<>();
        for (Store st : found) l.add(store(st, Data.km(lat, lng, st.Lat, st.Lng)));
        return items(l);
    }

    private Map<String, Object> store(Store st, double km) {
        int n = 0, area = d.area(st);
        for (Product p : d.Products) for (Offer o : p.Offers) if (o.SB == st.SB && o.Area == area) n++;
        return m("Address", st.Address, "City", st.City, "Distance", r2(km), "ID", st.ID, "Latitude", st.Lat, "Longitude", st.Lng,
                "Offers", n, "SB", st.SB, "SellPoints", 1, "Zip", st.Zip);
    }

    private UList list(User u, int id) {
        for (UList l : u.lists) if (l.id == id) return l;
        return null;
    }

    private UList newList(User u, String name) {
        UList l = new UList();
        l.id = d.nextId++;
        l.name = name == null ? "" : name;
        u.lists.add(l);
        if (u.defaultList == -1) u.defaultList = l.id;
        return l;
    }

    /** The list's products priced per store brand of the area, cheapest first. */
    private Object compared(UList l, int area) {
        List<Map<String, Object>> views = new ArrayList<>();
        for (Brand r : l == null ? new ArrayList<Brand>() : d.Brands) {
            List<Object> os = new ArrayList<>();
            double tot = 0;
            for (int pid : l.items) {
                Product p = d.product(pid);
                Offer best = null;
                for (Offer o : in(p, area)) if (o.SB == r.ID && (best == null || o.Price < best.Price)) best = o;
                if (best == null) continue;
                List<Offer> one = new ArrayList<>();
                one.add(best);
                Map<String, Object> x = product(p, one, area);
                x.put("FormatId", p.ID);
                x.put("Note", 0);
                x.put("OfferId", best.id);
                x.put("Original", p.ID);
                x.put("Quantity", 1);
                x.put("SizeLabel", p.Unit);
                x.put("SizeQuantity", p.Qty);
                os.add(x);
                tot += best.Price;
            }
            if (!os.isEmpty()) views.add(m("Offers", os, "SB", r.ID, "TotPrice", r2(tot)));
        }
        views.sort((a, c) -> Double.compare((Double) a.get("TotPrice"), (Double) c.get("TotPrice")));
        return m("Views", views);
    }

    private Map<String, Object> profile(User u) {
        Map<String, Object> p = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : u.profile.entrySet()) p.put(e.getKey(), e.getValue());
        p.put("DefaultList", u.defaultList);
        return p;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) r.put((String) kv[k], kv[k + 1]);
        return r;
    }

    private static Map<String, Object> items(List<?> l) { return m("Items", l); }

    /** Query parameters, percent-decoded ('+' kept). */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String part : raw.split("&")) {
                int k = part.indexOf('=');
                q.put(pct(k >= 0 ? part.substring(0, k) : part), k >= 0 ? pct(part.substring(k + 1)) : "");
            }
        return q;
    }

    /** Percent-decoding as android.net.Uri does it: '+' stays a plus. */
    static String pct(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int i(String v) { return (int) dbl(v); }

    static double dbl(String v) {
        try {
            return Double.parseDouble(v);
        } catch (Exception e) {
            return 0;
        }
    }

    static double r2(double v) { return Math.round(v * 100) / 100.0; }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
