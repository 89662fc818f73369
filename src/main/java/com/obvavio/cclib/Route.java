package com.obvavio.cclib;

import com.google.android.gms.maps.model.LatLng;

/**
 * A saved route between two map points; type holds GMAPS_TYPE or CUSTOM_TYPE.
 */
public class Route {

    public static final int GMAPS_TYPE = 0;
    public static final int CUSTOM_TYPE = 1;
    public static final String ID_SEP = "##";

    public String name;
    public LatLng origin;
    public LatLng dest;
    public int type;
    public int id;
    //if the route was created and saved to the server
    public boolean savedOnServer;
    //the full_name of the user who created this route
    public String createdBy;

}
