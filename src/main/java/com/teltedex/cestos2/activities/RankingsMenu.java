/*
 * Shows a leaderboard fetched as JSON over HTTP, ordered by level or by 2-, 3- or 4-player skill,
 * depending on which button was pressed. Each load clears the list, bumps a request counter and
 * fetches the chosen order. The response is parsed on the UI thread into RankRow objects, which
 * RankingsAdapter renders. Tapping a row opens a player popup for that row's id, and two buttons
 * switch to the stats and achievements screens and finish this one.
 */
package com.teltedex.cestos2.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltedex.cestos2.CestosManager;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.utils.AsyncHttp;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.cestos2.views.TypeFaceTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingsMenu extends CestosBaseActivity {

	private ListView list = null;
	private ArrayList<RankRow> rankings = new ArrayList<RankRow>();
	private RankingsAdapter adapter = null;
	/** Counts requests, so only the latest one fills the list. */
	private int requests;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rankings);
		
		((Button) findViewById(R.id.level_button)).setTypeface(typeface);
		((Button) findViewById(R.id.skill2p_button)).setTypeface(typeface);
		((Button) findViewById(R.id.skill3p_button)).setTypeface(typeface);
		((Button) findViewById(R.id.skill4p_button)).setTypeface(typeface);
		
		((Button) findViewById(R.id.level_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				((TypeFaceTextView) findViewById(R.id.value)).setText("Level");
				loadRankings("level");
			}
		});
		
		((Button) findViewById(R.id.skill2p_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				((TypeFaceTextView) findViewById(R.id.value)).setText("2p skill");
				loadRankings("rating2");
			}
		});
		
		((Button) findViewById(R.id.skill3p_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				((TypeFaceTextView) findViewById(R.id.value)).setText("3p skill");
				loadRankings("rating3");
			}
		});
		
		((Button) findViewById(R.id.skill4p_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				((TypeFaceTextView) findViewById(R.id.value)).setText("4p skill");
				loadRankings("rating4");
			}
		});	
		
		((ImageButton) findViewById(R.id.stats_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				startActivity(new Intent(getApplicationContext(), StatsMenu.class));
				// Finishes this screen so that it is not left behind the stats screen.
				finish();
			}
		});	
		
		((ImageButton) findViewById(R.id.achievements_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				startActivity(new Intent(getApplicationContext(), AchievementsMenu.class));
				finish();
			}
		});
		
		adapter = new RankingsAdapter();
		
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id){
				// The row position indexes rankings directly, the same list that getCount reports.
				playerPopup(rankings.get(position).swarm_id, rankings.get(position).name);
			}
		});
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		((TypeFaceTextView) findViewById(R.id.value)).setText("Level");
		// Each return to this screen reloads the level board, whatever board was shown before.
		loadRankings("level");
	}
	
	private void loadRankings(String section){
		// Cleared and redrawn at once so the old board disappears while the new one loads.
		rankings.clear();
		adapter.notifyDataSetChanged();
		// Each call takes the next number, and its callback keeps that number to compare against
		// later.
		final int request = ++requests;
		
		AsyncHttp.getURL("http://rankings.example/c2/rankings.php?order=" + section, new AsyncHttp.AsyncListener(){
    		public void gotURL(final String responseData){
				runOnUiThread(new Runnable() { public void run() {
					// Only the latest request fills the list: tapping Level and then 2p skill
					// gives numbers 1 and 2, so a late reply for 1 finds requests at 2 and is
					// dropped.
					if (request != requests) return;
					// On a parse error, the rows added before it remain and the list is still
					// redrawn.
					try{
						JSONArray json = new JSONArray(responseData);
						
						for(int i = 0; i < json.length(); i++){
							JSONObject row = json.getJSONObject(i);
							rankings.add(new RankRow(row));
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
				}});
    		}
    	});
	}
	
	private class RankRow {
		public int rank;
		public int swarm_id;
		public String name = "";
		public String marbleColor = "";
		public String value = "";
		
		/**
		 * Throws if any of the five keys is missing; ofid becomes swarm_id, and image names the
		 * marble drawable.
		 */
		private RankRow(JSONObject json) throws JSONException {
			rank = json.getInt("rank");
			swarm_id = json.getInt("ofid");
			name = json.getString("name");
			value = json.getString("value");
			marbleColor = json.getString("image");
		}
		
	}
	
	/**
	 * The adapter's own ArrayAdapter items stay empty; getCount and getView read rankings instead.
	 */
	private class RankingsAdapter extends ArrayAdapter<Customization> {
		public RankingsAdapter(){
			super(getApplicationContext(), R.layout.rankings_row);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View row = convertView;
			
			// Reuses a recycled row view when the ListView offers one, and inflates a new row only
			// otherwise.
			if(row == null){
				row = View.inflate(getBaseContext(), R.layout.rankings_row, null);
			}
			
			RankRow ranking = rankings.get(position);
			
			// The marble drawable is looked up at run time by the image name the server sent.
			Resources r = getResources();
			
			((TextView) row.findViewById(R.id.rank)).setText("" + ranking.rank);
			((ImageView) row.findViewById(R.id.marble)).setImageResource(r.getIdentifier("com.teltedex.cestos2:drawable/" + ranking.marbleColor, null, null));
			((TextView) row.findViewById(R.id.name)).setText(CestosManager.cleanText(ranking.name));
			((TextView) row.findViewById(R.id.value)).setText(ranking.value);
			
			return row;
		}
		
		@Override
		public int getCount(){
			return rankings.size();
		}
	}
}
