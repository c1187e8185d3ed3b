/*
 * Text label with a hint, a text color and a background, all held as plain strings through getters
 * and setters; color starts as "#000000" and the other fields start empty.
 */
package com.tornelix.gw.structs;

public class Badge {
	private String text = "";
	private String hint = "";
	private String color = "#000000";
	private String background = "";
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}


}
