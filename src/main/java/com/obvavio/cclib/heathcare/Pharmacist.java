/*
 * Plain data holder for a pharmacist's user name, display name, city id, pincode and rating value
 * and count, all set by the single constructor.
 */
package com.obvavio.cclib.heathcare;

public class Pharmacist {

    public String userName;
    public String name;
    public int cityId;
    public int pincode;
    public String ratingValue;
    public int ratingCount;

    public Pharmacist(String userName, String name, int cityId, int pincode, String ratingValue, int ratingCount)
    {
        this.userName = userName;
        this.name = name;
        this.cityId = cityId;
        this.pincode = pincode;
        this.ratingValue = ratingValue;
        this.ratingCount = ratingCount;
    }

}
