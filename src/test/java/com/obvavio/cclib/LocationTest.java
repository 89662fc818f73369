package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22 place search and place details through the app server's maps proxy. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void placeSearchThenDetailsGiveThePlaceAndItsCoordinates() throws Exception {
        LocalServers.start();
        DevicesTestSupport.setUpMe();
        JSONObject found = new JSONObject(GoogleMapUtils.callGoogleMapsApi(1,
                "input=railway&location=18.52,73.85&radius=10000&language=en"));
        assertEquals(1, found.getJSONArray("predictions").length());
        String placeId = found.getJSONArray("predictions").getJSONObject(0).getString("place_id");
        assertTrue(found.getJSONArray("predictions").getJSONObject(0).getString("description").startsWith("Pune Railway Station"));

        JSONObject place = new JSONObject(GoogleMapUtils.callGoogleMapsApi(3, "placeid=" + placeId));
        JSONObject at = place.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
        assertEquals(18.5289, at.getDouble("lat"), 1e-6);
        assertEquals(73.8744, at.getDouble("lng"), 1e-6);
    }
}
