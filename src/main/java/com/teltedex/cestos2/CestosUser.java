package com.teltedex.cestos2;

import com.teltedex.cestos2.conf.ServerConf;
import com.teltedex.cestos2.utils.Collectable;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.cestos2.utils.Purchasable;
import com.teltedex.cestos2server.PlayerData;
import com.teltedex.packets.PacketActivate;
import com.teltedex.packets.PacketPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Local copy of user for Cestos 2
 */
public class CestosUser extends PlayerData {
	/**
	 * The CestosManager
	 */
	private static CestosManager cm = CestosManager.getShared();
	
	/**
	 * A HashMap that holds your customizations nicely sorted
	 * into ArrayLists per-category. This is so other classes don't
	 * have to continually loop through customizations to get the
	 * ones they want.
	 */
	public HashMap<String, ArrayList<Customization>> groupedCustomizations = new HashMap<String, ArrayList<Customization>>();
	
	/**
	 * Player number (only used for two player mode)
	 */
	public int playerNum = 0;
	
	/**
	 * Whether or not they are dead in the game
	 */
	public boolean dead = false;
	
	/**
	 * Time of cache expiration
	 */
	public long cacheExpire = 0;
	
	/**
	 * Create an instance of CestosUser from a PlayerData
	 * @param playerData A PlayerData to load
	 */
	public CestosUser(PlayerData playerData) {
		// Player data must be set before grouping, because loadCustomizations reads
		// this.customizations.
		setPlayerData(playerData);
		loadCustomizations(this.customizations);
	}
	
	/**
	 * Get the marble color
	 * @return The currently active color
	 */
	public String getMarbleColor() {
		ArrayList<Customization> colors = groupedCustomizations.get("COLOR");
		if(colors != null) {
			for(Customization c : colors) {
				if(c.active)
					return c.imageName.substring(0, c.imageName.length() - 4);
			}
		}
		
		// This is the default color when there are no colors or none is active.
		return "color_cyan";
	}
	
	/**
	 * Check if the Customization is active
	 * @param c Customization to check
	 * @return Whether or not it's active
	 */
	public boolean isActive(Customization c) {
		return isActive(c, customizations);
	}
	
	/**
	 * Check if the Collectable is active
	 * @param c Collectable to check
	 * @return Whether or not it's active
	 */
	public boolean isActive(Collectable c) {
		return isActive(c, collectables);
	}
	
	/**
	 * Check if a Purchasable is active
	 * @param p Purchasable to check
	 * @param arr Array of purchasables to search for
	 * @return Whether or not the Purchasable's active
	 */
	public boolean isActive(Purchasable p, Purchasable[] arr) {
		boolean result = false;
		
		if(arr != null && p != null) {
			for(Purchasable np : arr) {
				// Items are matched by id only, so the active flag comes from this user's own copy
				// rather than the caller's object.
				if(np.id == p.id)
					return np.active;
			}
		}
		
		return result;
	}
	
	/**
	 * Check if a Customization is purchased
	 * @param c Customization to check
	 * @return Whether or not it has been purchased
	 */
	public boolean isPurchased(Customization c) {
		return isPurchased(c, customizations);
	}
	
	/**
	 * Check if a Collectable is purchased
	 * @param c Collectable to check
	 * @return Whether or not it has been purchased
	 */
	public boolean isPurchased(Collectable c) {
		return isPurchased(c, collectables);
	}
	
	/**
	 * Check if a Purchasable is purchased
	 * @param p Purchasable to check
	 * @param arr Array of Purchasables to search through
	 * @return Whether or not it has been purchased
	 */
	public boolean isPurchased(Purchasable p, Purchasable[] arr) {
		boolean result = false;
		
		if(arr != null && p != null) {
			for(Purchasable np : arr) {
				// Purchase means the id is present in the user's array; the flags on the item are
				// not checked.
				if(np.id == p.id)
					return true;
			}
		}
		
		return result;
	}
	
	/**
	 * Purchase a Customization
	 * @param c Customization to purchase
	 */
	public void purchase(Customization c) {
		// The points are deducted locally before the server confirms. Buying an item already owned
		// does nothing.
		if(!this.isPurchased(c)) {
			this.addCustomization(c);
			points -= c.price;
			cm.sendPacket(new PacketPurchase(c));
		}
	}
	
	/**
	 * Purchase a Collectable
	 * @param c Collectable to purchase
	 */
	public void purchase(Collectable c) {
		if(!this.isPurchased(c)) {
			this.addCollectable(c);
			points -= c.price;
			cm.sendPacket(new PacketPurchase(c));
		}
	}
	
	/**
	 * Purchase a new slot in the showcase
	 */
	public void purchaseShowcase() {
		// The price is looked up by the current size before incrementing. For example, growing
		// from size 2 charges showcasePrices[2] and then sends 3.
		points -= ServerConf.showcasePrices[showcaseSize];
		showcaseSize++;
		cm.sendPacket(new PacketPurchase(showcaseSize));
	}
	
	/**
	 * Automatically toggle an item in the wardrobe based on category
	 * @param toggle Customization to toggle
	 * @return Whether or not it has been activated
	 */
	public boolean toggleCustomization(Customization toggle) {
		// At most one customization per category is active. Toggling the active one turns it off;
		// toggling another switches to it. Returns true only when toggle ends up active.
		boolean result = false;
		
		if(isPurchased(toggle)) {
			ArrayList<Customization> category = groupedCustomizations.get(toggle.category);
			
			if(category == null) {
				category = new ArrayList<Customization>();
				groupedCustomizations.put(toggle.category, category);
			}
			
			Customization c;
			
			// First, check if one is already active, and deactivate it
			for(int i = 0; i < category.size(); i++) {
				c = category.get(i);
				
				if(c.active) {
					c.active = false;
					cm.sendPacket(new PacketActivate(c, false));
					
					// If there was one active and it's the one we're toggling, that means they want it off
					if(c.id == toggle.id)
						return result;
				}
			}
			
			// Then activate if needed
			for(int i = 0; i < category.size(); i++) {
				c = category.get(i);
				
				// The item is activated only if it is already in the category's list.
				if(c.id == toggle.id) {
					c.active = true;
					cm.sendPacket(new PacketActivate(c, true));
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Toggle a Collectable
	 * @param toggle Collectable to toggle
	 * @return Whether or not it has been activated
	 */
	public boolean toggleCollectable(Collectable toggle) {
		boolean result = false;
		
		if(isPurchased(toggle)) {
			Collectable col;
			int selected = 0;
			
			// Active collectables are counted until the toggle is found. If the toggle was active,
			// it is turned off and false is returned.
			for(int i = 0; i < collectables.length; i++) {
				col = collectables[i];
				
				if(col.active) {
					selected++;
				
					if(col.id == toggle.id) {
						col.active = false;
						cm.sendPacket(new PacketActivate(col, false));
						return result;
					}
				}
			}
			
			// Activation is allowed only while fewer active collectables than showcaseSize were
			// counted. Any found after the toggle are not counted, because the loop stops early.
			if(result == false && selected < this.showcaseSize)
			{
				for(int i = 0; i < collectables.length; i++) {
					col = collectables[i];
					
					if(col.id == toggle.id) {
						result = true;
						col.active = true;
						cm.sendPacket(new PacketActivate(col, result));
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	@Override
	public void addCustomization(Customization c) {
		// The groups are rebuilt after adding, so the new item appears in groupedCustomizations.
		super.addCustomization(c);
		loadCustomizations(this.customizations);
	}
	
	/**
	 * Load and organize the customizations in categories
	 * @param arr Customizations to load
	 */
	public void loadCustomizations(Customization[] arr) {
		customizations = arr;
		if(customizations != null) {
			// Set up the HashMap for each of the categories
			for(Customization c : customizations) {
				// Grouping only adds entries: ids already in a category list are skipped, and
				// nothing is ever removed, so the grouped lists can hold items no longer in the
				// array.
				if(groupedCustomizations.get(c.category) == null) {
					groupedCustomizations.put(c.category, new ArrayList<Customization>());
				}
				
				boolean shouldAdd = true;
				for(Customization c2 : groupedCustomizations.get(c.category)) {
					if(c2.id == c.id) {
						shouldAdd = false;
						break;
					}
				}
				
				if(shouldAdd)
					groupedCustomizations.get(c.category).add(c);
			}
		}
	}
}
