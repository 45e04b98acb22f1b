/*
 * Holds fixed player and packet limits plus static lookup tables of customizations and
 * collectables, which the setters fill both as id-keyed maps and as arrays in collection order.
 */
package com.teltedex.cestos2.conf;

import com.teltedex.cestos2.utils.Collectable;
import com.teltedex.cestos2.utils.Customization;

import java.util.Collection;
import java.util.HashMap;

public class ServerConf {
    public static final int     MIN_PLAYERS         = 2;
    public static final int     MAX_PLAYERS         = 4;

    public static final int     MAX_PACKET          = 16384; //16kb
    public static final int     SERVER_ID           = -999;

    public static HashMap<Integer, Customization> customizations    = new HashMap<Integer, Customization>();
    public static Customization[] custArray                         = null;

    public static HashMap<Integer, Collectable>     collectables    = new HashMap<Integer, Collectable>();
    public static Collectable[]                     collectArray    = null;

    public static int[] showcasePrices = {0, 1000, 2000, 3000, 4000, 5000};

    /**
     * Rebuilds custArray from the collection's iteration order; the map is never cleared, so ids
     * from earlier calls stay in it, and a duplicate id leaves the last element in the map while
     * every element appears in the array.
     */
    public static void setCustomizations(Collection<Customization> array) {
        custArray = new Customization[array.size()];
        int i=0;
        for (Customization c : array) {
            custArray[i] = c;
            customizations.put(c.id, c);
            i++;
        }
    }

    /**
     * Same scheme as setCustomizations: the array follows the collection's iterator order, and the
     * map is keyed by id and keeps earlier entries.
     */
    public static void setCollectables(Collection<Collectable> array) {
        collectArray = new Collectable[array.size()];
        int i=0;
        for (Collectable c : array) {
            collectArray[i] = c;
            collectables.put(c.id, c);
            i++;
        }
    }

}
