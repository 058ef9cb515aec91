/*
 * Holds the account credentials and an access token with its expiration, and checks whether that
 * token is still usable.
 */
package it.jalvono.mainapp.model;

import java.util.Date;

public class RSUser {

    public String Name;
    public String Password;
    public String Token;
    public Date TokenExpiration;
    public String UserId;
    public String Username;

    /**
     * True while now is at or before TokenExpiration, and a null expiration counts as invalid. A
     * token expiring at 10:00 is valid at exactly 10:00 and invalid a moment after.
     */
    public boolean isValidToken() {
        Date today = new Date();
        return TokenExpiration != null && today.compareTo(TokenExpiration) <= 0;
    }
}
