/*
 * Holds the values describing a line icon: a name, a first and optional second background color as
 * color strings, a text color, a text size and a shape. The Builder takes the required name, first
 * color and shape, chained setters fill the rest, and build() copies every value into a new
 * instance.
 */
package com.ixvatro.common.ui;

public class CustomLineIconInformation {
	public String lineName;
	public String firstBackgroundColorString;
	/**
	 * The builder's own default is what build() copies into this field.
	 */
	public String textColorString = "#ffffff";
	public String secondBackgroundColorString;
	public float textSize = 14.0f;
	public IconShape shape;
	
	public enum IconShape {
		RECTANGLE,
		ROUNDED_RECTANGLE,
		CIRCLE,
		SQUARE
	}
	
	private CustomLineIconInformation(Builder builder) {
		this.lineName = builder.lineName;
		this.firstBackgroundColorString = builder.firstBackgroundColorString;
		this.secondBackgroundColorString = builder.secondBackgroundColorString;
		this.textColorString = builder.textColorString;
		this.textSize = builder.textSize;
		this.shape = builder.shape;
	}
	
	public static class Builder {
        private String lineName;
        private String firstBackgroundColorString;
        private String secondBackgroundColorString;
        private String textColorString = "#ffffff";
        private float textSize = 14.0f;
        private IconShape shape;
        
        /**
         * Values not set later keep the defaults: no second color, white text and a size of 14.
         */
        public Builder(String lineName, String backgroundColorString, IconShape shape) {
        	this.lineName = lineName;
        	this.firstBackgroundColorString = backgroundColorString;
        	this.shape = shape;
        }
        
        public Builder secondBackgroundColor(String secondBackgroundColorString) {
        	this.secondBackgroundColorString = secondBackgroundColorString;
        	return this;
        }
        
        public Builder textColor(String textColorString) {
        	this.textColorString = textColorString;
        	return this;
        }
        
        public Builder textSizeInSp(float textSizeInSp) {
        	this.textSize = textSizeInSp;
        	return this;
        }
        
        public CustomLineIconInformation build() {
            return new CustomLineIconInformation(this);
        }
	}
}
