/*
 * Shows a FreePon as a QR code of its detail objectId, together with shop text and a unique code
 * loaded from Parse. It also lets the user redeem the FreePon after typing its PIN. onCreate shows
 * a progress dialog and queries FreePonDetail by id. The query callback stores uniqueCode, fills
 * the labels through caricaTextView and closes the dialog. Meanwhile the QR bitmap is drawn
 * synchronously. The redeem button opens a PIN prompt, and a match calls usaFreePon, which runs
 * the "useFreepon" cloud function. A true result sets Free4UApplication.usatoFreepon and finishes
 * the activity.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmevo.free4u.Free4UApplication;
import com.welmevo.free4u.QRCodeEncoder;
import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This activity turns the users FreePon in a QR code image
 */
public final class EncoderActivity extends Activity {

  private static final String TAG = EncoderActivity.class.getSimpleName();
  /**
   * Progress dialog shared between the detail query in onCreate and the cloud call in usaFreePon;
   * each shows a new one and dismisses it in its callback.
   */
  private ProgressDialog pd;
  /**
   * Filled only by the FreePonDetail query callback; it stays null if the query fails or finds
   * nothing.
   */
  private String uniqueCode;
  /**
   * Parameter map for the cloud function; it is cleared before each call, so only freeponDetailId
   * is sent.
   */
  private Map<String, Object> mp = new HashMap<String, Object>();
  /**
   * A new EditText is built each time the PIN dialog opens; the confirm handler reads this field.
   */
  private EditText etPinCode;
  /**
   * Holds the Boolean returned by the "useFreepon" cloud function.
   */
  private Boolean rit;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.encoder); 
    
    System.gc();
	Utility.SetHeadertab(this);
	
	if(getIntent().getStringExtra("freepon")!= null)
	{
		// Chooses the highlighted tab. A present "tagId" always gives tab 3. Without it, the tab
		// is 2 when a "freepon" extra exists and 4 otherwise.
		Utility.SetTabBar(this, getIntent().getStringExtra("tagId")==null ? 2 : 3);
	}
	else
	{
		Utility.SetTabBar(this, getIntent().getStringExtra("tagId")==null ? 4 : 3);
	}
	
	// Dismissed inside the detail query callback, which runs only when "objectIdDetail" is
	// present.
	pd = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.caricamento_in_corso));
	
	if(getIntent().getStringExtra("objectIdDetail")!= null)
	{
		ParseQuery<ParseObject> fpd = new ParseQuery<ParseObject>("FreePonDetail");
		fpd.whereEqualTo("objectId", getIntent().getStringExtra("objectIdDetail"));
		// CACHE_ELSE_NETWORK answers from the local cache when an entry exists and goes to the
		// network otherwise. Cached results count for at most 3600000 ms, one hour.
		fpd.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		fpd.setMaxCacheAge(3600000);
		fpd.findInBackground(new FindCallback<ParseObject>()
		{
			@Override
			public void done(List<ParseObject> list, ParseException e)
			{
				if(e == null)
				{
					// The query filters on objectId, so it matches at most one object; if several
					// came back, the last one's code would win.
					for(ParseObject o : list)
					{
						uniqueCode = o.getString("uniqueCode"); 
					}
				}
				// Runs on success and on error alike, so the labels always get filled; after an
				// error the unique code shows as empty.
				caricaTextView();
				pd.dismiss();
			}
		});
	}
   
    WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();

    // QR code size: 5/8 of the smaller screen side
    int width = display.getWidth();
    int height = display.getHeight();
    // The QR side is 5/8 of the shorter screen side. For example, 720 x 1280 gives 720 * 5 / 8 =
    // 450 px.
    int smallerDimension = width < height ? width : height;
    smallerDimension = smallerDimension * 5 / 8;

    try 
    {
    	//genero il qr code con l'objectId del dettaglio
      QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(getIntent().getStringExtra("objectIdDetail"),
                                                      null,
                                                      "TEXT-TYPE",
                                                      BarcodeFormat.QR_CODE.toString(),
                                                      smallerDimension);
      Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
      ImageView view = (ImageView) findViewById(R.id.image_view);
      view.setImageBitmap(bitmap);
      TextView contents = (TextView) findViewById(R.id.contents_text_view);
      contents.setText(qrCodeEncoder.getDisplayContents());
      setTitle(getString(R.string.app_name) + " - " + qrCodeEncoder.getTitle());
    } catch (WriterException e) {
      // If encoding fails, the error is only logged, and the image and contents views keep their
      // layout defaults.
      Log.e(TAG, "Could not encode barcode", e);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Could not encode barcode", e);
    }
    
    Button btnCondizioni = (Button) findViewById(R.id.btnCondizioniUtilizzo);
    
    btnCondizioni.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent i = new Intent(getBaseContext(), CondizioniUtilizzoActivity.class);
			if(getIntent().getStringExtra("useConditions")!= null)
			{
				i.putExtra("useConditions", getIntent().getStringExtra("useConditions"));
			}
			i.putExtra("objectId", getIntent().getStringExtra("objectId"));
			i.putExtra("freepon", getIntent().getStringExtra("freepon"));
			i.putExtra("tagId", getIntent().getStringExtra("tagId"));
			startActivity(i);
		}
	});
    
    Button btnUtilizzaFreePon = (Button) findViewById(R.id.btnUtilizzaFreePon);
    
    btnUtilizzaFreePon.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(EncoderActivity.this);
			ad.setTitle(getResources().getString(R.string.immetti_pincode));
			etPinCode = new EditText(EncoderActivity.this);
	    	ad.setView(etPinCode);
	    	etPinCode.setInputType(InputType.TYPE_CLASS_TEXT);
	    	etPinCode.setImeOptions(EditorInfo.IME_ACTION_DONE);

			ad.setPositiveButton(getResources().getString(R.string.conferma), new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int arg1)
	            {
	            	if(etPinCode.getText()!= null)
	            	{
	            		// The typed text must equal the "pin" extra exactly, including case.
	            		if(etPinCode.getText().toString().equals(getIntent().getStringExtra("pin").toString()))
		            	{
	            			dialog.cancel();
		                    // Hides the soft keyboard the PIN field opened, since the dialog is
		                    // being closed.
		                    InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		                    mgr.hideSoftInputFromWindow(etPinCode.getWindowToken(), 0);
		                    
		                    usaFreePon();
		            	}
	            		else
			            {
			            	dialog.cancel();
			            	AlertDialog.Builder ale = new AlertDialog.Builder(EncoderActivity.this);
			        		ale.setTitle(getResources().getString(R.string.app_name));
			        		ale.setMessage(getResources().getString(R.string.pin_errato));
			        		ale.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			        		{
			        		    public void onClick(DialogInterface dialog, int arg1)
			        		    {
			        		    	dialog.cancel();
			        		    }
			        		});
	
			        		ale.create();
			        		ale.show();
			            }
	            	}
	            	else
	            	{
	            		dialog.cancel();
		            	// A null text shows the wrong-PIN message as a toast rather than as the
		            	// dialog used for a mismatch.
		            	Toast.makeText(EncoderActivity.this, getResources().getString(R.string.pin_errato), Toast.LENGTH_LONG).show();
	            	}
	               
	            }
	        });
			
			ad.setNegativeButton(getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() 
	    	{
				public void onClick(DialogInterface dialog,int which)
				{
					dialog.cancel();
				}
	    	});
		    
		    final AlertDialog al = ad.create();
		    al.dismiss();
		    al.show();
		}
	});
  }
  
 
  
  private void caricaTextView()
  {
    String titolo ="";
    if(getIntent().getStringExtra("title") != null)
	{
		// Each label is upper-cased when present and an empty string otherwise, so the setText
		// calls below never get null.
		titolo = getIntent().getStringExtra("title").toUpperCase();
	}
    
    String nomeLocale = "";
    if(getIntent().getStringExtra("nomelocale") != null)
	{
    	nomeLocale = getIntent().getStringExtra("nomelocale").toUpperCase();
	}
    
    String indirizzo = "";
    if(getIntent().getStringExtra("indirizzo") != null)
	{
    	indirizzo = getIntent().getStringExtra("indirizzo").toUpperCase();
	}
    
    String validita = "";
    if(getIntent().getStringExtra("enddate") != null)
	{
    	validita = getIntent().getStringExtra("enddate").toUpperCase();
	}
    
    String objectIdDetail ="";
    if(getIntent().getStringExtra("objectIdDetail")!= null)
	{
    	objectIdDetail = getIntent().getStringExtra("objectIdDetail");
	}
    //set dei dati
    
    TextView tvNomeLocale = (TextView) findViewById(R.id.tvNomeLocale);
	TextView tvIndirizzo = (TextView) findViewById(R.id.tvIndirizzo);
	TextView tvValidita = (TextView) findViewById(R.id.tvValidita);
	TextView tvNomeLocaleBasso = (TextView) findViewById(R.id.tvNomeLocaleBasso);
	TextView tvUniqueCode = (TextView) findViewById(R.id.tvUniqueCode);
    
	tvNomeLocale.setTypeface(Utility.setFont(this));
	tvNomeLocale.setText(titolo);
	
	tvNomeLocaleBasso.setTypeface(Utility.setFont(this));
	tvNomeLocaleBasso.setText(nomeLocale);
	
	tvIndirizzo.setTypeface(Utility.setFont(this));
	tvIndirizzo.setText(indirizzo);
	
	tvValidita.setTypeface(Utility.setFont(this));
	// The validity line is the fino_al resource upper-cased, then a space and the end date, e.g.
	// "... 31/12".
	tvValidita.setText(getResources().getString(R.string.fino_al).toUpperCase()+" "+validita);
	
	// Splits the code into groups of 4, 3 and 3 characters, e.g. "1234567890" becomes "1234 567
	// 890". A non-null uniqueCode needs at least 10 characters for these substring calls.
	String uni = uniqueCode == null ? "" : uniqueCode.substring(0, 4)+" "+uniqueCode.substring(4, 7)+" "+uniqueCode.substring(7, 10);
	tvUniqueCode.setTypeface(Utility.setFont(this));
	tvUniqueCode.setText(uni);
  }
  
  private void usaFreePon()
  {
	  // Redeems only when a detail id exists; otherwise the confirm does nothing beyond closing
	  // the dialog.
	  if(getIntent().getStringExtra("objectIdDetail") != null)
	  {
		  mp.clear();
		  
		  pd = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.caricamento_in_corso));
		  
		  mp.put("freeponDetailId", getIntent().getStringExtra("objectIdDetail"));
		  
		  // The cloud function gets the detail id as "freeponDetailId" and is expected to return a
		  // Boolean. The callback runs on the main thread, so it can show toasts and finish the
		  // activity.
		  ParseCloud.callFunctionInBackground("useFreepon", mp, new FunctionCallback<Object>()
		  {
			  @Override
			  public void done(Object object, ParseException exception)
			  {
				  if(exception == null)
				  {
					  if(object!= null)
					  {
						  // true marks the FreePon as used app-wide through the static flag and
						  // closes this screen; false shows a generic error toast and keeps the
						  // screen open.
						  rit = ((Boolean)object);
						  
						  if (rit)
						  {
							  pd.dismiss();
							  Free4UApplication.usatoFreepon = true;
							  EncoderActivity.this.finish();
						  }
						  else
						  {
							  Toast.makeText(EncoderActivity.this, getResources().getString(R.string.msg_errore), Toast.LENGTH_SHORT).show();
						  }
			  		  }	   
				  }
				  else
				  {
					  //salvo quello selezionato
					  ParseObject freePonDetail = ParseObject.createWithoutData("FreePonDetail", getIntent().getStringExtra("objectIdDetail"));
					  // saveEventually queues the save of this id-only reference, and Parse sends
					  // it when a connection is available.
					  freePonDetail.saveEventually();
					  
					  // The Parse error code is compared as a string. Codes -1 to -4 each show the
					  // same generic error toast, and any other code shows nothing.
					  String err = String.valueOf(exception.getCode());
			    		  
					  if(err.equals("-1"))
					  {
						  Toast.makeText(EncoderActivity.this, getResources().getString(R.string.msg_errore), Toast.LENGTH_SHORT).show();
					  }
			    	  
					  if(err.equals("-2"))
					  {
						  Toast.makeText(EncoderActivity.this, getResources().getString(R.string.msg_errore), Toast.LENGTH_SHORT).show();
					  }
			    		 
					  if(err.equals("-3"))
					  {
						  Toast.makeText(EncoderActivity.this, getResources().getString(R.string.msg_errore), Toast.LENGTH_SHORT).show();
					  }
					  
					  if(err.equals("-4"))
					  {
						  Toast.makeText(EncoderActivity.this, getResources().getString(R.string.msg_errore), Toast.LENGTH_SHORT).show();
					  }
				  }
				  
				  // Reached on every path, so the progress dialog closes even when the result is
				  // null or an error.
				  pd.dismiss();
			  }
		  });
	  }
  }
  
  @Override
	public void onBackPressed()
	{
		// Passes objectId, freepon and tagId back so the detail pack screen can rebuild itself.
		// The flags clear activities above it and keep it out of history.
		Intent i = new Intent(getBaseContext(), DettaglioFreePonPackActivity.class);
		i.putExtra("objectId", getIntent().getStringExtra("objectId"));
		i.putExtra("freepon", getIntent().getStringExtra("freepon"));
		i.putExtra("tagId", getIntent().getStringExtra("tagId"));
		i.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
  

}
