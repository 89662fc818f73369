package com.obvavio.cclib.aggservices;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FlightSearchResult {

    @SerializedName("airline")
    @Expose
    public String airline; // airline operator

    @SerializedName("arrtime")
    @Expose
    public String arrtime; // Arrival time

    @SerializedName("carrierid")
    @Expose
    public String carrierid; // carrier id

    @SerializedName("deptime")
    @Expose
    public String deptime; // Departure Time

    @SerializedName("destination")
    @Expose
    public String destination; // Flight Destination


    @SerializedName("duration")
    @Expose
    public String duration;  // duration

    @SerializedName("flightcode")
    @Expose
    public String flightcode; // Flight Code

    @SerializedName("origin")
    @Expose
    public String origin; // Flight Origin

    @SerializedName("provider")
    @Expose
    public String provider; // Provider Name

    @SerializedName("rating")
    @Expose
    public Integer rating; // provider Rating

    /**
     * The JSON key "fare" fills totalfare, separate from totalPrice, which is read from
     * "totalPrice".
     */
    @SerializedName("fare")
    @Expose
    public Double totalfare; // Flight fare

    @SerializedName("seatsavailable")
    @Expose
    public String seatsavailable;  // No. of seats availables

    @SerializedName("stops")
    @Expose
    public String stops; // No. of stops

    @SerializedName("warnings")
    @Expose
    public String warnings; // any warnings

    @SerializedName("src")
    @Expose
    public String src;  // "src" is src object

    @SerializedName("state")
    @Expose
    public String state;


    /**
     * The JSON key is capitalised "Group"; Gson matches names case-sensitively.
     */
    @SerializedName("Group")
    @Expose
    public String group;

    @SerializedName("totalPrice")
    @Expose
    public Double totalPrice;

    /**
     * No annotation, so Gson never fills this from JSON; it stays false until set in code.
     */
    public boolean isOnward;


}
