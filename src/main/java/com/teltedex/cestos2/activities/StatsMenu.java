/*
 * Rebuilds the stats screen on every resume, because the values may have changed. onResume wires
 * the two navigation buttons, empties both columns, and adds one name/value row per stat through
 * addRow, which inflates stats_row into the left or right column. When there is no connection or
 * no user, nothing is wired or drawn.
 */
package com.teltedex.cestos2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltedex.cestos2.FriendListManager;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.utils.Achievements;
import com.swarmconnect.SwarmAchievement;

/**
 * Show user's stats as well as their game ratings
 */
public class StatsMenu extends CestosBaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(!cm.connected() || cm.user == null)
		{
			return;
		}

		((ImageButton)findViewById(R.id.rankings_button)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), RankingsMenu.class));
				// This screen is finished so that going back from the rankings does not return
				// here.
				finish();
			}
		});
		((ImageButton)findViewById(R.id.achievements_button)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), AchievementsMenu.class));
				finish();
			}
		});

		// Clear rows left from a previous resume
		((LinearLayout)findViewById(R.id.left_side)).removeAllViews();
		((LinearLayout)findViewById(R.id.right_side)).removeAllViews();

		// Show stats for the user
		int numFeats = 0;
		// Counts the unlocked entries in Achievements.list for the "Achievements Earned" row.
		for(SwarmAchievement a : Achievements.list)
		{
			if(a.unlocked) numFeats ++;
		}
		addRow("Username", cm.user.username, true);
		// Ratings are scaled to 0-1000 and truncated, so 0.8125 shows as 812.
		addRow("2 Player Skill (0-1000)", "" + ((int)(cm.user.rating[0] * (float)1000)), true);
		addRow("2 Player Games", ""+cm.user.games[0], true);
		addRow("3 Player Skill (0-1000)", "" + ((int)(cm.user.rating[1] * (float)1000)), true);
		addRow("3 Player Games", ""+cm.user.games[1], true);
		addRow("4 Player Skill (0-1000)", "" + ((int)(cm.user.rating[2] * (float)1000)), true);
		addRow("4 Player Games", ""+cm.user.games[2], true);
		addRow("Turns Played", ""+cm.user.turns, true);
		addRow("Achievements Earned", ""+numFeats, false);
		// A null array is shown as 0 rather than failing.
		addRow("Customizations", ""+(cm.user.customizations == null ? 0 : cm.user.customizations.length), false);
		addRow("Trophies", ""+(cm.user.collectables == null ? 0 : cm.user.collectables.length), false);
		addRow("Showcase Size", ""+cm.user.showcaseSize, false);
		addRow("Level", ""+cm.user.level, false);
		// XP is shown against level*100, so a level-3 user sees "x / 300".
		addRow("XP", cm.user.xp+" / "+cm.user.level*100, false);
		addRow("Win Streak", ""+cm.user.streak, false);
		addRow("Friends", ""+FriendListManager.friends.size(), false);
	}
	
	private void addRow(String name, String val, boolean left)
	{
		View v = View.inflate(getBaseContext(), R.layout.stats_row, null);
		((TextView)v.findViewById(R.id.name)).setText(name+":");
		((TextView)v.findViewById(R.id.val)).setText(""+val);
		
		// left picks the column: true adds the row to left_side, false to right_side.
		if(left)
		{
			((LinearLayout)findViewById(R.id.left_side)).addView(v);
		}
		else
		{
			((LinearLayout)findViewById(R.id.right_side)).addView(v);
		}
	}
}
