/*
 * Stand-in for the device's geocoder: a Robolectric shadow of android.location.Geocoder, which
 * here has no platform geocoding service behind it. It has only the member the app calls. It asks
 * the web geocoder of the settings (NetworkUtil.getLocationInfo, i.e. the stub server's /geocode),
 * reads the reply with NetworkUtil.getAddrByWeb and keeps the places inside the given box.
 * Registered for every Robolectric run, Start included, in src/test/resources/robolectric.properties.
 */
package stubs.shadows;

import android.location.Address;
import android.location.Geocoder;

import com.zallara.android.custapplib.net.NetworkUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(Geocoder.class)
public class WebGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) throws IOException {
        // No argument checks here, unlike Android, which throws IllegalArgumentException for a
        // null name or out-of-range coordinates.
        String reply = NetworkUtil.getLocationInfo(locationName);
        if (reply == null) {
            throw new IOException("the web geocoder did not answer");
        }
        List<Address> found = new ArrayList<>();
        for (Address address : NetworkUtil.getAddrByWeb(reply)) {
            if (found.size() < maxResults
                    && address.getLatitude() >= lowerLeftLatitude && address.getLatitude() <= upperRightLatitude
                    && address.getLongitude() >= lowerLeftLongitude && address.getLongitude() <= upperRightLongitude) {
                found.add(address);
            }
        }
        return found;
    }
}
