/*
 * Wires each menu button to start its screen without finishing this one, so Back returns here; the
 * Swarm button opens the Swarm dashboard instead.
 */
package com.teltedex.cestos2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.teltedex.cestos2.R;
import com.swarmconnect.Swarm;

/**
 * The hub: each button opens the screen it names.
 */
public class MainMenu extends CestosBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		opens(R.id.play, PlayMenu.class);
		opens(R.id.character, CharacterMenu.class);
		opens(R.id.stats, StatsMenu.class);
		opens(R.id.social, FriendsMenu.class);
		findViewById(R.id.swarm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Swarm.showDashboard();
			}
		});
	}

	/**
	 * The click listener captures screen and starts it from the application context.
	 */
	private void opens(int buttonId, final Class<?> screen) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), screen));
			}
		});
	}
}
