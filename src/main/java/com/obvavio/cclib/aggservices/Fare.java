/*
 * Gson maps the JSON field "adulttotalfare" to the adult total fare here.
 */
package com.obvavio.cclib.aggservices;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Fare {
    @SerializedName("adulttotalfare")
    @Expose
    public Integer adulttotalfare;
}
