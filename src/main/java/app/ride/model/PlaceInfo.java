/*
 * Place with a name and a code behind accessors, plus a public GeoPoint coordinate that is set
 * directly.
 */
package app.ride.model;

public class PlaceInfo {

    private String name;
  private String code;
  public GeoPoint coordinate;

    public String getName() {
        return name;
    }
    public String getCode(){return code;}

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String s) {
        name = s;
    }
}
