/*
 * Offers login by username and password, Facebook or Twitter through Parse, plus a link to
 * registration. onCreate wires the views of the home layout. Each login path shows the shared pd
 * progress dialog, runs a Parse login in the background and dismisses pd in its callback. On
 * success the user goes to DettaglioFreePonPackActivity when the launching intent carries an
 * idFreeponPack extra, which is passed on as objectId, and to UtenteCollegatoActivity otherwise.
 * New social-login users get their name, and for Facebook their id, copied onto the Parse user by
 * a background thread.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.facebook.android.Util;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import org.json.JSONObject;

public class SettingActivity extends Activity {
	/**
	 * Shared by all login paths: each click assigns a new dialog here and the matching callback
	 * dismisses it, so it must be set before the login call starts.
	 */
	private ProgressDialog pd;	
	String facebookId = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		System.gc();
		//set header tab
		Utility.SetHeadertab(this);
		Utility.SetTabBar(this,4);
		
		final ImageView btFacebook = (ImageView) findViewById(R.id.ivAccediFb);
		
		final EditText etUsername = (EditText) findViewById(R.id.etUsername);
		
		final EditText etPassword = (EditText) findViewById(R.id.etPassword);
		etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		final ImageView btTwitter = (ImageView) findViewById(R.id.ivAccediTw);
		
		final Button btLogin = (Button) findViewById(R.id.btnLogin);
		final Button btRegistrati =  (Button) findViewById(R.id.btnRegistrati);
		
		final Button btLogOut = new Button(this);
		btLogOut.setText(getString(R.string.LogOut));
		btLogOut.setVisibility(View.GONE);
		
		final Button btFreeponInstallato = new Button(this);
		btFreeponInstallato.setText("FreePon");
		
		btLogOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				logOut();
			}
		});
	
		
		btLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				String userName = etUsername.getText().toString();
				String password = etPassword.getText().toString();
				logIn(userName, password);
			}
		});
		
		btRegistrati.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			
				Intent i = new Intent(getBaseContext(), RegisterUserActivity.class);
				startActivity(i);
			}
		});
		
		btTwitter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The dialog is created before tw() so that pd is non-null when the login callback
				// dismisses it.
				pd = ProgressDialog.show(SettingActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.connessione_in_corso));
        		tw();
			}
		});
		
		btFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				pd = ProgressDialog.show(SettingActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.connessione_in_corso));
        		fb();
				
			}
		});

		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passes the result of the Facebook login screen to Parse so the login started in fb() can
	    // finish.
	    ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
	   
	}
	
	public void fb(){
		
		ParseFacebookUtils.logIn(this, new LogInCallback() {
			private Intent inte;

			@Override
			public void done(ParseUser user, ParseException err) {
				// The target is chosen before the user is checked: a pending idFreeponPack extra
				// leads to that pack's detail screen, otherwise to UtenteCollegatoActivity.
				if(getIntent().getStringExtra("idFreeponPack")!=null){
					
					inte = new Intent(getBaseContext(), DettaglioFreePonPackActivity.class);
					inte.putExtra("objectId",getIntent().getStringExtra("idFreeponPack"));
				}else{
					inte = new Intent(getBaseContext(), UtenteCollegatoActivity.class);
				}
				
				// A null user means the login produced no user; nothing is started, but the dialog
				// below is still dismissed.
				if (user == null) {
					Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.");
				} else if (user.isNew()) {
					Log.d("MyApp", "User signed up and logged in through Facebook!");
					// Only a newly created user triggers the profile copy; the activity starts
					// without waiting for it.
					getFacebookPropertyInBackground();
					startActivity(inte);
				} else {
					
					startActivity(inte);
					Log.d("MyApp", "User logged in through Facebook!");
					
				}
				pd.dismiss();
				
			}
		});
	}
	public void tw(){
		
		ParseTwitterUtils.logIn(this, new LogInCallback() {
			private Intent inte;

			@Override
			public void done(ParseUser user, ParseException e) {
				// Same target choice and user checks as in fb(); a new user gets the Twitter
				// screen name stored as name.
				if(getIntent().getStringExtra("idFreeponPack")!=null){
					
					inte = new Intent(getBaseContext(), DettaglioFreePonPackActivity.class);
					inte.putExtra("objectId",getIntent().getStringExtra("idFreeponPack"));
				}else{
					inte = new Intent(getBaseContext(), UtenteCollegatoActivity.class);
				}
				if (user == null) {
					Log.d("MyApp", "Uh oh. The user cancelled the Twitter login.");
					
				} else if (user.isNew()) {
					getTwitterNameInBackground();
					Log.d("MyApp", "User signed up and logged in through Twitter!");
					startActivity(inte);
				} else {
					Log.d("MyApp", "User logged in through Twitter!");
					startActivity(inte);
				}
				pd.dismiss();
				
			}
		});
		
	}
	
	public void logIn(String username, String password){
		
		pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.caricamento_in_corso));
		// The callback ignores both its user and its exception and decides from
		// ParseUser.getCurrentUser() instead.
		ParseUser.logInInBackground(username, password, new LogInCallback() {

			@Override
			public void done(ParseUser user, ParseException e) {
				utenteCorrente();
			}
		});
	}
	
	public void logOut(){
		// Clears the current Parse session, so later getCurrentUser() calls return null.
		ParseUser.logOut();
	}
	
	public void utenteCorrente(){
		
		// A non-null current user means a session exists; either way pd is dismissed, and a failed
		// login leaves the user on this screen.
		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser != null) {
			pd.dismiss();
			Intent inte;
			if(getIntent().getStringExtra("idFreeponPack")!=null){
				inte = new Intent(getBaseContext(), DettaglioFreePonPackActivity.class);
				inte.putExtra("objectId",getIntent().getStringExtra("idFreeponPack"));
			}else{
				inte = new Intent(getBaseContext(), UtenteCollegatoActivity.class);
			}
			startActivity(inte);
		} else {
			pd.dismiss();
			
		}
	}
	
	 /**
	  * Runs on its own thread and saves in the background; a failure is printed and the name is
	  * not saved.
	  */
	 private static void getTwitterNameInBackground() {
			new Thread() {
		    @Override
		    public void run() {
		      try {
		    	String screenName =ParseTwitterUtils.getTwitter().getScreenName();
		        ParseUser.getCurrentUser().put("name", screenName);
		        ParseUser.getCurrentUser().saveInBackground();
		      } catch (Exception e) {
		        e.printStackTrace();
		      }
		    }
		  }.start(); 
		}
	 private static void getFacebookPropertyInBackground() {
			new Thread() {
		    @Override
		    public void run() {
		      try {
		    	  // A blocking Graph API request for the current profile, hence the separate
		    	  // thread; any failure, including a missing id or name key, is printed and
		    	  // nothing is saved.
		    	  String response =ParseFacebookUtils.getFacebook().request("me");
		    
		    // Parse the response
		     	JSONObject json = Util.parseJson(response);
		     	String id = json.getString("id");
		     	String name = json.getString("name");
		        ParseUser.getCurrentUser().put("facebookId", id);
		        ParseUser.getCurrentUser().put("name", name);
		        ParseUser.getCurrentUser().saveInBackground();
		      } catch (Exception e) {
		        e.printStackTrace();
		      }
		    }
		  }.start(); 
		}
	@Override
	public void onBackPressed(){
		// Same back handling as the other screens: a jump to FreePonActivity with CLEAR_TOP and
		// NO_HISTORY.
		Intent i = new Intent(getBaseContext(), FreePonActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity(i);
	}
}
