package com.brabenia.phone;

import android.location.Address;
import android.location.Geocoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's geocoding service, which Robolectric doesn't give: it knows the places
 * of places.csv (after a comment and a header: name, locality, admin area, postal code, country,
 * latitude, longitude). A reverse lookup answers the places within 5 km of the point, nearest
 * first; a forward lookup the places that have every word of the query in their fields, in the
 * file's order.
 */
@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {
    private static final double NEAR_METRES = 5000;
    private static final List<String[]> PLACES = load();

    private static List<String[]> load() {
        try (BufferedReader csv = new BufferedReader(new InputStreamReader(
                ShadowPlacesGeocoder.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
            return csv.lines().skip(2).map(line -> line.split(",")).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return PLACES.stream().filter(p -> metres(p, latitude, longitude) <= NEAR_METRES)
                .sorted(Comparator.comparingDouble(p -> metres(p, latitude, longitude)))
                .limit(maxResults).map(ShadowPlacesGeocoder::address).collect(Collectors.toList());
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<String> asked = words(locationName);
        if (asked.isEmpty()) return new ArrayList<>();
        return PLACES.stream().filter(p -> words(String.join(" ", Arrays.copyOf(p, 5))).containsAll(asked))
                .limit(maxResults).map(ShadowPlacesGeocoder::address).collect(Collectors.toList());
    }

    private static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(word -> !word.isEmpty()).collect(Collectors.toList());
    }

    /** Great-circle distance (haversine, mean Earth radius). */
    private static double metres(String[] place, double latitude, double longitude) {
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(Double.parseDouble(place[5]));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(place[6]) - longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    private static Address address(String[] place) {
        Address address = new Address(Locale.getDefault());
        address.setFeatureName(place[0]);
        address.setAddressLine(0, place[0]);
        address.setAddressLine(1, place[1] + " " + place[3]);
        address.setLocality(place[1]);
        address.setAdminArea(place[2]);
        address.setPostalCode(place[3]);
        address.setCountryName(place[4]);
        address.setLatitude(Double.parseDouble(place[5]));
        address.setLongitude(Double.parseDouble(place[6]));
        return address;
    }
}
