package app.ride.model;

/**
 * Common parent of the replies that carry a model object.
 */
public class BaseModel extends ApiResponse {
}
