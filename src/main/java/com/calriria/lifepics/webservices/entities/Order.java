/*
 * A plain holder of an order number and an Error, filled by OrderHandler.
 */
package com.calriria.lifepics.webservices.entities;

/**
 * Entity class for a submitted order. OrderNumber stays null when the reply holds an error.
 */
public class Order {
	
	//Fields
	public String OrderNumber;
	public Error Error;
}
