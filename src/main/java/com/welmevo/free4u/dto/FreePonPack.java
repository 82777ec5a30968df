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
	 * A non-null exception (FreePonExceptionCalendar) takes priority for the localized text and
	 * the status. Shop and end date always come from parseFreePon, so that argument must not be
	 * null.
	 */
	public FreePonPack(ParseObject parseFreePon,ParseObject parseFreePonException)
	{
		 // The upper-cased language code is the key into the localized objects, e.g. "it" becomes
		 // "IT".
		 String lang=Locale.getDefault().getLanguage().toUpperCase();
		 if (lang==null)
		 {
			 lang="EN";
		 }

		 this.lang=lang;
				 		 
		 
		 if (parseFreePonException!=null)
		 {
			 poCurrent=parseFreePonException;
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
		return(getGenericField("imageFileName"));
	}

	public String getTitle() {
		return(getGenericField("title"));
	}

	public String getDescrizione() {
		return(getGenericField("description"));
	}



	public ParseObject getPoFreePonPack() {
		return poFreePonPack;
	}
	

	
	public String getEndDate() {
		
		
		return(Utility.formatDate(poFreePonPack.getDate("endDate"), "dd/MM/yyyy"));
		
	}

	
	/**
	 * The exception stores its status under a different key than the freePon.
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
