/*
 * Holds a nearby place type entry: a numeric id, a code and a type.
 */
package com.obvavio.cclib.aggservices;

public class GMapNearbyPlace
{
    public int id;
    public String placeCode;
    public String placeType;

    public GMapNearbyPlace(int _id, String _placeCode, String _placeType)
    {
        this.id = _id;
        this.placeCode = _placeCode;
        this.placeType = _placeType;
    }
}
