/*
 * Wraps a list of product detail entries, each with price, unit price, size and unit labels, an
 * end date, a buy link and an RSProductStores value.
 */
package it.jalvono.mainapp.model;

import java.util.Date;
import java.util.List;

public class RSProductDetails {

    public static class RSProductDetail {

        public String BuyLink;
        public Date DateTo;

        public int ID;

        public float Price;

        public String SizeLabel;

        public float SizeQuantity;
        public RSProductStores Stores;

        public String UnitLabel;

        public float UnitPrice;
    }

    public List<RSProductDetail> Items;
}
