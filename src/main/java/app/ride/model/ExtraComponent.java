/*
 * Response wrapper holding a list of Place extras in a public field, which can be read or replaced
 * directly.
 */
package app.ride.model;

import com.tornelix.gw.structs.Place;

import java.util.List;

public class ExtraComponent extends ApiResponse {

    public ExtraComponent() {}

    public List<Place> extras;
    public List<Place> getExtras()  {
        return extras;
    }
    public void setExtras(List<Place> p) {extras = p;}
}
