/*
 * A plain data holder for one line of a server cart. It is a different type from
 * model.purchases.CartItem, which XMLParser reads.
 */
package com.calriria.lifepics.webservices.entities;

import java.math.BigDecimal;
import java.util.List;

/**
 * Entity class for one item of a server cart.
 */
public class CartItem {
	
	//Fields
	public int ID;
	public int ProductID;
	public String Description;
	public int Quantity;
	public BigDecimal Price;
	public BigDecimal SubTotal;
	public List<ProductAttribute> Attributes;
	public List<Image> Pics;
}
