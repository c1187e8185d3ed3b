package app.ride.model;

/**
 * A reply that carries only the status and the message.
 */
public class StatusResponse extends ApiResponse {
}
