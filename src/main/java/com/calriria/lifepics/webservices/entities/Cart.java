/*
 * A plain data holder for a server cart: its items, the money amounts as BigDecimal, and an Error
 * field.
 */
package com.calriria.lifepics.webservices.entities;

import java.math.BigDecimal;
import java.util.List;

/**
 * Entity class for a server cart and its totals.
 */
public class Cart {
	
	//Fields
	public String Id;
	public List<CartItem> CartItems;
	public BigDecimal SubTotal;
	public BigDecimal Tax;
	public BigDecimal Discount;
	public BigDecimal MinimumOrderFee;
	public BigDecimal Total;
	public Error Error;
}
