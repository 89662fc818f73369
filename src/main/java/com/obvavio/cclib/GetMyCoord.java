/*
 * Tracks the device position from three sources at once: the fused location client, and the
 * network and GPS providers of LocationManager. The latest latitude and longitude from each source
 * are kept in a separate pair of fields. startUpdate registers all three sources. The network and
 * GPS listeners also write the shared GoogleMapUtils.myCurrLocation as a "lat,lng" string and
 * raise CurrLocationReceived. getCurrLocation and getCurrLocFromGps read the cached values,
 * falling back to the providers' last known fixes, and removeUpdates unregisters everything. Each
 * public method first checks both location permissions when Utils.isMMOrLater is set, and does
 * nothing or returns null when the check fails.
 */
package com.obvavio.cclib;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

public class GetMyCoord implements LocationListener {

    /**
     * Created lazily from appContext by whichever method needs it first.
     */
    private LocationManager locationManager;
    /**
     * Last GPS fix; a value of exactly 0 in either coordinate means no fix yet, so a real fix on
     * the equator or prime meridian is ignored.
     */
    private double currLatGps;
    private double currLngGps;
    /**
     * Last network fix, with the same zero-means-none rule.
     */
    private double currLatNw;
    private double currLngNw;
    private FusedLocationProviderClient mFusedLocationClient;

    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Kept so the next startUpdate or removeUpdates can unregister exactly these listener
     * instances.
     */
    private android.location.LocationListener nwListener;
    private android.location.LocationListener gpsListener;

    /**
     * Last fused fix; read only by getCurrLocation as a fallback.
     */
    private double currLatFusedLoc;
    private double currLngFusedLoc;

    /**
     * The other fields start at Java defaults, null references and 0.0 coordinates, and those
     * zeros count as no fix.
     */
    public GetMyCoord() {
        locationManager = null;
    }

    /**
     * Safe to call again. It unregisters the previous fused callback and provider listeners before
     * registering new ones, so repeated calls do not stack listeners.
     */
    public void startUpdate() {

        boolean canGetLocation = true;

        String[] permissions = new String[]{

                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION
        };

        // When Utils.hasPermissions reports false, nothing is registered and the method returns
        // silently.
        if (Utils.isMMOrLater) {

            if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissions)) {

                canGetLocation = false;
            }
        }

        if (canGetLocation) {


            try {
                if (mFusedLocationClient == null) {
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(XMPPConnHelper.getXmppConnInstance().appContext);
                }

                // Requests high-accuracy fixes with interval, fastest interval and max wait all
                // set to 500 ms, which means about two updates a second.
                locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(500);
                locationRequest.setFastestInterval(500);
                locationRequest.setMaxWaitTime(500);

                if (locationCallback != null) {
                    mFusedLocationClient.removeLocationUpdates(locationCallback);
                }

                locationCallback = new LocationCallback() {

                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }
                        // Takes the last entry of the batch, the most recent fix. This callback
                        // only updates the fused fields; it neither touches the shared string nor
                        // raises an event.
                        Location location = locationResult.getLocations().get(locationResult.getLocations().size() - 1);
                        if (location != null) {

                            currLatFusedLoc = location.getLatitude();
                            currLngFusedLoc = location.getLongitude();

                        }
                    }
                };

                // Callbacks run on the looper of the thread that calls startUpdate.
                mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            } catch (SecurityException se) {

            } catch (Exception e) {

            }

            try {

                if (locationManager == null) {
                    locationManager = (LocationManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.LOCATION_SERVICE);
                }

                locationManager.removeUpdates(new android.location.LocationListener() {

                    @Override
                    public void onLocationChanged(Location location) {

                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                });
                // The old listeners are removed first, so a second startUpdate leaves one
                // registration per provider.
                if (nwListener != null) {
                    locationManager.removeUpdates(nwListener);
                }
                if (gpsListener != null) {
                    locationManager.removeUpdates(gpsListener);
                }

                // Network updates arrive at most every 500 ms and only after the device moves at
                // least 1 m. The assignment inside the call stores the listener in nwListener for
                // later removal.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        500,
                        1, nwListener = new android.location.LocationListener() {

                            @Override
                            public void onLocationChanged(Location location) {

                                currLatNw = location.getLatitude();
                                currLngNw = location.getLongitude();

                                // Only a fix with both coordinates non-zero overwrites the shared
                                // string. The event still fires on every update with whatever
                                // string is current, which may be older or null.
                                if (currLatNw != 0 && currLngNw != 0) {
                                    GoogleMapUtils.myCurrLocation = String.valueOf(currLatNw) + "," + String.valueOf(currLngNw);
                                }

                                IEventsHandlerLocation.getEventHandlerInstance().CurrLocationReceived(LocationManager.NETWORK_PROVIDER, GoogleMapUtils.myCurrLocation);

                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {

                            }

                            @Override
                            public void onProviderEnabled(String provider) {

                            }

                            @Override
                            public void onProviderDisabled(String provider) {

                            }
                        });

                // GPS uses the same 500 ms and 1 m limits. When both providers report, whichever
                // reported last owns the shared string.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        500,
                        1, gpsListener = new android.location.LocationListener() {

                            @Override
                            public void onLocationChanged(Location location) {

                                try {
                                    currLatGps = location.getLatitude();
                                    currLngGps = location.getLongitude();

                                    if (currLatGps != 0 && currLngGps != 0) {

                                        GoogleMapUtils.myCurrLocation = String.valueOf(currLatGps) + "," + String.valueOf(currLngGps);
                                    }

                                    IEventsHandlerLocation.getEventHandlerInstance().CurrLocationReceived(LocationManager.GPS_PROVIDER, GoogleMapUtils.myCurrLocation);
                                } catch (Exception e) {

                                }

                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {

                            }

                            @Override
                            public void onProviderEnabled(String provider) {

                            }

                            @Override
                            public void onProviderDisabled(String provider) {

                            }
                        });

                // Seeds the shared string right away from cached or last known values; a null
                // result replaces whatever was stored there.
                GoogleMapUtils.myCurrLocation = getCurrLocation();

            } catch (SecurityException se) {

            } catch (Exception e) {

            }

        }

    }

    /**
     * Returns "lat,lng" or null. GPS is preferred whenever that provider is enabled, even if it
     * has no fix; the network provider is consulted only when GPS is disabled. A null from that
     * step falls back to the fused fix, then to the shared string as it stands. For example, with
     * GPS enabled but no GPS fix and fused values 10.5 and 20.25, the result is "10.5,20.25".
     */
    public String getCurrLocation() {

        String result = null;

        boolean canGetLocation = true;

        String[] permissions = new String[]{

                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION
        };

        if (Utils.isMMOrLater) {

            if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissions)) {

                canGetLocation = false;
            }
        }

        if (canGetLocation) {

            try {

                if (locationManager == null) {
                    locationManager = (LocationManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.LOCATION_SERVICE);
                }

                // getting GPS status
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                Location location;

                if (isGPSEnabled) {

                    if (currLatGps != 0 && currLngGps != 0) {

                        result = String.valueOf(currLatGps) + "," + String.valueOf(currLngGps);
                    } else {
                        // A last known GPS location is copied into the GPS fields, so later calls
                        // use the cache instead of asking again.
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        if (location != null) {

                            currLatGps = location.getLatitude();
                            currLngGps = location.getLongitude();

                            result = String.valueOf(currLatGps) + "," + String.valueOf(currLngGps);
                        } else {
                            result = null;
                        }
                    }
                } else if (isNetworkEnabled) {

                    if (currLatNw != 0 && currLngNw != 0) {

                        result = String.valueOf(currLatNw) + "," + String.valueOf(currLngNw);
                    } else {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (location != null) {
                            currLatNw = location.getLatitude();
                            currLngNw = location.getLongitude();

                            result = String.valueOf(currLatNw) + "," + String.valueOf(currLngNw);
                        } else {
                            result = null;
                        }
                    }
                }

                // Also reached when neither provider is enabled.
                if (result == null) {
                    if (currLatFusedLoc != 0 && currLngFusedLoc != 0) {

                        result = String.valueOf(currLatFusedLoc) + "," + String.valueOf(currLngFusedLoc);
                    } else {
                        result = GoogleMapUtils.myCurrLocation;
                    }
                }

            } catch (SecurityException se) {

            } catch (Exception e) {

            }
        }

        // Null when the permission check fails, or when an exception is caught before any result
        // was set.
        return result;

    }

    /**
     * Uses GPS only and returns the cached or last known GPS fix as a LatLng. It returns null if
     * GPS is disabled, has no fix, or permission is missing, with no network or fused fallback.
     */
    public LatLng getCurrLocFromGps() {

        LatLng result = null;

        boolean canGetLocation = true;

        String[] permissions = new String[]{

                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION
        };

        if (Utils.isMMOrLater) {

            if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissions)) {

                canGetLocation = false;
            }
        }

        if (canGetLocation) {


            try {

                if (locationManager == null) {
                    locationManager = (LocationManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.LOCATION_SERVICE);
                }

                // getting GPS status
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                Location location;

                if (isGPSEnabled) {

                    if (currLatGps != 0 && currLngGps != 0) {

                        result = new LatLng(currLatGps, currLngGps);
                    } else {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        if (location != null) {

                            currLatGps = location.getLatitude();
                            currLngGps = location.getLongitude();

                            result = new LatLng(currLatGps, currLngGps);
                        } else {
                            result = null;
                        }
                    }
                }

            } catch (SecurityException se) {

            } catch (Exception e) {

            }

        }


        return result;

    }

    /**
     * Expects a prior startUpdate, which creates the fused client and callback used below. Only
     * SecurityException is caught here.
     */
    public void removeUpdates() {

        boolean canGetLocation = true;

        String[] permissions = new String[]{

                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION
        };

        if (Utils.isMMOrLater) {

            if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, permissions)) {

                canGetLocation = false;
            }
        }

        if (canGetLocation) {

            try {
                mFusedLocationClient.removeLocationUpdates(locationCallback);
                if (locationManager == null) {
                    locationManager = (LocationManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.LOCATION_SERVICE);
                }

                locationManager.removeUpdates(new android.location.LocationListener() {

                    @Override
                    public void onLocationChanged(Location location) {

                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                });
                // The cached coordinates are kept, so getCurrLocation can still return the last
                // fix after updates stop.
                if (nwListener != null) {
                    locationManager.removeUpdates(nwListener);
                }
                if (gpsListener != null) {
                    locationManager.removeUpdates(gpsListener);
                }
            } catch (SecurityException se) {

            }
        }
    }

    /**
     * Required by the Play services LocationListener interface; it does nothing, since updates
     * arrive through the fused callback and the two platform listeners.
     */
    @Override
    public void onLocationChanged(Location location) {

    }
}
