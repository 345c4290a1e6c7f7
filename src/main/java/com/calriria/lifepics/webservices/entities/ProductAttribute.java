/*
 * Plain public-field record; the SAX cart handlers fill Id, GroupName, Value and PriceOffset and
 * do not set DisplayType, IsDefault or Selected.
 */
package com.calriria.lifepics.webservices.entities;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Entity class for a product attribute.
 */
public class ProductAttribute implements Serializable{
	
	//Fields
	public int Id;
	public String GroupName;
	public String DisplayType;
	public String Value;
	public boolean IsDefault;
	public BigDecimal PriceOffset;
	public boolean Selected;
}
