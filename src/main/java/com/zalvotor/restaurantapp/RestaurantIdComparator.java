/*
 * Compares restaurant ids as boxed Integers in ascending numeric order, adapting the raw
 * Comparator interface to the typed compareIds.
 */
package com.zalvotor.restaurantapp;

import java.util.Comparator;

/**
 * Orders boxed Integer ids ascending; both arguments must be non-null Integers.
 */
class RestaurantIdComparator implements Comparator
{
	final RestaurantDatabase database;
	
	public int compareIds(Integer id1, Integer id2)
	{
		return id1.compareTo(id2);
	}
	
	RestaurantIdComparator(RestaurantDatabase database)
	{
		super();
		this.database = database;
	}

	public int compare(Object id1, Object id2)
	{
		// A null or non-Integer argument throws; for example, compare(3, 7) returns a negative
		// value.
		return compareIds((Integer)id1, (Integer)id2);
	}
	
}
