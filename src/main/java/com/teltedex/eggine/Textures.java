/*
 * Keeps a queue of texture resources to load, a cache of loaded textures by resource id, and a map
 * from image names to sub-textures cut from atlases. Callers queue entries with add or addRaw,
 * then call load repeatedly inside a GL context. Each call loads one uncached entry, slices its
 * atlas data into named sub-textures and updates loadPercent. forget empties both caches but keeps
 * the queue, so later load calls start over. release frees the GL textures first.
 */
package com.teltedex.eggine;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class Textures {
	private static final Eggine egg = Eggine.getShared();
	public static final LinkedList<LoadableTexture> load = new LinkedList<LoadableTexture>();
	private static final SparseArray<Texture> resourceMap = new SparseArray<Texture>();
	private static final HashMap<String, Texture> fileMap = new HashMap<String, Texture>();
	public static float loadPercent = 0;
	/**
	 * Grows with each load, release and forget call, and becomes the message of the
	 * OutOfMemoryError thrown by get(int).
	 */
	private static String textureLog = "";
	
	/**
	 * Loads the next pending texture. Only call if inside active GL context.
	 */
	public static void load() {
		for(LoadableTexture lt : load) {
			// Entries whose resource is already cached are skipped, so a resource id queued twice
			// is loaded only once.
			if(resourceMap.get(lt.resId) != null)
				continue;
				
			Texture t = get(lt.resId);
			TextureAtlas atlas = t.parent;
			
			if(lt.data != null && lt.json) {
				//try reading in as json
				try {
					// A malformed entry stops parsing of this atlas, but sub-textures registered
					// before it stay in fileMap.
					JSONObject json = new JSONObject(lt.data);
					JSONObject frames = json.getJSONObject("frames");
					@SuppressWarnings("unchecked")
					Iterator<String> it = frames.keys();
					while(it.hasNext()) {
						String imageName = it.next();
						JSONObject imageSpecs = frames.getJSONObject(imageName);
						int offX = imageSpecs.getInt("x"), offY = imageSpecs.getInt("y");
						int width = imageSpecs.getInt("width"), height = imageSpecs.getInt("height");
						Texture subTexture = atlas.makeTexture(offX, offY, width, height);
						fileMap.put(imageName, subTexture);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else if(lt.data != null && lt.json == false) {
				// Raw format is one image per line as name,x,y,width,height; a non-numeric field
				// throws out of load.
				StringTokenizer lineReader = new StringTokenizer(lt.data, "\n");
				int numLines = lineReader.countTokens();
				for(int i = 0; i < numLines; i++) {
					String line = lineReader.nextToken();
					StringTokenizer parts = new StringTokenizer(line, ",");
					// Lines without exactly five comma-separated fields, such as blank or header
					// lines, are ignored.
					if(parts.countTokens() == 5) {
						String imageName = parts.nextToken();
						int offX = Integer.parseInt(parts.nextToken()), offY = Integer.parseInt(parts.nextToken());
						int width = Integer.parseInt(parts.nextToken()), height = Integer.parseInt(parts.nextToken());
						Texture subTexture = atlas.makeTexture(offX, offY, width, height);
						fileMap.put(imageName, subTexture);
					}
				}
			}
			
			// Fraction of queued entries now cached; with 4 queued and 2 cached, this gives 0.5.
			loadPercent = (float)resourceMap.size()/load.size();
			
			// Stops after the first uncached entry, so each call loads at most one texture.
			break;
		}
	}
	
	/**
	 * Get a texture from a loaded atlas
	 * @param imageName
	 */
	public static Texture get(String imageName) {
		return fileMap.get(imageName);
	}
	
	/**
	 * Get a texture from a resource id.
	 * @param id
	 */
	public static Texture get(int id) {
		Texture tex = resourceMap.get(id);
		if(tex == null) {
			textureLog += "Loading: " + id + "\n";
			
			try {
				tex = egg.loadTexture(id);
				resourceMap.put(id, tex);
			} catch(OutOfMemoryError e) {
				// The new error's message is the accumulated load and release log.
				throw new OutOfMemoryError(textureLog);
			}
		}
		
		return tex;
	}
	
	/**
	 * Releases ALL held textures.
	 */
	public static void release() {
		textureLog += "Releasing all textures...\n";
		
		egg.releaseNativeTextures();
		
		// Native textures are released first, then each cached resource texture, and only then are
		// the caches emptied.
		for(int i = 0; i < resourceMap.size(); i++) {
			textureLog += "Trying " + resourceMap.keyAt(i) + "\n";
			Texture t = resourceMap.get(resourceMap.keyAt(i));
			if(t != null) {
				textureLog += "Releasing...\n";
				egg.releaseTexture(t);
			}
		}
		
		forget();
	}
	
	/**
	 * Forgets all textures currently held, without freeing memory. 
	 */
	public static void forget() {
		textureLog += "Forget()\n";
		
		loadPercent = 0;
		resourceMap.clear();
		fileMap.clear();
	}
	
	public static void mapFile(String file, Texture t) {
		fileMap.put(file, t);
	}
	
	/**
	 * Add a texture to the list of textures to be loaded.
	 * @param resId
	 */
	public static void add(int resId) {
		load.add(new LoadableTexture(resId));
	}
	
	/**
	 * Add a JSON atlas where data is of the form: {'frames': {'name1': {'x':x, 'y':y,...},'name2': {'x':x, 'y':y,...}}};
	 * @param resId
	 * @param data
	 */
	public static void add(int resId, String data) {
		load.add(new LoadableTexture(resId, data, true));
	}
	
	public static void addRaw(int resId, String data) {
		load.add(new LoadableTexture(resId, data, false));
	}
	
	public static void clear() {
		load.clear();
	}
	
	public static class LoadableTexture {
		public int resId;
		public String data;
		public boolean json;
		
		public LoadableTexture(int resId) {
			this(resId, null, false);
		}
		
		public LoadableTexture(int resId, String data, boolean json) {
			this.resId = resId;
			this.data = data;
			this.json = json;
		}
	}
}
