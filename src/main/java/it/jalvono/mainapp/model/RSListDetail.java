/*
 * Groups offers into views, each holding an SB number, its offers and a float total price.
 */
package it.jalvono.mainapp.model;

import java.util.List;

public class RSListDetail {

    public static class ViewDetail {
        public List<RSOffer> Offers;
        public int SB;
        public float TotPrice;
    }

    public List<ViewDetail> Views;

}
