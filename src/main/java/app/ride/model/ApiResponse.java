package app.ride.model;

/**
 * Base of every server reply: the status code (999 is success, -1 a failed exchange) and the
 * server message. Both are filled from the reply's result element.
 */
public class ApiResponse {

    private int statusCode;
    private String message;

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
