/*
 * Holds an error's code, description and message in public fields that the cart parsers fill;
 * toString shows the code in brackets and the description, omitting the message.
 */
package com.calriria.lifepics.webservices.entities;

public class Error {
	
	//Fields
	public int mCode;
	public String mDescription;
	public String mMessage;
	
	//Constructors
	public Error(){}
	
	public Error(int code) {
		this.mCode = code;
	}

	public Error(int code, String description, String message) {
		this.mCode = code;
		this.mDescription = description;
		this.mMessage = message;
	}
	
	//Public Methods
	@Override
	public String toString() {
		return "Error code [" + this.mCode + "] " + this.mDescription;
	}
}
