/*
 * Mutable holder for an attachment's title, description, raw bytes, MIME type, URL and trip
 * details; date starts at creation time.
 */
package com.tornelix.gw.structs;

import java.util.Date;

public class Attachment {
	public String title = "";
	public String description = "";
	public byte[] data;
	public boolean checked = false;
	public Date date = new Date();
	public String mimeType = "";
	public String url = "";
	public String pickupTime = "";
	public String vehicleMake = "";
	public String pickupAddress = "";
}
