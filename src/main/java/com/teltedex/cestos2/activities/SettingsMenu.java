/*
 * Settings screen. Each checkbox writes its new state straight to the matching Conf setter, and
 * onResume reloads every box from Conf's fields. Resetting the account goes through a confirmation
 * popup in which the user must type "reset". That sends PacketResetAccount and shows a
 * non-cancelable wait dialog, which stays up until the server answers with a PacketResetAccount;
 * the reply disconnects and closes the dialog. The upgrade button is shown only for Swarm guest
 * accounts.
 */
package com.teltedex.cestos2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.R;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketResetAccount;
import com.swarmconnect.Swarm;

public class SettingsMenu extends CestosBaseActivity {
	private EditText resetEntry;
	/**
	 * The wait dialog from reset(); it stays null until a reset has been confirmed, which is why
	 * handlePacket checks it before dismissing.
	 */
	private AlertDialog resettingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		((Button) findViewById(R.id.reset)).setTypeface(typeface);
		
		((ImageButton) findViewById(R.id.ignore)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Opens the ignore list and closes this screen rather than stacking it.
				startActivity(new Intent(getApplicationContext(), IgnoreMenu.class));
				finish();
			}
		});
		
		((Button) findViewById(R.id.reset)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				resetPopup();
			}
		});
		
		((CheckBox) findViewById(R.id.music_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean check) {
				// Each listener saves immediately; there is no separate save step.
				Conf.setMusic(check);
			}
		});
		
		((CheckBox) findViewById(R.id.fx_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean check) {
				Conf.setSound(check);
			}
		});
		
		((CheckBox) findViewById(R.id.vibe_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean check) {
				Conf.setVibration(check);
			}
		});
		
		((CheckBox) findViewById(R.id.lang_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean check) {
				Conf.setFilter(check);
			}
		});
		
		((CheckBox) findViewById(R.id.chat_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean check) {
				Conf.setChat(check);
			}
		});
		
		((CheckBox) findViewById(R.id.tips_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean check) {
				Conf.setTips(check);
			}
		});
		
		((CheckBox) findViewById(R.id.notifications_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean check) {
				Conf.setNotifications(check);
			}
		});
		
		((ImageButton) findViewById(R.id.upgrade)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Button is only visible for guest accounts; see onResume.
				Swarm.user.upgradeGuest();
			}
		});
	}
	
	/**
	 * Refreshes from Conf each time the screen comes forward. setChecked calls a box's listener
	 * when its state changes, so a box that differs from Conf writes the same value back.
	 */
	public void onResume() {
		super.onResume();
		
		((CheckBox) findViewById(R.id.music_checkbox)).setChecked(Conf.useMusic);
		((CheckBox) findViewById(R.id.fx_checkbox)).setChecked(Conf.useSound);
		((CheckBox) findViewById(R.id.vibe_checkbox)).setChecked(Conf.useVibration);
		((CheckBox) findViewById(R.id.lang_checkbox)).setChecked(Conf.useFilter);
		((CheckBox) findViewById(R.id.chat_checkbox)).setChecked(Conf.useChat);
		((CheckBox) findViewById(R.id.tips_checkbox)).setChecked(Conf.useTips);
		((CheckBox) findViewById(R.id.notifications_checkbox)).setChecked(Conf.useNotifications);
		
		if (Swarm.user.isGuestAccount()) {
			((ImageButton) findViewById(R.id.upgrade)).setVisibility(View.VISIBLE);
		} else {
			((ImageButton) findViewById(R.id.upgrade)).setVisibility(View.GONE);
		}
	}
	
	public boolean handlePacket(Packet packet) {
		// Defaults to true so a reset reply counts as handled; every other packet goes to the base
		// handler.
		boolean result = true;
		
		if (packet instanceof PacketResetAccount) {
			// Any PacketResetAccount reply is taken as a finished reset; the connection is closed
			// first, then the wait dialog is closed if one is open.
			cm.disconnect("Account Reset");
			if (resettingDialog != null) {
				resettingDialog.dismiss();
			}
		} else {
			result = super.handlePacket(packet);
		}
		
		return result;
	}
	
	private void reset() {
		// The request is sent before the dialog is built. Because the dialog is not cancelable,
		// the user waits until handlePacket dismisses it.
		cm.sendPacket(new PacketResetAccount());
		resettingDialog = new AlertDialog.Builder(this)
		.setTitle("Resetting...")
		.setMessage("Please Wait...")
		.setCancelable(false)
		.create();
		
		resettingDialog.show();
	}
	
	private void resetPopup() {
		View popup = View.inflate(getApplicationContext(), R.layout.reset_popup, null);
		// Kept in a field so the positive-button listener can read the text typed into this popup.
		resetEntry = (EditText) popup.findViewById(R.id.reset_entry);
		AlertDialog popupDialog = new AlertDialog.Builder(this)
		.setTitle("Reset Account?")
		.setMessage("Note: This is NON-REVERSIBLE\nIf you want to reset your account, type 'reset' below.")
		.setView(popup)
		.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The match ignores case, so "RESET" also works; any other text cancels with a
				// toast and sends nothing.
				if (resetEntry.getText().toString().equalsIgnoreCase("reset")) {
					reset();
				} else {
					Toast.makeText(getApplicationContext(), "You didn't type 'reset', canceled.", Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setNegativeButton("Cancel", null)
		.create();
		
		popupDialog.show();
	}
}
