package com.welmevo.free4u.activities;

import com.parse.ParseObject;

/**
 * Holder for a single shop ParseObject; the constructor argument is ignored.
 */
public class ShopWindow{
	private ParseObject objectIdShop;
	
	/**
	 * metodo che torna lo shop
	 * */
	public ParseObject getObjectIdShop() {
		return objectIdShop;
	}
	
	/**
	 * metodo che setta lo shop
	 * */
	public void setObjectIdShop(ParseObject objectIdShop) {
		this.objectIdShop = objectIdShop;
	}
	/**
	 * Costruttore di classe
	 * @param theClassName nome della classe (non utilizzato)
	 * */
	public ShopWindow(String theClassName){
		super();
	}
	
}
