/*
 * Pairs the model Stores that were found with an Error field.
 */
package com.calriria.lifepics.webservices.entities;

import com.calriria.lifepics.model.purchases.Store;

import java.util.List;

/**
 * Entity class for the result of a store search.
 */
public class GetStores {
	
	//Fields
	public List<Store> Stores;
	public Error Error;
}
