package com.welmevo.free4u.dto;

import com.welmevo.free4u.Utility;
import com.parse.ParseObject;

import java.util.Locale;

public class FreePonPack {

	
	private String lang;
	private ParseObject poFreePonPack;//freePon
	private ParseObject poShop;
	private ParseObject poCurrent;//freePon o ...Exception
	private Boolean isExtra;
	

	/**
	 * A non-null detail takes priority for the localized text and the status. Shop and end date
	 * always come from parseFreePon, so that argument must not be null.
	 */
	public FreePonPack(ParseObject parseFreePon,ParseObject parseFreePonDetail)
	{
		 // The upper-cased language code is the key into the localized objects, e.g. "it" becomes
		 // "IT".
		 String lang=Locale.getDefault().getLanguage().toUpperCase();
		 if (lang==null)
		 {
			 lang="EN";
		 }

		 this.lang=lang;
				 		 
		 
		 if (parseFreePonDetail!=null)
		 {
			 poCurrent=parseFreePonDetail;
			 isExtra=true;
		 }
		 else
		 {
			 poCurrent=parseFreePon;
			 isExtra=false;
		 }
		 
		 poShop=parseFreePon.getParseObject("shop");
		 
		 poFreePonPack=parseFreePon;
		 
	}
// Reads the localized text of the given related object, keyed by language code
private String getGenericField(String nomeCampo)
{
	return(poCurrent.getParseObject(nomeCampo)!= null ? poCurrent.getParseObject(nomeCampo).getString(lang) : null);

}
	public String getImageFileName() {
		String nomeCampo="imageFileName";
		return(getGenericField(nomeCampo));
	}

	public String getTitle() {
		String nomeCampo="title";
		return(getGenericField(nomeCampo));
	}

	public String getDescrizione() {
		String nomeCampo="description";
		return(getGenericField(nomeCampo));
	}



	public ParseObject getPoFreePonPack() {
		return poFreePonPack;
	}
	

	
	public String getEndDate() {
		
		
		String nomeCampo="endDate";
		return(Utility.formatDate(poFreePonPack.getDate(nomeCampo), "dd/MM/yyyy"));
		
	}

	
	/**
	 * The detail object stores its status under a different key than the freePon.
	 */
	public String getStatus() {
		String nomeCampo="statusFlag";
		if (isExtra)
		{
			nomeCampo="flagStatus"; 
		}
		return(poCurrent.getString(nomeCampo));
		
	}

	public ParseObject getPoShop() {
		return poShop;
	}

	 

	 
}
