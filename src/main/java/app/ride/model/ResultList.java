package app.ride.model;

import com.tornelix.gw.structs.Stop;

import java.util.List;

/**
 * Reply of GWPlaceAutocomplete: the places found for the text typed.
 */
public class ResultList extends ApiResponse {

    public List<Stop> items;
}
