package com.welmevo.free4u;

/**
 * Costanti dell'applicazione
 */
public class Costants {

	// permessi richiesti a Facebook per la condivisione di un FreePon
	public static final String[] FB_PERMISSIONS = { "publish_stream" };

}
