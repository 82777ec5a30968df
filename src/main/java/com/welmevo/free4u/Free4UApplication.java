package com.welmevo.free4u;

import android.app.Application;
import android.location.Location;

import com.welmevo.free4u.activities.ShopWindow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Application class: holds the values the screens share and readies the image loader used by the
 * adapters.
 */
public class Free4UApplication extends Application {

	// ultima posizione nota del dispositivo
	public static Location location = null;
	// livelli di disponibilita' ordinati per minNumberOfItems
	public static List<ParseObject> listAvailability = new ArrayList<ParseObject>();
	// shop selezionato, letto dalla galleria dello shop
	public static ShopWindow sw = new ShopWindow("ShopWindow");
	// intestazioni della lista dei miei FreePon
	public static boolean header = false;
	public static String stato = " ";
	// condizioni generali (URL-encoded), decodificate dal dettaglio
	public static String condizioneGenerali = " ";
	public static String FILES_DIR = null;
	// profilo utente
	public static String email = null;
	public static String citta = null;
	public static String impiego = null;
	public static Date nascita = null;
	// raggio di ricerca in km; 0 = non impostato (lo Splash lo porta a 999)
	public static double distanzakm = 0;
	// posizione dell'indirizzo cercato; 0 = nessuna ricerca
	public static double latSearch = 0;
	/**
	 * Read together with latSearch; both stay 0 until an address search sets them.
	 */
	public static double longSearch = 0;
	// FreePon appena usato: il dettaglio nasconde i tasti
	public static boolean usatoFreepon = false;
	// codice lingua maiuscolo, es. "IT"
	public static String lang = Locale.getDefault().getLanguage().toUpperCase();

	@Override
	public void onCreate() {
		super.onCreate();

		// Read again when the application process starts, so it follows the device locale at that
		// time; a language "it" gives "IT".
		lang = Locale.getDefault().getLanguage().toUpperCase();

		// Universal Image Loader deve essere inizializzato prima di displayImage; una
		// configurazione di un'istanza precedente dell'applicazione viene sostituita
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
		// The default configuration is built from the application context, which lives as long as
		// the process and holds no activity.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
