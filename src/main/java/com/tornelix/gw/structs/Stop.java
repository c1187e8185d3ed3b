/*
 * Stop with an optional Place, name, code, type and id.
 */
package com.tornelix.gw.structs;

public class Stop {

	public Place place;
	public String name = "";
	public String code = "";
	public String type = "";
	/**
	 * The id is -999 until it is assigned.
	 */
	public int id = -999;

	public Stop() {

	}
}
