// Stand-in for the device's geocoding service, which Robolectric does not have (an address search times out there):
// a Robolectric shadow of Geocoder that knows the places a run adds, by name, and answers a search with those whose
// name contains the text. Not part of the app.
package chalkshadow;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(Geocoder.class)
public class GeocoderStandIn {
    private static final Map<String, double[]> places = new LinkedHashMap<>();

    public static void add(String name, double latitude, double longitude) {
        places.put(name, new double[]{latitude, longitude});
    }

    @Resetter
    public static void reset() {
        places.clear();
    }

    @Implementation
    protected void getFromLocationName(String text, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                                       double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        places.forEach((name, place) -> {
            if (name.contains(text) && found.size() < maxResults) {
                Address address = new Address(Locale.getDefault());
                address.setFeatureName(name);
                address.setLatitude(place[0]);
                address.setLongitude(place[1]);
                found.add(address);
            }
        });
        listener.onGeocode(found);
    }
}
