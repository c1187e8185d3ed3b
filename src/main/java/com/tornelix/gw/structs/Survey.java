/*
 * Survey data: intro text, title, questions, pass score, current score and a confirmed flag, with
 * the intro and title given default values.
 */
package com.tornelix.gw.structs;

import java.util.ArrayList;

public class Survey {
	public int passScore = 0;
	public int score = 0;
	public String introText = "Before booking, you will be asked some health-related questions.\n\nIf the answers do not meet certain criteria, the booking will not be allowed.\n\nPlease note your answers will not be saved anywhere or sent off the device.";
	public String title = "COVID-19 Survey";
	public boolean confirmed = false;
	public ArrayList<Question> questions = new ArrayList<Question>();
}
