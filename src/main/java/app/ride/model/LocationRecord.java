/*
 * Location record for one stop of a ride: a street address, airport and flight details, a train
 * station, a meet point and an optional coordinate. Every text field starts as an empty string,
 * and the coordinate and flight time start as null. formatAddress joins up to six parts into one
 * line, and getAddress feeds it the landmark and street fields. toXml writes the record as a run
 * of XML elements, and getFlightDate renders the flight time as a date.
 */
package app.ride.model;

import com.tornelix.gw.utils.SoapRequestBuilder;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationRecord implements Serializable {

  private String locationLabel = "";
  private String landmarkName = "";
  private String buildingNumber = "";
  private String streetName = "";
  private String roomNumber = "";
  private String addressLine2 = "";
  private String addressLine3 = "";
  private String addressLine4 = "";
  private String city = "";
  private String stateProvince = "";
  private String postalCode = "";
  private String countryCode = "";
  private String airportCode = "";
  private String airportName = "";
  private String airlineCode = "";
  private String terminal = "";
  private String flightNumber = "";
  private String trainStationName = "";
  private String trainNumber = "";
  private String phoneNumber = "";
  private String meetPointCode = "";
  /**
   * Null means no position is known; toXml then leaves out the Coordinate element.
   */
  private GeoPoint coordinate = null;
  /**
   * Null means no flight time; toXml then omits FlightTimeLocal and getFlightDate returns an empty
   * string.
   */
  private Date flightTime = null;
  /**
   * Written into LocationGeoType as a plain number; it is zero until set.
   */
  private int geoType;

  // Joins the non-empty parts; line1 is prefixed unless the result already contains it.
  public static String formatAddress(String line1, String line2, String line3, String line4, String line5, String line6) {

    String result = "";

    // Nulls become empty strings so that the equals checks below and the contains test at the end
    // cannot throw.
    if (line1 == null) line1  = "";
    if (line2 == null) line2  = "";
    if (line3 == null) line3  = "";
    if (line4 == null) line4  = "";
    if (line5 == null) line5  = "";
    if (line6 == null) line6  = "";


    // line2 goes first with no separator. When it is empty and line3 is not, the result starts
    // with a space, which the final trim removes.
    if (!line2.equals("")) result += line2;

    if (!line3.equals("")) {
      result += " ";

      result += line3;
    }

    // Each later part is joined with a comma when the part just before it is non-empty, and with a
    // space otherwise; only the part right before is checked. For example, with line3 empty and
    // line4 set, "12" and "Springfield" become "12 Springfield".
    if (!line4.equals("")) {
      if (!line3.equals("")) {
        result += ", ";
      } else {
        result += " ";
      }

      result += line4;
    }

    if (!line5.equals("")) {
      if (!line4.equals("")) {
        result += ", ";
      } else {
        result += " ";
      }

      result += line5;
    }

    if (!line6.equals("")) {
      if (!line5.equals("")) {
        result += ", ";
      } else {
        result += " ";
      }

      result += line6;
    }

    // This is a substring test, so a line1 that already appears anywhere in the built text, for
    // instance inside a street name, is not added again. For example, "Airport Plaza" with "12",
    // "Main St" and "Springfield" first builds "12 Main St, Springfield", then becomes "Airport
    // Plaza, 12 Main St, Springfield".
    if (!result.contains(line1)) result = line1 + ", " + result;
    return result.trim();
  }


  /**
   * Builds sibling elements with no enclosing root, so the caller wraps them, and r must not be
   * null. Text fields go through SoapRequestBuilder.escapeXml first, while geoType and the
   * coordinate numbers are written as Java prints them.
   */
  public static String toXml(LocationRecord r) {

    String coordinate = r.getCoordinate() != null ? "<Coordinate><Latitude>" + r.getCoordinate().getLatitude() +
            "</Latitude><Longitude>" + r.getCoordinate().getLongitude() + "</Longitude></Coordinate>" : "";

    String flightTime = "";

    // A new formatter is created on each call, so none is shared, which matters because
    // SimpleDateFormat is not thread-safe. The pattern carries no zone, so the time prints in the
    // JVM default time zone.
    if (r.flightTime != null) {
        String timeFormat = "yyyy-MM-dd'T'HH:mm:ss";
        SimpleDateFormat df = new SimpleDateFormat(timeFormat);
        flightTime = "<FlightTimeLocal>" + df.format(r.flightTime) + "</FlightTimeLocal>";
    }

    // The element order is fixed: label, geo type, address parts, country, airport, airline and
    // flight fields, train fields, phone, meet point, and then the optional flight time and
    // coordinate last.
    String xml = "<LocationLabel>" + SoapRequestBuilder.escapeXml(r.getLocationLabel()) + "</LocationLabel>" +
            "<LocationGeoType>" + r.getGeoType() + "</LocationGeoType>" +
            "<LandmarkName>" + SoapRequestBuilder.escapeXml(r.getLandmarkName()) + "</LandmarkName>" +
            "<BuildingNumber>" + SoapRequestBuilder.escapeXml(r.getBuildingNumber()) + "</BuildingNumber>" +
            "<StreetName>" + SoapRequestBuilder.escapeXml(r.getStreetName()) + "</StreetName>" +
            "<RoomNumber>" + SoapRequestBuilder.escapeXml(r.getRoomNumber()) + "</RoomNumber>" +
            "<AddressLine2>" + SoapRequestBuilder.escapeXml(r.getAddressLine2()) + "</AddressLine2>" +
            "<AddressLine3>" + SoapRequestBuilder.escapeXml(r.getAddressLine3()) + "</AddressLine3>" +
            "<AddressLine4>" + SoapRequestBuilder.escapeXml(r.getAddressLine4()) + "</AddressLine4>" +
            "<City>" + SoapRequestBuilder.escapeXml(r.getCity()) + "</City>" +
            "<StateProvince>" + SoapRequestBuilder.escapeXml(r.getStateProvince()) + "</StateProvince>" +
            "<PostalCode>" + SoapRequestBuilder.escapeXml(r.getPostalCode()) + "</PostalCode>" +
            "<CountryCode>" + SoapRequestBuilder.escapeXml(r.getCountryCode()) + "</CountryCode>" +
            "<AirportCode>" + SoapRequestBuilder.escapeXml(r.getAirportCode()) + "</AirportCode>" +
            "<AirportName>" +SoapRequestBuilder.escapeXml(r.getAirportName()) + "</AirportName>" +
            "<AirlineCode>" + SoapRequestBuilder.escapeXml(r.getAirlineCode()) + "</AirlineCode>" +
            "<FlightNumber>" + SoapRequestBuilder.escapeXml(r.getFlightNumber()) + "</FlightNumber>" +
            "<TrainStationName>" + SoapRequestBuilder.escapeXml(r.getTrainStationName()) + "</TrainStationName>" +
            "<TrainNumber>" + SoapRequestBuilder.escapeXml(r.getTrainNumber()) + "</TrainNumber>" +
            "<PhoneNumber>" + SoapRequestBuilder.escapeXml(r.getPhoneNumber()) + "</PhoneNumber>" +
            "<MeetPointCode>" + SoapRequestBuilder.escapeXml(r.getMeetPointCode()) + "</MeetPointCode>" +
            flightTime + coordinate;
    return xml;
  }

  public void setAddressLine2(String string){
    addressLine2 = string;
  }

  public void setAddressLine3(String string){
    addressLine3 = string;
  }

  public void setAddressLine4(String string){
    addressLine4 = string;
  }

  public void setAirlineCode(String string){
    airlineCode = string;
  }

  public void setTerminal(String string){
    terminal = string;
  }
  public void setAirportCode(String string){
    airportCode = string;
  }
  public void setAirportName(String string){
    airportName = string;
  }
  public void setBuildingNumber(String string){
    buildingNumber = string;
  }
  public void setCity(String string){
    city = string;
  }
  public void setCoordinate(GeoPoint p){
    coordinate = p;
  }
  public void setCountryCode(String string){
    countryCode = string;
  }
  public void setFlightNumber(String string){
    flightNumber = string;
  }
  public void setFlightTime(Date d){flightTime = d;}
  public void setLandmarkName(String string){landmarkName = string;}
  public void setGeoType(int i){geoType = i;}
  public void setLocationLabel(String string){locationLabel = string;}
  public void setMeetPointCode(String string){meetPointCode = string;}
  public void setPhoneNumber(String string){phoneNumber = string;}
  public void setPostalCode(String string){postalCode = string;}
  public void setRoomNumber(String string){roomNumber = string;}
  public void setStateProvince(String string){stateProvince = string;}
  public void setStreetName(String string){streetName = string;}
  public void setTrainNumber(String string){trainNumber = string;}
  public void setTrainStationName(String string){trainStationName = string;}

  public String getAddressLine2(){return addressLine2;}
  public String getAddressLine3(){return addressLine3;}
  public String getAddressLine4(){return addressLine4;}
  public String getAirlineCode(){return airlineCode;}
  public String getTerminal(){return terminal;}
  public String getAirportCode(){return airportCode;}
  public String getAirportName(){return airportName;}
  public String getBuildingNumber(){return buildingNumber;}
  public String getCity(){return city;}
  public GeoPoint getCoordinate(){return coordinate;}
  public String getCountryCode(){return countryCode;}
  public String getFlightNumber(){return flightNumber;}
  public Date getFlightTime() {return flightTime;}
  public String getLandmarkName(){return landmarkName;}
  public int getGeoType(){return geoType;}
  public String getLocationLabel(){return locationLabel;}
  public String getMeetPointCode(){return meetPointCode;}
  public String  getPhoneNumber(){return phoneNumber;}
  public String getPostalCode(){return postalCode;}
  public String getRoomNumber(){return roomNumber;}
  public String getStateProvince(){return stateProvince;}
  public String getStreetName(){return streetName;}
  public String getTrainNumber(){return trainNumber;}
  public String getTrainStationName(){return trainStationName;}

  // One-line street address, as the booking screen shows a street location.
  public String getAddress(){return formatAddress(landmarkName, buildingNumber, streetName, city, stateProvince, postalCode);}

  // Date of the flight as text; empty while the flight time is unknown.
  public String getFlightDate(){return flightTime == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(flightTime);}




}
