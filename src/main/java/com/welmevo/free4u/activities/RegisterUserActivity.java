/*
 * Builds a sign-up form in code and registers a new Parse user from it. onCreate inflates the
 * login_mail layout and appends username, password and email fields plus a button to its llLogin
 * container. The button hands the three texts to registrazione. registrazione shows a progress
 * dialog and signs up in the background. Its callback either opens UtenteCollegatoActivity or
 * shows an alert whose Italian error text is chosen from the exception code. Back navigation is
 * replaced by a jump to FreePonActivity.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class RegisterUserActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_mail);
		System.gc();
		//set header tab
		Utility.SetHeadertab(this);
		Utility.SetTabBar(this,5);
		LinearLayout llLogin = (LinearLayout) findViewById(R.id.llLogin);
		
		final Button btRegistrati = new Button(this);
		btRegistrati.setText(getString(R.string.Registrati));
		
		final EditText etUsername = new EditText(this);
		etUsername.setHint("Username");
		
		final EditText etPassword = new EditText(this);
		etPassword.setHint("Password");
		// Masks the typed characters; the username and email fields show plain text.
		etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		final EditText etEmail = new EditText(this);
		etEmail.setHint("Email");

		llLogin.addView(etUsername);
		llLogin.addView(etPassword);
		llLogin.addView(etEmail);
		llLogin.addView(btRegistrati);
		
		btRegistrati.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Concatenating with an empty string turns the Editable into a String; an empty
				// field yields an empty string, which is passed on as is.
				String username = ""+etUsername.getText();
				String password = ""+etPassword.getText();
				String email = ""+etEmail.getText();
				registrazione(username,password,email);
			}
		});
	}
	
	public void registrazione(String username,String password,String email){
		ParseUser user = new ParseUser();
		user.setUsername(username);
		user.setPassword(password);
		user.setEmail(email);
		
		// Shown before the sign-up starts and dismissed first thing in the callback, so it closes
		// on success and on failure alike.
		final ProgressDialog progress = ProgressDialog.show(RegisterUserActivity.this, getString(R.string.app_name), getString(R.string.download_incorso));
		
		user.signUpInBackground(new SignUpCallback() {
			public void done(com.parse.ParseException e) {
				progress.dismiss();
				if (e == null) {
					Log.i("1","Hooray! Let them use the app now.");
					Intent i1 = new Intent(getBaseContext(), UtenteCollegatoActivity.class);
					startActivity(i1);
				} else {
					Log.i("2","Sign up didn't succeed. Look at the ParseException to figure out what went wrong");
					String error = "";
					// Codes 202, 203 and 100 get fixed Italian messages (username taken, email
					// taken, no connection); any other code falls back to the exception's own
					// message.
					switch (e.getCode()) {

					case 202:
						error = "Nome utente già in uso";
						break;
					case 203:
						error = "Email già in uso";
						break;
					case 100:
						error = "Connessione non disponibile";
						break;
					default:
						error = e.getMessage();
						break;
					}
					new AlertDialog.Builder(RegisterUserActivity.this).setTitle(R.string.app_name)
					.setMessage("Erorre:\n"+error)
					
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					})
					.show();
				}
			}
		});
	}
	@Override
	public void onBackPressed(){
		// Starts FreePonActivity instead of the default back behaviour; CLEAR_TOP finishes the
		// activities above an existing instance of it, and NO_HISTORY keeps the started activity
		// off the back stack once the user leaves it.
		Intent i = new Intent(getBaseContext(), FreePonActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity(i);
	}


}
