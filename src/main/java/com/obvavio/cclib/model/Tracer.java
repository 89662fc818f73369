/*
 * Holds one traced route: id, name, endpoints, timing, distance, and the ordered points appended
 * through addPoint.
 */
package com.obvavio.cclib.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Tracer {
	public static final double MIN_DIST_TO_SAVE = 50d;
	public static final int OFF = 0, ON = 1, PENDING_SAVE = 2;
	public static final String ENCRYPT_KEY = "";

	public int id;
	public LatLng origin, dest;
	public String name;
	public Long startTime, endTime, duration;
	public Double distTravelled;
	public ArrayList<LatLng> tracePoints = new ArrayList<LatLng>();

	public void addPoint(LatLng pnt) {
		tracePoints.add(pnt);
	}
	
	@Override
	public Tracer clone() {
		// The copy gets its own point list filled from this one, so points added to either
		// afterwards do not appear in the other; the LatLng objects themselves are shared.
		Tracer t = new Tracer();
		t.id = this.id;
		t.name = this.name;
		t.startTime = this.startTime;
		t.endTime = this.endTime;
		t.distTravelled = this.distTravelled;
		t.tracePoints.addAll(this.tracePoints);
		return t;
	}
}
