/*
 * Extends the product detail entry with the date a price was detected and the user's name and
 * photo, and wraps a list of these entries.
 */
package it.jalvono.mainapp.model;

import java.util.Date;
import java.util.List;

public class RSProductUserPrices {

    public static class RSProductUserPrice extends RSProductDetails.RSProductDetail {
        public Date DetectedOn;

        public String UserName;
        public String UserPhoto;
    }

    public List<RSProductUserPrice> Items;
}
