/*
 * Opens the Pong demo screen as soon as it is created, then closes itself.
 */
package com.lordedex.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lordedex.demo.pong.PongActivity;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, PongActivity.class);
		startActivity(intent);
        // Finishing here keeps Back from the game returning to this empty screen.
        finish();
    }	
}
