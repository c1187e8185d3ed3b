package com.google.android.gms.location.places;

/** Stand-in for the play-services-places type of this name, which no registry here serves. */
public class PlacesOptions {
}
