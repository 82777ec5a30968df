/*
 * Loads Availability records from Parse, with their description included and sorted by ascending
 * minNumberOfItems, into the shared Free4UApplication.listAvailability list, reading the cache
 * before the network.
 */
package com.welmevo.free4u.dto;

import com.welmevo.free4u.Free4UApplication;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;

public class Avaibility {
	
	String descrizione = null;

	public Avaibility(String theAvaibility)
	{
		
	}
	
	public void getAvaibility()
	{
		ParseQuery<ParseObject> pq = ParseQuery.getQuery("Availability");
		pq.include("description");
		pq.orderByAscending("minNumberOfItems");
		pq.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		// The list is reset first, so a failed query leaves it empty rather than holding the
		// previous contents.
		Free4UApplication.listAvailability = new ArrayList<ParseObject>();
		try {
			Free4UApplication.listAvailability = pq.find();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
