/*
 * Shows the customizations of the chosen category in a grid. Each cell is green when worn, blue
 * when owned, and gray with a price when not owned. Tapping an owned item toggles it; tapping any
 * other item opens a purchase prompt whose callback buys it. After either change, refresh redraws
 * the avatar, the coin count and the grid. The tab listeners only change category and notify the
 * adapter, which reads items() afresh for every count and cell.
 */
package com.teltedex.cestos2.activities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.ImageManager;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.cestos2.views.AvatarView;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Lets the user buy customizations and put them on, one category at a time; the twin of
 * ShowcaseMenu for the marble itself.
 */
public class CustomizeMenu extends CestosBaseActivity
{
	/**
	 * CATEGORIES and TABS are parallel arrays: tab i shows category i, so both must keep the same
	 * order and length.
	 */
	private static final String[] CATEGORIES = {"COLOR", "TEXTURE", "EYES", "MOUTH", "HATS", "EXTRAS"};
	private static final int[] TABS = {R.id.color, R.id.texture, R.id.eyes, R.id.mouth, R.id.hats, R.id.extras};

	private String category = CATEGORIES[0];
	private GridView grid = null;
	private CustomizationAdapter adapter = null;
	private AvatarView avatar = null;
	private NumberFormat nf;
	private TextView coinsText;
	private Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customize);

		// Without a user, none of the setup below happens: no formatter, adapter, grid or
		// listeners are created.
		if(cm.user == null) return;

		nf = NumberFormat.getInstance();
		nf.setGroupingUsed(true);
		coinsText = (TextView)findViewById(R.id.coins);
		avatar = (AvatarView)findViewById(R.id.avatar);

		// CATEGORIES[i] is copied into a final local so that each listener keeps its own category.
		for(int i = 0; i < TABS.length; i++)
		{
			final String tab = CATEGORIES[i];
			findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					category = tab;
					adapter.notifyDataSetChanged();
				}
			});
		}

		adapter = new CustomizationAdapter();
		grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				final Customization c = items().get(position);
				if(cm.user.isPurchased(c))
				{
					cm.user.toggleCustomization(c); // Put on or take off
					refresh();
				}
				else
				{
					// The dialog is kept so that onPause can cancel a prompt that is still open.
					dialog = promptForPurchase(c, nf, new Runnable() {
						public void run()
						{
							cm.user.purchase(c);
							refresh();
						}
					});
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if(cm.connected() && cm.user != null)
			refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(dialog != null)
			dialog.cancel();
	}

	/**
	 * Returns an empty list when Conf has no list for the category, so getCount and getView never
	 * see null.
	 */
	private ArrayList<Customization> items()
	{
		ArrayList<Customization> list = Conf.groupedCustomizations.get(category);
		return list == null ? new ArrayList<Customization>() : list;
	}

	private void refresh()
	{
		// Everything is read from cm.user, so this must only run once a user is set.
		avatar.setCustomizations(cm.user.groupedCustomizations);
		coinsText.setText(""+nf.format(cm.user.points));
		adapter.notifyDataSetChanged();
	}

	class CustomizationAdapter extends ArrayAdapter<Customization>
	{
		public CustomizationAdapter()
		{
			// No list is handed to the ArrayAdapter. getCount and getView read items() instead, so
			// notifyDataSetChanged is enough after a tab change, toggle or purchase.
			super(CustomizeMenu.this.getApplicationContext(), R.layout.collectable_row);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			// Reuses the recycled row when the grid offers one; only new rows are inflated.
			if(row == null)
				row = View.inflate(CustomizeMenu.this.getApplicationContext(), R.layout.collectable_row, null);

			final Customization c = items().get(position);
			final ImageView icon = (ImageView)row.findViewById(R.id.icon);
			// The callback may arrive on another thread, so the bitmap is set on the UI thread.
			ImageManager.getImage(c.imageName, new ImageManager.GotImageCB()
			{
				public void gotImage(final Bitmap image)
				{
					CustomizeMenu.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							icon.setImageBitmap(image);
						}
					});
				}
			});

			// Owned items hide the coin and price. The background picks green for active first,
			// then blue for owned, otherwise gray.
			boolean owned = cm.user != null && cm.user.isPurchased(c);
			((ImageView)row.findViewById(R.id.coin)).setVisibility(owned ? View.INVISIBLE : View.VISIBLE);
			((TextView)row.findViewById(R.id.price)).setText(owned ? "" : ""+nf.format(c.price));
			((LinearLayout)row.findViewById(R.id.holder)).setBackgroundResource(
					cm.user != null && cm.user.isActive(c) ? R.drawable.rect_green : owned ? R.drawable.rect_blue : R.drawable.rect_gray);

			return row;
		}

		/**
		 * Counts the current category's list, so switching tabs changes the grid's length.
		 */
		public int getCount()
		{
			return items().size();
		}
	}
}
