/*
 * A plain holder of an image's ID, title and path, all kept as strings.
 */
package com.calriria.lifepics.webservices.entities;

/**
 * Entity class for an uploaded image of a cart item.
 */
public class Image {
	
	//Fields
	public String ImageID;
	public String ImageTitle;
	public String Path;
}
