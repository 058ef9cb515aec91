/*
 * Wraps a list of store brands with logo, marker, market ids and online and ticket flags. toString
 * returns Name so adapters show the brand name.
 */
package it.jalvono.mainapp.model;

import java.util.List;

public class RSStoreBrands {

    public static class RSStoreBrand {

        public boolean HasQuiTicket;
        public int ID;
        public boolean IsOnline;
        public String Logo;
        public String Marker;
        public List<Integer> Markets;
        public String Name;

        @Override
        public String toString() {
            return Name;
        }
    }

    public List<RSStoreBrand> Items;

}
