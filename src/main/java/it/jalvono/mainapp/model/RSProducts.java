/*
 * Carries one product in Item or several in Items. Each product has brand, category, market,
 * price, store count and an image reference that getImageUrl turns into a usable URL string.
 */
package it.jalvono.mainapp.model;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;

public class RSProducts {

    public static class RSProduct
    {
        public String Brand;
        public int CategoryID;
        public int ID;
        public String Image;
        public int Market;
        public String Name;
        public float Price;
        public int Stores;

        public String getImageUrl() {
            if (Image == null) return "";
            try {
                // Check if it's a valid URI
                URI imageURI = new URI(Image);
                return imageURI.toString();
            } catch (URISyntaxException e) {
                // Try to encode last '/' part
                String[] splitted = Image.split("/");
                String lastPart = splitted[splitted.length-1];
                try {
                    String encoded = URLEncoder.encode(lastPart, "utf-8")
                            .replaceAll("\\+", "%20");
                    return Image.replace(lastPart, encoded);
                } catch (UnsupportedEncodingException e1) {
                    // UTF-8 is always supported, so this fallback to the raw string is not
                    // expected to run.
                    return Image;
                }
            }
        }
    }

    public RSProduct Item;
    public List<RSProduct> Items;
}
