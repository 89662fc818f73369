package com.obvavio.cclib.aggservices;

/**
 * One airport: its code (e.g. "DEL"), city, name and country.
 */
public class Airport
{
    public String code;
    public String city;
    public String name;
    public String country;

    public Airport(String code, String city, String name, String country)
    {
        this.code = code;
        this.city = city;
        this.name = name;
        this.country = country;
    }
}
