/*
 * Shows the about screen by inflating the bubbles_about layout when it is created.
 */
package eu.renlanix.bubbles;

import android.app.Activity;
import android.os.Bundle;

public class BubbleAbout extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bubbles_about);
	}
}
