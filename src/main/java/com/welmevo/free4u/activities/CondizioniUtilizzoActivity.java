/*
 * Shows the use conditions passed in the "useConditions" intent extra as HTML inside a WebView,
 * and closes on back.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;

//Activity per visualizzare le condizioni d'uso del FreePon
public class CondizioniUtilizzoActivity extends Activity
{
	private String condizioniUso;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.condizioni);
		
		System.gc();
		Utility.SetHeadertab(this);
		
		if(getIntent().getStringExtra("useConditions")!= null)
		{
			condizioniUso = getIntent().getStringExtra("useConditions");
		}
		
		WebView wv = (WebView) findViewById(R.id.wvCondizioni);
		// A null or empty extra leaves the WebView blank. With a null base URL, relative links or
		// images in the HTML have nothing to resolve against.
		if(condizioniUso != null && !condizioniUso.equals(""))
			wv.loadDataWithBaseURL(null, condizioniUso, "text/html", "UTF-8", null);
		
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
	

}
