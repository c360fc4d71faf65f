/*
 * Shows the bubbles_main layout when created and puts one About item in the options menu;
 * returning true lets that menu appear.
 */
package eu.renlanix.bubbles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * Starts the app: shows the sheet of bubbles, with About in the options menu.
 */
public class Bubbles extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bubbles_main);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The item carries its own intent, so choosing it starts BubbleAbout with no selection
		// handler.
		menu.add(R.string.about).setIntent(new Intent(this, BubbleAbout.class));
		return true;
	}
}
