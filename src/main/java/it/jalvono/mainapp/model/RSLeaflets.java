/*
 * Carries either a single leaflet in Item or several in Items, each with a From-To date range, an
 * image reference, and offer and store counts.
 */
package it.jalvono.mainapp.model;

import java.util.Date;
import java.util.List;

public class RSLeaflets {

    public static class RSLeaflet {

        public Date From;
        public int ID;
        public String Image;
        public int Offers;
        public String SB;
        public int Stores;
        public Date To;

    }

    public RSLeaflet Item;
    public List<RSLeaflet> Items;

}
