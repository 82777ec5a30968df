/*
 * Lets the user pick which Parse backend the app talks to before the rest of it starts. Each of
 * the two buttons initializes Parse with its own application ID and client key pair. Both then
 * initialize the Facebook and Twitter helpers with the same values and open SplashActivity.
 */
package com.welmevo.free4u.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welmevo.free4u.R;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;

public class SceltaDbActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scelta_db);
		final Button btnSviluppo=(Button)findViewById(R.id.btnSviluppo);
		final Button btnCollaudo=(Button)findViewById(R.id.btnCollaudo);
		
		btnSviluppo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Parse.initialize has to run before any other Parse call, so it happens here,
				// before SplashActivity is started.
				Parse.initialize(SceltaDbActivity.this, "YOUR_DEV_PARSE_APPLICATION_ID","YOUR_DEV_PARSE_CLIENT_KEY");
				 ParseFacebookUtils.initialize("YOUR_FACEBOOK_APP_ID");
				 ParseTwitterUtils.initialize("YOUR_TWITTER_CONSUMER_KEY","YOUR_TWITTER_CONSUMER_SECRET");
				 
				Intent i = new Intent(getBaseContext(), SplashActivity.class);
				startActivity(i);

				
			}
		});
		
		btnCollaudo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same sequence as btnSviluppo; only the Parse application ID and client key
				// differ.
				Parse.initialize(SceltaDbActivity.this, "YOUR_TEST_PARSE_APPLICATION_ID","YOUR_TEST_PARSE_CLIENT_KEY");
				 ParseFacebookUtils.initialize("YOUR_FACEBOOK_APP_ID");
				 ParseTwitterUtils.initialize("YOUR_TWITTER_CONSUMER_KEY","YOUR_TWITTER_CONSUMER_SECRET");
				Intent i = new Intent(getBaseContext(), SplashActivity.class);
				startActivity(i);
	
			}
	});
	}

}
