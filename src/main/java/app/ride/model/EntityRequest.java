package app.ride.model;

/**
 * Input of GetEntity: the id of the company account whose details are loaded.
 */
public class EntityRequest extends SessionRequest {

    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String s) {
        entityId = s;
    }
}
