/*
 * Holds the user profile fields. Boxed Integer fields can be null when unset, unlike int fields,
 * while DefaultList starts at -1 instead of null.
 */
package it.jalvono.mainapp.model;

import java.util.Date;
import java.util.List;

public class RSUserProfile {

    public List<Integer> Animals;
    public Integer Children;

    public Integer City;

    public Date DateOfBirth;

    public String Email;
    public List<Integer> Fidelities;
    public String Firstname;
    public Integer Job;
    public String Lastname;
    public String MobilePhone;
    public String PhotoBinary;
    public String PhotoUrl;
    public Integer Province;

    public Integer Sex;
    public String Zip;

    public Integer DefaultList = -1;
}
