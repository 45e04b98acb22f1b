/*
 * Shows the user's showcase of collectables and lets them buy items, switch owned items on or off,
 * and buy a larger showcase. onCreate wires a grid whose rows come from Conf.collectables by
 * position. Tapping an owned item toggles it, and tapping an unowned one opens a purchase prompt
 * whose callback buys it. After every change the showcase view is reset from cm.user's size and
 * collectables, and the adapter is notified so the row colours follow. The dialog field holds
 * whichever prompt was opened last, so onPause can cancel it.
 */
package com.teltedex.cestos2.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.ImageManager;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.conf.ServerConf;
import com.teltedex.cestos2.utils.Collectable;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.cestos2.views.ShowcaseView;

import java.text.NumberFormat;

/**
 * Shows user's showcase and lets them set it up
 */
public class ShowcaseMenu extends CestosBaseActivity
{
	private ShowcaseView showcase = null;

	private GridView grid = null;
	private CollectableAdapter adapter = null;
	
	/**
	 * Formats coin counts with grouping separators, for example 12345 becomes "12,345" in a locale
	 * that groups with commas.
	 */
	private NumberFormat nf;
	private TextView coinsText;
	/**
	 * Holds the most recent upgrade or purchase prompt, and stays set after it closes.
	 */
	private Dialog dialog;
	private Button upgradeButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showcase);

		// With no user, the method stops here, so none of the fields below are assigned and no
		// listeners are set.
		if(cm.user == null) return;
		
		nf = NumberFormat.getInstance();
		nf.setGroupingUsed(true);
		
		coinsText = (TextView)findViewById(R.id.coins);
		
		upgradeButton = (Button)findViewById(R.id.upgrade);
		// showcasePrices is indexed by the current size: with 3 prices, size 3 gives 3+1 > 3 and
		// hides the button, while size 2 can still buy from index 2.
		if(cm.user.showcaseSize + 1 > ServerConf.showcasePrices.length)
		{
			upgradeButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			upgradeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					promptForUpgrade(); // Prompt the user for the purchase
				}
			});
		}
		
		((Button)findViewById(R.id.upgrade)).setTypeface(typeface);
		
		showcase = (ShowcaseView)findViewById(R.id.showcase);
		showcase.setShowcase(cm.user.showcaseSize, cm.user.collectables);

		adapter = new CollectableAdapter();
		grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// The grid position indexes straight into Conf.collectables, in the same order
				// that CollectableAdapter.getView uses.
				Collectable c = Conf.collectables[position];
				if(cm.user.isPurchased(c))
				{
					// The showcase and the grid are refreshed afterwards so the view and the green
					// or blue row backgrounds match the new state.
					cm.user.toggleCollectable(c); // Toggle on/off
					
					showcase.setShowcase(cm.user.showcaseSize, cm.user.collectables);
					adapter.notifyDataSetChanged();
				}
				else
				{
					// The prompt is kept in dialog so onPause can cancel it. The Runnable buys c
					// and then refreshes the showcase, the grid and the coin count.
					dialog = promptForPurchase(c, nf, new Runnable() { // Prompt the user for the purchase
						public void run()
						{
							cm.user.purchase(c);
							showcase.setShowcase(cm.user.showcaseSize, cm.user.collectables);
							adapter.notifyDataSetChanged();
							
							coinsText.setText(""+nf.format(cm.user.points));
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The views are refreshed only when there is a connection and a user.
		if(cm.connected() && cm.user != null)
		{
			showcase.setShowcase(cm.user.showcaseSize, cm.user.collectables);
			// Moves the grid's scroll offset back to the top.
			grid.scrollTo(0, 0);
			coinsText.setText(""+nf.format(cm.user.points));
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Cancels any open prompt so it does not stay up while the activity is paused.
		if(dialog != null)
		{
			dialog.cancel();
		}
	}

	private void promptForUpgrade()
	{
		final int oldSize = cm.user.showcaseSize;
		
		// Setup the dialog window
		if(oldSize >= ServerConf.showcasePrices.length)
		{
			return;
		}
		final int newSize = cm.user.showcaseSize + 1;
		// The price of going from oldSize to oldSize+1 is showcasePrices[oldSize], so an upgrade
		// from size 2 costs index 2.
		int price = ServerConf.showcasePrices[oldSize];
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.purchase_popup);
		final Button yes = (Button)dialog.findViewById(R.id.yes);
		final Button no = (Button)dialog.findViewById(R.id.no);
		final TextView message = (TextView)dialog.findViewById(R.id.message);
		yes.setTypeface(typeface);
		no.setTypeface(typeface);
		final ImageView icon = (ImageView)dialog.findViewById(R.id.icon);
		dialog.setTitle("Purchase?");
		((TextView)dialog.findViewById(R.id.price)).setText(""+price);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				// Nothing to do on cancel
			}
		});

		
		// Loads the drawable named after the new size, for example showcase_3 when upgrading from
		// 2. getIdentifier returns 0 if no such drawable exists.
		icon.setImageResource(getResources().getIdentifier("com.teltedex.cestos2:drawable/showcase_" + newSize, null, null));

		// If the user can afford it, the message is hidden and "yes" buys the upgrade, refreshes
		// the showcase and coins, and closes the dialog.
		if(cm.user.points >= price)
		{
			message.setVisibility(View.GONE);
			yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					cm.user.purchaseShowcase();
					showcase.setShowcase(cm.user.showcaseSize, cm.user.collectables);
					
					coinsText.setText(""+nf.format(cm.user.points));
					
					dialog.cancel();
				}
			});
		}
		else
		{
			// If the user cannot afford it, the message shows both amounts, the price row is
			// hidden, and "yes" opens the coin options while leaving this dialog open.
			message.setText("Sorry, this item is " + nf.format(price) + " coins, but you only have " + nf.format(cm.user.points) + " coins...");
			message.setVisibility(View.VISIBLE);
			((ImageView)dialog.findViewById(R.id.coin)).setVisibility(View.GONE);
			((TextView)dialog.findViewById(R.id.price)).setVisibility(View.GONE);
			yes.setText("Get Coins!");
			yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					showCoinsOptions();
				}
			});
			no.setText("OK");
		}
		// In both branches, "no" just cancels the dialog.
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		

		// Show the window
		dialog.show();
	}
	
	/**
	 * The base ArrayAdapter is given no items. The count and the rows come from Conf.collectables,
	 * so notifyDataSetChanged only rebinds the visible rows.
	 */
	class CollectableAdapter extends ArrayAdapter<Customization>
	{
		public CollectableAdapter()
		{
			super(ShowcaseMenu.this.getApplicationContext(), R.layout.collectable_row);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			// A recycled row is reused; a new one is inflated only when none is passed in.
			if(row == null)
			{
				row = View.inflate(ShowcaseMenu.this.getApplicationContext(), R.layout.collectable_row, null);
			}

			final Collectable c = Conf.collectables[position];
			final ImageView icon = (ImageView)row.findViewById(R.id.icon);
			// Loads the image for each bind. The tag keeps a callback from an earlier bind of a
			// recycled row from setting this icon.
			icon.setTag(c);
			ImageManager.getImage(c.imageName, new ImageManager.GotImageCB()
			{
				public void gotImage(final Bitmap image)
				{
					// The bitmap is set through runOnUiThread, so the view is touched on the UI
					// thread whichever thread delivers the callback.
					ShowcaseMenu.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (icon.getTag() == c)
								icon.setImageBitmap(image);
						}
					});
				}
			});

			// isActive is checked before isPurchased, so an active item shows green even though it
			// is also owned. Owned items show blue, and the rest show gray with their price. With
			// no user, the row keeps whatever styling it was recycled with.
			if(cm.user != null)
			{
				if(cm.user.isActive(c))
				{
					((ImageView)row.findViewById(R.id.coin)).setVisibility(View.INVISIBLE);
					((TextView)row.findViewById(R.id.price)).setText("");
					((LinearLayout)row.findViewById(R.id.holder)).setBackgroundResource(R.drawable.rect_green);
				}
				else if(cm.user.isPurchased(c))
				{
					((ImageView)row.findViewById(R.id.coin)).setVisibility(View.INVISIBLE);
					((TextView)row.findViewById(R.id.price)).setText("");
					((LinearLayout)row.findViewById(R.id.holder)).setBackgroundResource(R.drawable.rect_blue);
				}
				else
				{
					((ImageView)row.findViewById(R.id.coin)).setVisibility(View.VISIBLE);
					((TextView)row.findViewById(R.id.price)).setText(""+nf.format(c.price));
					((LinearLayout)row.findViewById(R.id.holder)).setBackgroundResource(R.drawable.rect_gray);
				}
			}

			return row;
		}

		public int getCount()
		{
			return Conf.collectables.length;
		}
	}
}
