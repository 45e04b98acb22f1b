/*
 * Shows the achievement list on the left and a detail panel on the right, both read from
 * Achievements.list. Tapping a row fills the panel with its title, description, points and a coin
 * value of points × 20. On resume, when connected with a non-null user, the first row is clicked
 * after 500 ms so the panel is not left blank. Two buttons switch to the rankings or stats screen
 * and finish this one.
 */
package com.teltedex.cestos2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltedex.cestos2.R;
import com.teltedex.cestos2.utils.Achievements;
import com.teltedex.cestos2.utils.Customization;
import com.swarmconnect.SwarmAchievement;

import java.text.NumberFormat;

public class AchievementsMenu extends CestosBaseActivity {
	
	private ListView list = null;
	private FeatAdapter adapter = null;
	NumberFormat nf;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This is set up before the adapter is attached, since getView formats coin values with
		// it. With grouping on, 50 points becomes 1,000 coins in an English locale.
		nf=NumberFormat.getInstance();
		nf.setGroupingUsed(true);
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.achievements);

        ((ImageButton) findViewById(R.id.rankings_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), RankingsMenu.class));
				finish();
			}
		});
        
        ((ImageButton) findViewById(R.id.stats_button)).setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), StatsMenu.class));
				finish();
			}
		});
        
        adapter = new FeatAdapter();
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// The position indexes Achievements.list directly, the same list the adapter's
				// rows come from.
				LinearLayout right = (LinearLayout) findViewById(R.id.right_side);
				SwarmAchievement a = Achievements.list.get(position);
				((TextView) right.findViewById(R.id.name)).setText(a.title);
				((TextView) right.findViewById(R.id.coins)).setText(nf.format(a.points * 20) + " coins");
				((TextView) right.findViewById(R.id.coins_bottom)).setText(""+nf.format(a.points * 20));
				((TextView) right.findViewById(R.id.feat_description)).setText(a.description);
				((TextView) right.findViewById(R.id.of_points)).setText("" + a.points);
				// The status text and icon match the row's, but the panel gets no background
				// change.
				if (a.unlocked) {
					((TextView) right.findViewById(R.id.unlock_date)).setText("Unlocked!");
					((ImageView) right.findViewById(R.id.icon)).setImageResource(R.drawable.achievement_icon_on);
				} else {
					((TextView) right.findViewById(R.id.unlock_date)).setText("Not Achieved");
					((ImageView) right.findViewById(R.id.icon)).setImageResource(R.drawable.achievement_icon_off);
				}
			}
        });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// cm comes from CestosBaseActivity, and the auto-select only runs when both checks pass.
		if (cm.connected() && cm.user != null) {
			list.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The size is checked again when the delayed task runs. performItemClick sends
					// position 0 to the item listener above, which fills the panel.
					if (Achievements.list.size() > 0) list.performItemClick((ListView) findViewById(R.id.list), 0, R.layout.achievement_row);
				}
			}, 500);
		}
	}
	
	/**
	 * No items are added to this adapter; getCount and getView read Achievements.list instead, so
	 * the Customization element type holds nothing here.
	 */
	class FeatAdapter extends ArrayAdapter<Customization> {
    	
    	public FeatAdapter() { super(getApplicationContext(), R.layout.achievement_row); }
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row = convertView;
    		// Recycled rows are reused, so the background, text and icon are all set on every
    		// call; this keeps nothing from the previously shown achievement.
    		if (row == null) row = View.inflate(getBaseContext(), R.layout.achievement_row, null);
    		
    		SwarmAchievement a = Achievements.list.get(position);
    		((TextView) row.findViewById(R.id.name)).setText(a.title);
    		((TextView) row.findViewById(R.id.coins)).setText(nf.format(a.points * 20) + " coins");
    		
    		if (a.unlocked) {
    			((LinearLayout) row.findViewById(R.id.holder)).setBackgroundResource(R.drawable.rect_green);
    			((TextView) row.findViewById(R.id.unlock_date)).setText("Unlocked!");
    			((ImageView) row.findViewById(R.id.icon)).setImageResource(R.drawable.achievement_icon_on);
    		} else {
    			((LinearLayout) row.findViewById(R.id.holder)).setBackgroundResource(R.drawable.rect_gray);
    			((TextView) row.findViewById(R.id.unlock_date)).setText("Not Achieved");
    			((ImageView) row.findViewById(R.id.icon)).setImageResource(R.drawable.achievement_icon_off);
    		}
    		
    		return row;
    	}
    	
    	/**
    	 * The count tracks Achievements.list, so the ListView only picks up changes to that list
    	 * after notifyDataSetChanged.
    	 */
    	@Override
    	public int getCount() { return Achievements.list.size(); }
    }
}
