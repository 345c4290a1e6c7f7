/*
 * Holds a product list made of model Products, with an Error field beside it.
 */
package com.calriria.lifepics.webservices.entities;

import com.calriria.lifepics.model.purchases.Product;

import java.util.List;

/**
 * Entity class for the products of one store.
 */
public class GetProducts {
	
	//Fields
	public List<Product> Products;
	public Error Error;
}
