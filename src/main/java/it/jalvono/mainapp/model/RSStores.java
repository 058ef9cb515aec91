/*
 * Carries one store in Item or several in Items, each with address, coordinates, distance and
 * counts. Stores display as their address and compare equal by ID.
 */
package it.jalvono.mainapp.model;

import java.util.List;

public class RSStores {

    public static class RSStore {

        public String Address;
        public String City;
        public double Distance;
        public int ID;
        public double Latitude;
        public double Longitude;
        public int Offers;
        public int SB;
        public int SellPoints;
        public String Zip;

        @Override
        public String toString() {
            return Address;
        }

        /**
         * Equal only to another RSStore with the same ID, ignoring every other field. null or
         * other types give false, so list lookups such as contains and indexOf match stores by ID.
         */
        @Override
        public boolean equals(Object object)
        {
            boolean sameSame = false;

            if (object != null && object instanceof RSStore)
            {
                sameSame = this.ID == ((RSStore) object).ID;
            }

            return sameSame;
        }
    }

    public RSStore Item;
    public List<RSStore> Items;

}
