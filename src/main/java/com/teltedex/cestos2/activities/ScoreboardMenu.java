/*
 * Shows the end-of-game ranking: each row gives a player's place, coins, XP, marble and name, and
 * tapping a row opens that player's popup. The ranking starts from Holder.winners and is replaced
 * whenever a PacketWinner arrives; the new ranking is sorted by place, stored back into
 * Holder.winners and shown on the UI thread. Both the adapter and the click handler read the same
 * winnerList and match each winner's userId against Holder.playerDatas to find the player's
 * details.
 */
package com.teltedex.cestos2.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltedex.cestos2.CestosManager;
import com.teltedex.cestos2.CestosUser;
import com.teltedex.cestos2.Holder;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.cestos2.utils.Winner;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketWinner;

public class ScoreboardMenu extends CestosBaseActivity {
	private TextView tip = null;
	private ListView list = null;
	private ScoreboardAdapter adapter = null;
	/**
	 * Rows in display order, shared by the adapter and the click listener; entries may be null,
	 * and the array is swapped for a new one rather than edited.
	 */
	private Winner[] winnerList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scoreboard);

		// Reuses the ranking already held in Holder so the screen has rows before any PacketWinner
		// arrives; getCount allows this to be null.
		winnerList = Holder.winners;

		tip = (TextView) findViewById(R.id.tip);

		adapter = new ScoreboardAdapter();
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Looks up the tapped winner's player data by userId and opens a popup for each
				// matching entry, so a winner with no match opens nothing.
				if (position < winnerList.length) {
					Winner w = winnerList[position];
					for (int j = 0; j < Holder.playerDatas.length; j++) {
						if (w != null && w.userId == Holder.playerDatas[j].id) {
							CestosUser cu = new CestosUser(Holder.playerDatas[j]);
							playerPopup(cu.swarm_id, cu.username);
						}
					}
				}
			}
		});
	}

	public void onResume() {
		super.onResume();

		// A positive privateGameId selects the Head-to-Head tip; zero or below selects the default
		// tip.
		if (Holder.privateGameId > 0) {
			tip.setText("Playing Head-to-Head games with your friends is fun, but you don't receive XP or Coins.");
		} else {
			tip.setText("Tap on a player to add them as a friend, send a message, ignore them, or invite them to a Head-to-Head rematch!");
		}
	}

	public boolean handlePacket(Packet packet) {
		if (packet instanceof PacketWinner) {
			final PacketWinner p = (PacketWinner) packet;
			runOnUiThread(new Runnable() {
				public void run() {
					// Runs on the UI thread because it replaces the list the adapter reads; it
					// also updates Holder.winners so a later onCreate starts from the sorted
					// ranking.
					winnerList = sortWinners(p.ranks);
					Holder.winners = winnerList;
					adapter.notifyDataSetChanged();
				}
			});
			return true;
		}

		return super.handlePacket(packet);
	}

	/**
	 * Selection sort by ascending place. On each pass it takes the non-null entry with the lowest
	 * place, then sets that entry to null in the caller's array, so the input is left all null.
	 * Example: places 2, 0, 1 return in the order 0, 1, 2.
	 */
	public static Winner[] sortWinners(Winner[] winners) {
		Winner[] orderedWinners = new Winner[winners.length];

		for (int ord = 0; ord < orderedWinners.length; ord++) {
			// Placeholder with place 99. It is kept when no remaining entry has a place below 99,
			// so if the input has null slots, the extra output slots hold fresh Winner objects
			// with place 99.
			Winner lowest = new Winner();
			lowest.place = 99;

			for (int orig = 0; orig < winners.length; orig++) {
				if (winners[orig] != null)
					if (winners[orig].place < lowest.place)
						lowest = winners[orig];
			}

			orderedWinners[ord] = lowest;

			// Compares by identity, so the same object is never chosen twice, even when two
			// winners share a place.
			for (int orig = 0; orig < winners.length; orig++) {
				if (winners[orig] == lowest)
					winners[orig] = null;
			}
		}

		return orderedWinners;
	}

	class ScoreboardAdapter extends ArrayAdapter<Customization> {

		public ScoreboardAdapter() {
			super(getApplicationContext(), R.layout.scoreboard_row);
		}

		/**
		 * Recycles convertView. A null winner returns the row unchanged, so a recycled row keeps
		 * the text of whichever winner it showed before.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				row = View.inflate(getBaseContext(), R.layout.scoreboard_row, null);
			}

			if (position < winnerList.length) {
				Winner w = winnerList[position];

				if (w == null) {
					return row;
				}

				// Places are zero-based: 0 shows "1st" and 3 shows "4th". No other value writes
				// the place or suffix views.
				if (w.place == 0) {
					((TextView) row.findViewById(R.id.place)).setText("1");
					((TextView) row.findViewById(R.id.suffix)).setText("st");
				} else if (w.place == 1) {
					((TextView) row.findViewById(R.id.place)).setText("2");
					((TextView) row.findViewById(R.id.suffix)).setText("nd");
				} else if (w.place == 2) {
					((TextView) row.findViewById(R.id.place)).setText("3");
					((TextView) row.findViewById(R.id.suffix)).setText("rd");
				} else if (w.place == 3) {
					((TextView) row.findViewById(R.id.place)).setText("4");
					((TextView) row.findViewById(R.id.suffix)).setText("th");
				}

				((TextView) row.findViewById(R.id.coins)).setText("+" + w.coins);
				((TextView) row.findViewById(R.id.xp)).setText("+" + w.xp);

				// find the player in question
				Resources r = getResources();
				// Finds the winner's player data by userId. The marble drawable is resolved by
				// name from the color string in the app's package, and the name is passed through
				// CestosManager.cleanText first.
				for (int j = 0; j < Holder.playerDatas.length; j++) {
					if (w.userId == Holder.playerDatas[j].id) {
						CestosUser cu = new CestosUser(Holder.playerDatas[j]);
						((ImageView) row.findViewById(R.id.marble)).setImageResource(
								r.getIdentifier("com.teltedex.cestos2:drawable/" + cu.getMarbleColor(), null, null));
						((TextView) row.findViewById(R.id.name)).setText(CestosManager.cleanText(Holder.playerDatas[j].username));
					}
				}
			}

			return row;
		}

		public int getCount() {
			// The row count follows winnerList directly, not the ArrayAdapter's own storage, so
			// notifyDataSetChanged is enough to refresh the list.
			return (winnerList == null) ? 0 : winnerList.length;
		}
	}
}
