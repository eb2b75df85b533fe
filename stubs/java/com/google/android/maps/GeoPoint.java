/*
 * Stand-in for the Google Maps v1 add-on's com.google.android.maps.GeoPoint. The Maps add-on is
 * not served from Maven Central (nor anywhere public). The app only declares fields of this
 * type (CreditCards, Favourites), so the class is empty.
 */
package com.google.android.maps;

/**
 * Holds no coordinates, unlike the Maps GeoPoint.
 */
public class GeoPoint {
}
