/*
 * Geocodes free text typed by the user and lists the matches in a dialog. Tapping btnCerca calls
 * getAddress, which asks Geocoder for up to 100 matches. Each Address is flattened into a map
 * holding its joined address lines and its coordinates. When at least one match exists, the
 * reusable dialog's ListView is filled through ListSearchAdapter. The fields keep the last
 * search's results between taps.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.welmevo.free4u.components.ListSearchAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends Activity{
	private List<Address> address;
	private List<Map<String,Object>> listAddress;
	private Map<String, Object>mapAddress;
	private EditText edSearch;
	private Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		System.gc();
		//set header tab
		Utility.SetHeadertab(this);
		Utility.SetTabBar(this,1);
		edSearch = (EditText)findViewById(R.id.edText);
		Button btnCerca = (Button)findViewById(R.id.btnCerca);
		dialog = new Dialog(this);
		
		btnCerca.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getAddress();
				
			}
		});
	}

	private void getAddress(){ 
		Geocoder geocoder = new Geocoder(getBaseContext());
        
        address = null;
        
        try {
            // On IOException the address stays null; the loop below checks for null, so the list
            // ends empty and no dialog appears.
            address = geocoder.getFromLocationName(edSearch.getText().toString(), 100);

        }catch (IOException e) {
            e.printStackTrace();
        }
        listAddress = new ArrayList<Map<String,Object>>();
        for (int i=0; address!=null && i<address.size(); i++){
        	 mapAddress = new HashMap<String, Object>();
            Address indirizzo = address.get(i);
            String indi="";
            // getMaxAddressLineIndex is inclusive, hence <=. Example: lines "Via Roma 1" and
            // "Milano" build "Via Roma 1, Milano, ", which is trimmed below to "Via Roma 1,
            // Milano".
            for (int j=0;j<=indirizzo.getMaxAddressLineIndex();j++){
            	indi+=indirizzo.getAddressLine(j)+", ";
            }
            // drop the trailing ", "
            mapAddress.put("indirizzo",indi.length()>=2 ? indi.substring(0,indi.length()-2) : indi);
            mapAddress.put("latitudine",indirizzo.getLatitude());
            mapAddress.put("longitudine",indirizzo.getLongitude());
            
            listAddress.add(mapAddress);
        }
        // With no matches the dialog is left unshown.
        if(listAddress.size()>0){
        // The same Dialog instance is reused; setting its content view again on each search
        // replaces the previous list.
        dialog.setContentView(R.layout.search_dialog);
        dialog.setTitle("Elenco Ricerca");
        ((ListView) dialog.findViewById(R.id.lvCercaDialog)).setAdapter(new ListSearchAdapter(this, listAddress,
        		R.layout.row_address, new String[] { "indirizzo" }, new int[] { R.id.tvAddress }, this));
        dialog.show();
        }
   
      
    }

	@Override
	public void onBackPressed(){
		Intent i = new Intent(getBaseContext(), FreePonActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity(i);
	}
}
