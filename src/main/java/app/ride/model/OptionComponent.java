/*
 * Response wrapper holding a list of Airline options in a public field that also has accessors.
 */
package app.ride.model;

import com.tornelix.gw.structs.Airline;

import java.util.List;

public class OptionComponent extends ApiResponse {

    public OptionComponent() {}

    public List<Airline> options;
    public List<Airline> getOptions() {
        return options;
    }
    public void setOptions(List<Airline> a) {options = a;}
}
