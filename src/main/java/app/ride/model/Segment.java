/*
 * Flight segment holding a sequence number, an airline, a flight number and a code read through
 * getCode. The strings start empty and the sequence starts at zero.
 */
package app.ride.model;

public class Segment {

  private int sequence = 0;
  private String code = "";
  private String airline = "";
  private String number = "";

  public String getNumber() {
    return number;
  }

  public String getCode() {
    return code;
  }

  public int getSequence() {
    return sequence;
  }

  public String getAirline() {
    return airline;
  }

  public void setNumber(String string) {
    number = string;
  }

  public void setSequence(int i) {
    sequence = i;
  }

  public void setAirline(String string) {
    airline = string;
  }


}
