package app.ride.model;

import java.util.List;

/**
 * Reply of GetRateMultipleVehicleTypes: one charge per vehicle type asked for.
 */
public class ChargeResponse extends ApiResponse {

    public List<Charge> charges;
}
