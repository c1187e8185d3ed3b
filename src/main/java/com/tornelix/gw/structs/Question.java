/*
 * Survey question: its text and an integer answer.
 */
package com.tornelix.gw.structs;

public class Question {
	public String text;
	public int answer;
}
