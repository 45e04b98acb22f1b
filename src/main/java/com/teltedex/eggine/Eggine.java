package com.teltedex.eggine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.teltedex.eggine.handlers.InputHandler;
import com.teltedex.eggine.opengl.EggineGLSurfaceView;
import com.teltedex.eggine.utils.UnscaledBitmapLoader;

import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Main class which maintains all internal state
 */
public class Eggine {

  public static final String TAG = "Eggine";

  private static final int DEFAULT_NUM_LAYERS = 10;

  public static final int DEFAULT_WIDTH = 480;

  public static final int DEFAULT_HEIGHT = 320;

  /**
   * Lazily created by getShared(); the public constructor does not set it, so a directly
   * constructed Eggine is never the shared one.
   */
  private static Eggine eggine;

  /**
   * Set by init() after swapping so that width is the long side in landscape and the short side in
   * portrait.
   */
  public static int width, height; // Overall screen width

  public static int screenWidth, screenHeight; // Game screen width and height

  protected static TimerTask pingTask;

  protected static Timer pingTimer = null;

  private static Timer appCheckTimer = null;

  // In our games we'd prefer premultiply alpha (all our assets are using it),
  // but some may not like this.
  public static boolean usePremultipliedAlpha = true;

  // Used to determine if we're using native methods or not.
  public static boolean useNative = false;

  // The height and width of the screen we were expecting
  public static int expectedWidth = DEFAULT_WIDTH, expectedHeight = DEFAULT_HEIGHT;

  // Used for scaling the screen
  public static int screenOffsetX = 0, screenOffsetY = 0;

  public static float screenScaleX = 1.0f, screenScaleY = 1.0f;

  // An internal timer very frequently updated
  private static long time = 0;

  /**
   * Chooses how nonUtilTexImage2D packs channels so the bytes in memory read R, G, B, A in order.
   */
  private static final boolean IS_LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

  private Vibrator mVibrator;

  public boolean useVibration = true;

  public boolean useSound = true;

  public boolean useMusic = true;

  public boolean useSafeTouchEvents = true;

  private PowerManager mPM = null;

  private PowerManager.WakeLock mWakeLock = null;

  public SharedPreferences mPrefs = null;

  private Layer[] layers = new Layer[DEFAULT_NUM_LAYERS];

  private int numLayers = 0;

  public GL10 gl = null;

  public int lastBoundTexture = -1;

  public TouchHandler touchHandler = TouchHandler.getHandler();

  public EggineActivity activity;

  public boolean allowDrawTexture = true;

  public boolean allowVBO = false;

  public boolean useDrawTexture = false;

  public boolean useVBO = false;

  public boolean manageActivities = true;

  public boolean loading = true;

  public boolean paused = false;

  // When set, the activity re-applies orientation and fullscreen on creation
  public boolean screenSettingsLock = false;

  public boolean useFullscreen = false;

  public boolean inLandscapeMode = false;

  public boolean screenScaleCoordinates = true;

  public boolean screenMaintainRatio = true;

  private int frameCount = 0, frameRate;

  private long frameTimer = 0;

  public InputHandler inputHandler;

  public int loadingTexture;

  public static Eggine getShared() {
    if (eggine == null)
      eggine = new Eggine();
    return eggine;
  }

  /**
   * Tries to load the native batching library only when the SDK level is above 3; on any failure
   * useNative stays false and the engine runs without it.
   */
  public Eggine() {
    rand.seed = System.currentTimeMillis();
    
    if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE) {
      // Do a check here to see if we're using the native library or not
      // And if its present ... hope to have some performance increases
      try {
        System.loadLibrary("eggineBatching");
        useNative = true;
      } catch (Exception e) {
        e.printStackTrace();
      } catch (Error er) {
        er.printStackTrace();
      }
    }
  }

  /**
   * Set the activity that Eggine will be run from
   * 
   * @param activity
   */
  public void setActivity(EggineActivity activity) {
    this.activity = activity;
    stopAppCheckTimer();
  }

  public void init(int loadingResourceId) {
    init(loadingResourceId, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_NUM_LAYERS);
  }

  public void init(int loadingResourceId, int width, int height) {
    init(loadingResourceId, width, height, DEFAULT_NUM_LAYERS);
  }
  
  /**
   * On the first call (loading still true) this allocates numLayers fresh layers; on later calls
   * it keeps the existing layers and force-clears them instead, so numLayers is fixed by the first
   * call.
   */
  public void init(int loadingResourceId, int exWidth, int exHeight, int numLayers) {
    Log.i(TAG, "init()");
    loadingTexture = loadingResourceId;
    if (loading) {
      this.numLayers = numLayers;
      layers = new Layer[numLayers];
      for (int i = 0; i < numLayers; i++)
        layers[i] = new Layer();
    } else {
      loading = true;
      forceClearScene();
    }

    expectedWidth = exWidth;
    expectedHeight = exHeight;

    // Needs setActivity() to have been called first, since activity is read without a null check.
    Display d = activity.getWindowManager().getDefaultDisplay();
    width = d.getWidth();
    height = d.getHeight();

    // Check to see if we are in the right orientation
    if (inLandscapeMode && width < height) {
      int tmp = width;
      width = height;
      height = tmp;
    }
    if (!inLandscapeMode && height < width) {
      int tmp = height;
      height = width;
      width = tmp;
    }

    screenWidth = width;
    screenHeight = height;

    if (screenScaleCoordinates) {
      // First take the ratio between the display ratio and real ratio
      screenScaleX = (float) width / (float) expectedWidth;
      // Only the vertical scale is kept, so the expected height always fills the screen and the
      // width is centred or cropped. For a 800x480 display and 480x320 expected: scale 1.5,
      // offsetX = (800 - 720) / 2 = 40, offsetY = 0.
      screenScaleY = (float) height / (float) expectedHeight;

      // Use the vertical scale for both axes
      screenScaleX = screenScaleY;

      screenOffsetX = (int) ((width - expectedWidth * screenScaleX) / 2);
      screenOffsetY = (int) ((height - expectedHeight * screenScaleY) / 2);
    }

    System.gc();
  }

  /**
   * Set a reference to the Eggine surface view; used for onResume and onPause
   * logic.
   * 
   * @param sv
   */
  public void setSurfaceView(EggineGLSurfaceView sv) {
    glSurfaceView = sv;
  }

  /**
   * Calls must alternate true then false; releasing with no prior acquire dereferences a null
   * mWakeLock, and a second true replaces the held lock without releasing it.
   */
  public void setWakeLock(boolean awake) {
    if (awake) {
      mPM = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
      mWakeLock = mPM.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Eggine");
      mWakeLock.acquire();
    } else
      mWakeLock.release();
  }

  /**
   * Switch drawTexture on and off, if allowed.
   * 
   * @param enable
   */
  public void enableDrawTexture(boolean enable) {
    if (allowDrawTexture)
      useDrawTexture = enable;
  }

  public void enableVBO(boolean enable) {
    if (allowVBO)
      useVBO = enable;
  }

  public void setOrientation(int orientation) {
    if (activity != null)
      activity.setRequestedOrientation(orientation);
  }

  public void setLandscape() {
    inLandscapeMode = true;
    setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }

  public void setPortrait() {
    inLandscapeMode = false;
    setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  /**
   * requestFeature only takes effect before the content view is set, which is why EggineActivity
   * calls this from onCreate.
   */
  public void setFullscreen() {
    if (activity != null) {
      useFullscreen = true;
      Window window = activity.getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      window.requestFeature(Window.FEATURE_NO_TITLE);
    }
  }

  /**
   * Set whether the screen settings are re-applied when the activity is created
   * 
   * @param lock
   */
  public void lockScreenSettings(boolean lock) {
    screenSettingsLock = lock;
  }

  public void drawFrame(GL11 gl) {

    time = System.currentTimeMillis();

    // Reset every frame so the first texture drawn in the frame is always bound again.
    lastBoundTexture = -1;

    // Movement stops while paused, but layers are still drawn and updateFrame still runs.
    if (!paused)
      for (int i = 0; i < numLayers; i++)
        layers[i].updateMovement();

    // Call the custom updateFrame method from the activity
    if (activity != null)
      activity.updateFrame();

    for (int i = 0; i < numLayers; i++)
      layers[i].drawFrame(gl);

    // FPS Calculations
    if (time > frameTimer) {

      frameRate = frameCount;
      frameCount = 0;
      frameTimer = time + 1000;

      if (frameRate > 0)
        Log.d(TAG, "FPS=" + frameRate);
    }
    frameCount++;
  }

  /**
   * Reload preferences and services when resuming Eggine
   */
  public void onResume() {

    // Make sure to stop the check timer, just incase
    stopAppCheckTimer();

    // mPrefs is assigned in EggineActivity.onCreate; calling onResume before that would fail.
    useMusic = mPrefs.getBoolean("useMusic", true);
    useSound = mPrefs.getBoolean("useSound", true);
    useVibration = mPrefs.getBoolean("useVibration", true);
    mVibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    // Zeroed so getTime() re-reads the clock instead of returning the time from before the pause.
    time = 0;
  }

  public void resumeSurface() {

    // Tell the rendering thread to resume with the surface created event
    if (glSurfaceView != null)
      glSurfaceView.onResume();
  }

  /**
   * Perform all the cleanup for pausing Eggine
   */
  public void onPause() {
    // Tell the rendering thread to pause with the surface destroyed event
    if (glSurfaceView != null)
      glSurfaceView.onPause();

    // Start the check timer to see if our app becomes inactive
    startAppCheckTimer();
  }

  public void stopAppCheckTimer() {
    if (appCheckTimer != null) {
      appCheckTimer.cancel();
      appCheckTimer.purge();
      appCheckTimer = null;
    }
  }

  /**
   * If no activity calls setActivity() within one second after a pause, the timer reports the app
   * as closed; setActivity() and onResume() cancel it.
   */
  public void startAppCheckTimer() {
    // Clear any previous appCheckTimers
    stopAppCheckTimer();

    // Start a new one using a timer
    final EggineActivity act = activity;
    appCheckTimer = new Timer();
    appCheckTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (activity != null) {
          // act is the activity that was paused, captured for the log; onAppClosed goes to
          // whatever activity is current when the timer fires.
          Log.i(TAG, "Exiting due to activity: " + act);
          activity.onAppClosed();
        }
      }
    }, 1000);
  }

  private EggineGLSurfaceView glSurfaceView;

  public EggineGLSurfaceView getSurfaceView() {
    return glSurfaceView;
  }

  public void onDestroy() {
  }

  public void onStartedLoading() {
    if (activity != null)
      activity.onStartedLoading();
  }

  /**
   * Called repeatedly while loading; the start callback fires only while loadPercent is still 0
   * and the finish callback when it reaches exactly 1.
   */
  public void load(GL10 gl) {
    // Load stuff before initialising
    if (loading) {
      this.gl = gl;
      if (Textures.loadPercent == 0.0f)
        onStartedLoading();

      Textures.load();

      if (Textures.loadPercent == 1.0f) {
        onFinishedLoading();
      }
    }
    if (Textures.loadPercent >= 1.0f)
      loading = false;
  }

  public void onFinishedLoading() {
    if (activity != null)
      activity.onFinishedLoading();
  }

  /**
   * A new surface invalidates GL texture names, so textures are released and loading restarts on
   * the next load().
   */
  public void onSurfaceChanged() {
    Textures.release();
    loading = true;
    lastBoundTexture = -1;
  }

  public Texture loadTexture(int resId) {

    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inDither = false;
    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap bmp = UnscaledBitmapLoader.load(resId, o);
    Texture tex = loadTexture(bmp);
    bmp.recycle();
    return tex;
  }

  /**
   * The bitmap is recycled here, so callers must not use it afterwards.
   */
  public Texture loadTexture(Bitmap bmp) {
    TextureAtlas atlas = loadTextureAtlas(bmp);
    Texture texture = atlas.loadTexture(bmp.getWidth(), bmp.getHeight());
    bmp.recycle();
    return texture;
  }

  public TextureAtlas loadTextureAtlas(Bitmap bmp) {

    GL10 gl = this.gl;

    // Change the lastBoundTexture so that when new drawing occurs it will re-set
    // the render texture location
    lastBoundTexture = -1;

    // Calculate POT
    int x = 1, y = 1;
    // Rounds each side up to the next power of two, e.g. 100x60 becomes 128x64; the image sits in
    // the top-left corner and the rest stays transparent.
    while (x < bmp.getWidth()) {
      x *= 2;
    }
    while (y < bmp.getHeight()) {
      y *= 2;
    }

    Bitmap potbmp;
    if (x != bmp.getWidth() || y != bmp.getHeight()) {
      // Draw the new bitmap onto it
      potbmp = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(potbmp);
      canvas.drawBitmap(bmp, 0, 0, new Paint());
    } else {
      potbmp = bmp;
    }

    // * * TEXTURE GENERATION
    int[] tmp_tex = new int[1];

    gl.glGenTextures(1, tmp_tex, 0); // Generate a texture for OpenGL to use

    // Get the ID for the newly created texture placeholder
    int tex = tmp_tex[0];

    // Now use this bitmap texture in OpenGL
    gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);

    // Nearest filtering for minification, linear for magnification
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

    // We don't want it to wrap
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

    // GLUtils uploads with premultiplied alpha; otherwise upload the raw
    // pixels ourselves
    if (usePremultipliedAlpha)
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, potbmp, 0);
    else
      nonUtilTexImage2D(gl, potbmp);

    // Clean up
    TextureAtlas atlas = new TextureAtlas(tex, potbmp.getWidth(), potbmp.getHeight());
    // When the bitmap was already a power of two, potbmp is the caller's bitmap, so it is recycled
    // here as well.
    potbmp.recycle();

    return atlas;
  }

  // Load an image without using the util texImage2D, keeping the alpha
  // channel unpremultiplied
  private void nonUtilTexImage2D(GL10 gl, Bitmap bitmap) {
    
    // Get the raw pixels from the texture
    int[] pixels = extractPixels(bitmap);

    // Convert the ARGB pixels into RGBA byte order for GL_UNSIGNED_BYTE
    for (int i = pixels.length - 1; i >= 0; i--) {

      // Android stores pixels as ARGB ints, while GL_RGBA with GL_UNSIGNED_BYTE reads bytes R, G,
      // B, A from memory.
      int p = pixels[i];
      int r = (p >> 16) & 0xff;
      int g = (p >> 8) & 0xff;
      int b = p & 0xff;
      // The unsigned shift leaves only the alpha byte, for either packing.
      int a = p >>> 24;

      // Pack the channels according to the platform's byte order
      if (IS_LITTLE_ENDIAN) {
        pixels[i] = (a << 24) | (b << 16) | (g << 8) | r;
      } else {
        pixels[i] = (r << 24) | (g << 16) | (b << 8) | a;
      }
    }

    // Wrap it up and send it to opengl
    final IntBuffer pixelBuffer = IntBuffer.wrap(pixels);
    gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(),
        bitmap.getHeight(), 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
  }

  public static int[] extractPixels(Bitmap src) {
    int x = 0;
    int y = 0;
    int w = src.getWidth();
    int h = src.getHeight();
    int[] colors = new int[w * h];
    src.getPixels(colors, 0, w, x, y, w, h);
    return colors;
  }

  /**
   * This method is called when the surface is getting rebuilt
   */
  protected void releaseNativeTextures() {
    // Clear any nativeTextures
    if (useNative)
      clearNativeTextures();
  }

  /**
   * Java release of texture memory
   * 
   * @param tex
   */
  protected void releaseTexture(Texture tex) {

    // If the texture isn't loaded, or has already been released
    // Do nothing
    if (tex != null) {
      // Clear VBO buffers belonging to this texture instance
      tex.parent.freeHardwareBuffers();

      // Standard
      int[] tmp_tex = new int[1];
      // Deletes the whole atlas texture, not just this sub-texture, so every texture sharing the
      // same parent becomes invalid.
      tmp_tex[0] = tex.parent.id;
      gl.glDeleteTextures(1, tmp_tex, 0);
    }
  }

  public void addLine(Line line) {
    addLine(line, 0);
  }

  /**
   * Adds a line in a layer
   * 
   * @param line
   * @param layer
   *          Same as used in sprite layer, higher value indicates higher layer
   */
  public void addLine(Line line, int layer) {
    // layer must be in 0..numLayers-1; any other value throws ArrayIndexOutOfBoundsException.
    layers[layer].add(line);
  }

  public void removeLine(Line line) {
    removeLine(line, 0);
  }

  public void removeLine(Line line, int layer) {
    layers[layer].remove(line);
  }

  public void addSprite(Sprite sprite) {
    addSprite(sprite, 0);
  }

  public void addSprite(Sprite sprite, int layer) {
    if (sprite != null) {
      sprite.layer = layer;
      layers[layer].add(sprite);
    }
  }

  /**
   * Uses the layer recorded by addSprite, unlike the other single-argument removes, which always
   * use layer 0.
   */
  public void removeSprite(Sprite sprite) {
    if (sprite != null)
      removeSprite(sprite, sprite.layer);
  }

  public void removeSprite(Sprite sprite, int layer) {
    layers[layer].remove(sprite);
  }

  public void addText(Text text) {
    addText(text, 0);
  }

  public void addText(Text text, int layer) {
    if (text != null)
      layers[layer].add(text);
  }

  public void removeText(Text text) {
    removeText(text, 0);
  }

  public void removeText(Text text, int layer) {
    layers[layer].remove(text);
  }

  public void addEmitter(Emitter emitter) {
    addEmitter(emitter, 0);
  }

  public void addEmitter(Emitter emitter, int layer) {
    if (emitter != null)
      layers[layer].add(emitter);
  }

  public void removeEmitter(Emitter emitter) {
    removeEmitter(emitter, 0);
  }

  public void removeEmitter(Emitter emitter, int layer) {
    layers[layer].remove(emitter);
  }

  public void clearScene() {
    for (int i = 0; i < numLayers; i++)
      layers[i].clear();
  }

  public void forceClearScene() {
    for (int i = 0; i < numLayers; i++)
      layers[i].forceClear();
  }

  public Font createFont(String filename) {
    Font font = new Font(filename);
    return font;
  }

  public void vibrate(long milliseconds) {
    if (mVibrator != null && useVibration)
      mVibrator.vibrate(milliseconds);
  }

  public void vibrate(long pattern[], int loops) {
    if (mVibrator != null && useVibration)
      mVibrator.vibrate(pattern, loops);
  }

  public Random rand = new Random();

  /**
   * Set the random number seed for Eggines random number generator
   * 
   * @param seed
   */
  public void seedRandom(long seed) {
    rand.seed = seed;
  }

  private native void clearNativeTextures();

  /**
   * Returns the time captured at the start of the current frame, so all updates in one frame see
   * the same value.
   */
  public final static long getTime() {
    if (time == 0) // Initialise the time if no frame has set it yet
      time = System.currentTimeMillis();
    return time;
  }

  /**
   * For debugging
   * 
   * @param s
   */
  public static void l(String s) {
    Log.i(TAG, s);
  }
}
