package com.google.android.gms.location.places;

import android.content.Context;

/**
 * Stand-in for the Places entry point of play-services-places, which no registry here serves.
 * The app asks for both clients and uses neither.
 */
public class Places {

    public static GeoDataClient getGeoDataClient(Context context, PlacesOptions options) {
        return new GeoDataClient();
    }

    public static PlaceDetectionClient getPlaceDetectionClient(Context context, PlacesOptions options) {
        return new PlaceDetectionClient();
    }
}
