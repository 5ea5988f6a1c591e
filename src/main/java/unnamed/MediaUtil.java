/*
 * Static helpers for a MIDP app, plus a thin instance wrapper over a Graphics/DirectGraphics
 * drawing surface. The static helpers cover a MIDlet event queue with pause, resume and exit
 * handling, sound playback through MMAPI Players held in PlayerSlot channels with a small prefetch
 * cache, key-code translation with held-key tracking, and null-terminated short-array strings.
 * Shared state sits in static fields: holder supplies the manager slot, cache and key map, and
 * getManager lazily builds the manager and is the lock most sound methods synchronize on. Playback
 * runs setRequest, then playCurrent (create, take a cache slot, prefetch, start), and stopPlayer
 * or closePlayer to end it. Key input runs pressKey or releaseKey, then mapKeyCode, then
 * updateKey, which calls canvas.notifyKey. holder must be set before any sound or key method runs,
 * since every getter dereferences it.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class MediaUtil
{
  public int id;
  /**
   * Set by initFromParams to {0, 0, width, height}, the full surface rectangle, and returned as-is
   * by getCoords.
   */
  public short[] coords;
  /**
   * Holds width, height and a third value copied from the array given to initFromParams;
   * makeParams always puts 24 in the third position.
   */
  private int[] params;
  public Graphics graphics;
  public DirectGraphics directGraphics;
  public static long interval = 10L;
  /**
   * Source of the manager slot, cache, extras and key map; getManager, getCache, getSoundExtras
   * and the key helpers all read through it.
   */
  public static SoundHolder holder;
  public static Object lock = new Object();
  public static MidletApp midlet;
  public static KeyMap keyMap;
  public static MainCanvas canvas;
  public static MediaUtil screen;
  public static boolean active = true;
  /**
   * Number of cache entries that removeFromSlots and playCurrent scan; with the value 1, only
   * entry 0 is ever used.
   */
  public static short cacheSize = 1;
  
  static
  {
    // these tables are built but never stored
    short[] pair = new short[] { -1, 0 };
    short[] quad = new short[] { -1, -1, -1, -1 };
    short[] quad2 = new short[] { -1, -1, -1, -1 };
    short[] six = new short[] { -1, 2, -1, -1, -1, -1 };
    short[] pair2 = new short[] { -1, 0 };
  }
  
  /**
   * Searches keys, which must be sorted ascending as unsigned 16-bit values, for keyCode and
   * returns its index or notFound. A move to the lower half recurses, and a move to the upper half
   * continues the loop. Example: keys {3, 7, 9} and keyCode 9 give mid 1, where 7 < 9 sets low to
   * 2, then mid 2 matches and 2 is returned.
   */
  public static final int binarySearch(short[] keys, int keyCode, int low, int high, int notFound, KeyTable table)
  {
    while(low <= high)
    {
      int mid = (low + high) >> 1;
      int midKey = keys[mid] & 0xffff;
      if(keyCode == midKey)
        return mid;
      if(keyCode < midKey)
        return binarySearch(keys, keyCode, low, mid - 1, notFound, table);
      low = mid + 1;
    }
    return notFound;
  }
  
  public static void queueEvent(short type, short arg1, short arg2, MidletApp app)
  {
    // While the app is paused or interrupted, every event except type 6 is dropped before any
    // state changes.
    if(app.paused || app.interrupted)
      if(type != 6)
        return;
    // A pause event pauses the app, remembers the current mute state, mutes (which stops playback)
    // and empties the queue, so the pause event becomes the only entry.
    if(type == 5) //pauseEvent
    {
      app.paused = true;
      app.mutedBefore = getManager().muted;
      setMuted(true);
      synchronized(app.events)
      {
        app.eventCount = 0;
      }
    }
    else if(type == 6)
      setMuted(app.mutedBefore);
    boolean canQueue = true;
    synchronized(app.events)
    {
      // Caps on queue length depend on type: type 1 only while fewer than 5 are queued, types 5
      // and 6 up to 8, all others up to 6. This leaves room for pause/resume events after ordinary
      // ones fill up. When a cap is hit, the event is dropped silently.
      switch(type)
      {
      case 1: //keyDownEvent
        if(app.eventCount >= 5)
          canQueue = false;
        break;
      case 5: //pauseEvent
      case 6: //resumeEvent
        if(app.eventCount >= 8)
          canQueue = false;
        break;
      default:
        if(app.eventCount >= 6)
          canQueue = false;
      }
      if(canQueue)
      {
        // Packs type into bits 48-63, arg1 into 32-47 and arg2 into 16-31, leaving the low 16 bits
        // zero. The masks stop a negative short from sign-filling the fields above it. Example:
        // type 5 with arg1 -1 and arg2 0 gives 0x0005FFFF00000000.
        long event = (long)type << 0x30
            | (long)arg1 << 0x20 & 0xffff00000000L
            | (long)arg2 << 0x10 & 0xffff0000L;
        // The index is not checked here; the caps above allow at most 8 entries, so the events
        // array must hold at least 8.
        app.events[app.eventCount++] = event;
      }
    }
  }
  
  public static void exitApp(MidletApp midlet)
  {
    // The destroyed flag is set first so requestPause will not queue another pause. Platform request
    // errors are swallowed so notifyDestroyed is always reached.
    midlet.destroyed = true;
    // Playback is stopped before gc so player resources can be reclaimed before the platform
    // request and destroy.
    stopAll(getManager());
    System.gc();
    // requestUrl and url are set by openUrl before it calls this method.
    if(midlet.requestUrl)
    {
      try
      {
        ((MIDlet)midlet).platformRequest(midlet.url);
      }
      catch(Exception e) { }
    }
    ((MIDlet)midlet).notifyDestroyed();
  }
  
  /**
   * Sets the manager-wide mute flag, which playCurrent checks before starting. Only muting acts at
   * once, by stopping the channel.
   */
  public static void setMuted(boolean muted)
  {
    getManager().muted = muted;
    if(muted)
      stopAll(getManager());
  }
  
  /**
   * Does nothing when the music has no player. Otherwise it clears the music's cache entry before
   * closing, so the cache never holds a closed player.
   */
  private static void closePlayer(Music music)
  {
    if(music.player == null)
      return;
    synchronized(getManager())
    {
      removeFromSlots(music, getManager().cache);
      try
      {
        music.player.close();
      }
      catch(Exception e) { }
      // A null player makes playCurrent and setRequest create a fresh one from the source bytes.
      music.player = null;
    }
  }
  
  /**
   * Builds a player from music.source.data and music.mimeType and realizes it. Any failure closes
   * a partly built player and leaves the field null, so the result reports whether a realized
   * player now exists.
   */
  private static boolean createPlayer(Music music)
  {
    try
    {
      synchronized(getManager())
      {
        ByteArrayInputStream stream = new ByteArrayInputStream(music.source.data);
        music.player = Manager.createPlayer(stream, music.mimeType);
        music.player.realize();
      }
    }
    catch(Throwable t)
    {
      if(music.player != null)
        music.player.close();
      music.player = null;
    }
    return music.player != null;
  }
  
  /**
   * The loop runs once and stops the channel that is the parent of the manager's first child.
   */
  private static void stopAll(PlayerSlot manager)
  {
    synchronized(getManager())
    {
      for(int idx = 0; idx <= 0; ++idx)
        stopPlayer(manager.children[0].parent);
    }
  }
  
  /**
   * Compares by identity and clears only the first matching entry among the first cacheSize
   * entries.
   */
  private static void removeFromSlots(Music music, PlayerSlot cache)
  {
    synchronized(cache)
    {
      for(int idx = 0; idx < cacheSize; ++ idx)
      {
        if(cache.clips[idx] == music)
        {
          cache.clips[idx] = null;
          break;
        }
      }
    }
  }
  
  /**
   * Unlike closePlayer, deallocate keeps the player object and drops it back to REALIZED, freeing
   * prefetched resources and its cache entry. Any error is ignored.
   */
  private static void releasePlayer(Music music)
  {
    try
    {
      synchronized(getManager())
      {
        removeFromSlots(music, getManager().cache);
        music.player.deallocate();
      }
    }
    catch(Throwable t) { }
  }
  
  /**
   * Climbs parent links to the channel node (state 2) and reports whether its current music's
   * player is in Player.STARTED. It returns false when there is no current music or no player.
   */
  public static boolean isStarted(PlayerSlot slot)
  {
    while(slot.state != 2)
      slot = slot.parent;
    Music current = slot.current;
    boolean started;
    
    if(current == null || current.player == null)
      started = false;
    else
    {
      synchronized(getManager())
      {
        started = current != null && getPlayerState(current) == Player.STARTED;
      }
    }
    return started;
  }
  
  /**
   * Reads the channel's paused flag under the manager lock.
   */
  private static boolean isPaused(PlayerSlot slot)
  {
    synchronized(getManager())
    {
      return slot.paused;
    }
  }
  
  /**
   * Resets the channel found by climbing to state 2 when its current music has a player. For
   * index-0 types, a started or paused channel either gets a fresh realized player (index 1) or
   * has its player deallocated. Other types are stopped and rewound to time 0.
   */
  public static void stopPlayer(PlayerSlot slot)
  {
    while(slot.state != 2)
      slot = slot.parent;
    Music current = slot.current;
    if(current != null && current.player != null)
    {
      if(isSupportedType((byte)0, current))
      {
        synchronized(getManager())
        {
          if(isStarted(slot) || isPaused(slot))
          {
            if(isSupportedType((byte)1, current))
            {  
              synchronized(getManager())
              {
                // paused is cleared first so a reset channel is not treated as paused by
                // setRequest or a later stop.
                slot.paused = false;
                Music music = slot.current;
                synchronized(getManager())
                {
                  // Closing and re-creating rewinds playback by replacing the player with a new
                  // realized one; close also frees the cache entry.
                  closePlayer(music);
                  createPlayer(music);
                }
                // A new player starts with default volume and loop count, so both are reapplied
                // from the channel.
                applyVolume(slot);
                setLooping(slot.muted, slot);
              }
            }
            else
            {
              // Keeps the realized player but frees its prefetched resources, so playCurrent must
              // prefetch it again.
              releasePlayer(current);
              slot.paused = false;
            }
          }
        }
      }
      else
      {
        try
        {
          synchronized(getManager())
          {
            if(isStarted(slot))
            {
              slot.current.player.stop();
              // Marks the channel paused only if it was actually started.
              slot.paused = true;
            }
          }
        }
        catch(Throwable t1) { }
        try
        {
          synchronized(getManager())
          {
            slot.paused = false;
            // Rewinds to the start; paused is cleared again because the channel is now stopped,
            // not paused.
            current.player.setMediaTime(0L);
          }
        }
        catch(Throwable t2) { }
      }
    }
  }
  
  /**
   * Readies and starts the current music of the channel found by climbing to state 2. A realized
   * player is given a cache entry and prefetched, evicting an older entry when needed. The player
   * is started only if it is prefetched and sound is not muted.
   */
  public static void playCurrent(PlayerSlot slot)
  {
    while(slot.state != 2) slot = slot.parent;

    // Loops only to retry a failed start; slot.counter, which setRequest resets to 0, caps the
    // retries at 20.
    while(true)
    {
      Music current = slot.current;
     
      // A realized player (created here if missing) must get a cache slot before it is prefetched.
      if(getPlayerState(current) == Player.REALIZED &&
         (current.player != null || createPlayer(current)))
      {
        PlayerSlot manager = getManager();
        boolean useFreeSlot = true;
        boolean done = false;
        // Repeats until the player is prefetched or no cache entry can be found. A failed prefetch
        // clears useFreeSlot and loops again to force an eviction.
        while(!done)
        {
          try
          {
            synchronized(manager)
            {
              // An already prefetched player skips the cache search and ends the loop.
              if(current.player.getState() != Player.PREFETCHED)
              {
                PlayerSlot playerCache = manager.cache;
                String mimeType = current.mimeType;
                // After a failed prefetch, useFreeSlot is false, so free slots are skipped and an
                // existing entry must be evicted to release resources.
                int minStamp = Integer.MAX_VALUE;
                int evictIndex = -1;
                boolean limitReached = false;
                Music[] players = playerCache.clips;
                int minTypeStamp = Integer.MAX_VALUE;
                int oldestOfType = -1;
                // typeCount counts cached entries whose mimeType is the same String object
                // (reference ==); reaching 16 sets limitReached, which caps entries per type.
                short typeCount = 0;
                int slotIndex;
                search:
                {
                  synchronized(getManager())
                  {
                    // One pass records the first usable free entry, the oldest entry of the same
                    // type, and the oldest entry overall. The overall search stops once the type
                    // limit is reached. Smaller stamps are older.
                    for(int idx = 0; idx < cacheSize; ++idx)
                    {
                      if(players[idx] == null)
                      {
                        // take the first free slot
                        if(useFreeSlot && !limitReached)
                        {
                          slotIndex = idx;
                          break search;
                        }
                      }
                      else if(players[idx].mimeType == mimeType)
                        ++typeCount;
                      if(mimeType.equals("audio/midi"))
                      {
                        if(typeCount == 16)
                          limitReached = true;
                      }
                      else if(mimeType.equals("audio/x-wav"))
                      {
                        if(typeCount == 16)
                          limitReached = true;
                      }
                      else if(mimeType.equals("audio/amr") && typeCount == 16)
                        limitReached = true;
                      if(players[idx] != null && players[idx].mimeType == mimeType && playerCache.stamps[idx] < minTypeStamp)
                      {
                        minTypeStamp = playerCache.stamps[idx];
                        oldestOfType = idx;
                      }
                      if(playerCache.stamps[idx] < minStamp && !limitReached && players[idx] != null)
                      {
                        minStamp = playerCache.stamps[idx];
                        evictIndex = idx;
                      }
                    }
                    // When the type cap is reached, the oldest entry of the same type is evicted
                    // instead of the oldest overall.
                    if(limitReached)
                      evictIndex = oldestOfType;
                    // An evicted entry that is the next music of the channel's request is only
                    // deallocated, so its player survives; any other is closed.
                    if(evictIndex != -1)
                    {
                      Music evicted = players[evictIndex];
                      for(int idx = 0; idx <= 0; ++idx)
                      {
                        if(getManager().children[idx].parent.request.next == evicted)
                        {
                          releasePlayer(evicted);
                          slotIndex = evictIndex;
                          break search;
                        }
                      }
                      closePlayer(evicted);
                    }
                    // -1 means no entry was free or evictable, so the player is left realized and
                    // the loop ends.
                    slotIndex = evictIndex;
                  }
                }
                if(slotIndex != -1)
                {
                  // Example: with counter 5, the new entry gets stamp 5 and counter becomes 6.
                  // continue rechecks the state, which is now PREFETCHED, so the next pass sets
                  // done.
                  current.player.prefetch();
                  PlayerSlot target;
                  synchronized(target = manager.cache)
                  {
                    target.clips[slotIndex] = current;
                    target.stamps[slotIndex] = target.counter++;
                    continue;
                  }
                }
              }
              done = true;
            }
          }
          catch(Throwable t)
          {
            // Prefetch can fail when the device is out of resources; the retry then evicts even if
            // a free entry exists.
            useFreeSlot = false;
          }
        }
      }
      
      try
      {
        synchronized(getManager())
        {
          // A muted manager leaves the player prefetched but not started.
          if(getPlayerState(current) == Player.PREFETCHED)
          {
            boolean muted = getManager().muted;
            if(!muted)
            {
              applyVolume(slot);
              if(slot.paused)
                slot.paused = false;
              current.player.start();
            }
          }
        }
        return;
      }
      catch(Throwable t)
      {
        // Any failure above retries the whole sequence while fewer than 20 retries have been used.
        if(slot.counter < 20)
        {
          ++slot.counter;
          continue;
        }
        return;
      }
    }
  }
  
  /**
   * Points the channel (handle.parent) at a new request. A playing channel, or a paused one unless
   * holdPaused is set, is stopped first. The same request with a live player returns early and
   * keeps it. A non-prefetched old player is closed. It only prepares a player; playCurrent starts
   * it.
   */
  public static final void setRequest(Music request, PlayerSlot handle)
  {
    PlayerSlot channel = handle.parent;
    synchronized(getManager())
    {
      if(channel.current != null)
      {
        // && binds tighter than ||, so this reads isStarted || (isPaused && !holdPaused).
        if(isStarted(channel) || isPaused(channel) && !holder.keys.holdPaused)
          stopPlayer(channel);
        if(channel.request == request && channel.current.player != null)
          return;
        if(getPlayerState(channel.current) != Player.PREFETCHED && channel.current.player != null)
          closePlayer(channel.current);
      }
      channel.request = request;
      channel.counter = 0;
      if(channel.request != null)
      {
        Music next = request.next;
        // The channel plays request.next, not the request object itself; a null request clears
        // current.
        channel.current = next;
        if(next.player == null)
          createPlayer(next);
        // A new player needs the channel's stored looping choice applied.
        setLooping(channel.muted, channel);
      }
      else
        channel.current = null;
    }
  }
  
  public static MediaUtil create(Source source)
  {
    return new MediaUtil(source);
  }
  
  public MediaUtil(int[] params)
  {
    initFromParams(params, this);
  }
  
  /**
   * Replaces the clip rectangle outright, unlike clipRect, which intersects.
   */
  public static void setClip(int x, int y, int width, int height, MediaUtil media)
  {
    media.graphics.setClip(x, y, width, height);
  }
  
  /**
   * Returns false for an empty string (first char 0). Otherwise it reads the
   * Browser-Launch-Enabled property into a fresh AppProperties text, stores the url on the midlet
   * and exits through exitApp. exitApp issues platformRequest before notifyDestroyed, so the
   * result is true once exitApp returns.
   */
  public static boolean openUrl(CString url)
  {
    boolean success;
    if(url.chars[0] == 0)
      success = false;
    else
    {
      String urlText = toJavaString(url);
      MidletApp app = midlet;
      boolean requested = false;
      CString key = toCString("Browser-Launch-Enabled");
      AppProperties props = new AppProperties();
      String keyName = toJavaString(key);
      CString target = props.text;
      CString value = toCString(readAppProperty(keyName));
      copyString(value.chars, strLength(value.chars), target);
      toJavaString(props.text);
      try
      {
        app.requestUrl = true;
        app.url = urlText;
        exitApp(app);
        requested = true;
      }
      catch(Throwable t) { }
      success = requested;
    }
    return success;
  }
  
  /**
   * level = volume * 100 * scaledVolume >> 16, which maps two 0-255 values to 0-99. Example: 255
   * and 255 give 6502500 >> 16 = 99; 128 and 255 give 49. A missing VolumeControl or any error
   * leaves the volume unchanged.
   */
  private static void applyVolume(PlayerSlot slot)
  {
    VolumeControl volumeControl = null;  
    try
    {
      synchronized(getManager())
      {
        if(slot.current != null)
        {
          volumeControl = (VolumeControl)((Controllable)slot.current.player).getControl("VolumeControl");
          if(volumeControl != null)
          {
            int level = slot.volume;
            level *= 100;
            level *= holder.manager.scaledVolume;
            level = level >> 16;
            volumeControl.setLevel(level);
          }
        }
      }
    }
    catch(Exception e) { }
  }
  
  /**
   * Width and height are cast to short for coords, so values above 32767 wrap negative.
   */
  private static void initFromParams(int[] params, MediaUtil surface)
  {
    surface.params = new int[3];
    surface.params[0] = params[0];
    surface.params[1] = params[1];
    surface.params[2] = params[2];

    surface.coords = new short[4];
    surface.coords[0] = 0;
    surface.coords[1] = 0;
    surface.coords[2] = (short)params[0];
    surface.coords[3] = (short)params[1];
  }
  
  public int getColor()
  {
    return graphics.getColor();
  }
  
  public int getClipX()
  {
    return graphics.getClipX();
  }
  
  public int getClipY()
  {
    return graphics.getClipY();
  }
  
  public int getClipWidth()
  {
    return graphics.getClipWidth();
  }
  
  public int getClipHeight()
  {
    return graphics.getClipHeight();
  }
  
  /**
   * source must be a CanvasSource; DirectGraphics wraps the same Graphics for transformed image
   * drawing.
   */
  private MediaUtil(Source source)
  {
    initFromParams(makeParams(source.width, source.height), this);
    graphics = ((CanvasSource)source).surface.getGraphics();
    directGraphics = DirectUtils.getDirectGraphics(graphics);
  }
  
  /**
   * Graphics outline calls cover width + 1 pixels, so 1 is subtracted to make outlines fill the
   * same area as fillArc and fillRect.
   */
  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    graphics.drawArc(x, y, width - 1, height - 1, startAngle, arcAngle);
  }
  
  public void drawLine(int x1, int y1, int x2, int y2)
  {
    graphics.drawLine(x1, y1, x2, y2);
  }
  
  public void drawRect(int x, int y, int width, int height)
  {
    graphics.drawRect(x, y, width - 1, height - 1);
  }
  
  /**
   * Reorders the arguments into drawRGB's order, where scanlength comes before the position.
   */
  public void drawRgb(int[] rgbData, int offset, int x, int y, int width, int height, int scanlength, boolean alpha)
  {
    graphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, alpha);
  }
  
  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    graphics.fillArc(x, y, width, height, startAngle, arcAngle);
  }
  
  public void fillRect(int x, int y, int width, int height)
  {
    graphics.fillRect(x, y, width, height);
  }
  
  public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
  {
    graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
  }
  
  // orientation carries the drawRegion transform in its upper 16 bits
  public void drawTransformedImage(Image img, int srcX, int srcY, int width, int height, int orientation, int destX, int destY, int anchor)
  {
    // Orientation 0 draws the region directly and never touches the clip.
    if(orientation == 0)
    {
      graphics.drawRegion(img, srcX, srcY, width, height, 0, destX, destY, anchor);
      return;
    }
    
    // clipRect below only narrows the clip, so the caller's clip is saved here and restored at the
    // end.
    int storedClipX = graphics.getClipX();
    int storedClipY = graphics.getClipY();
    int storedClipW = graphics.getClipWidth();
    int storedClipH = graphics.getClipHeight();
    
    int drawX = 0;
    int drawY = 0;
    int manipulation = 0;

    // Manipulations use DirectGraphics flags: 0x2000 is FLIP_HORIZONTAL, 0x4000 is FLIP_VERTICAL, and
    // 90/180/270 are rotations. 0x210E and 0x205A combine FLIP_HORIZONTAL with 270 and 90. The
    // whole image is drawn, offset so the source region lands at dest. Example for 0x30000: image
    // width 100, srcX 10, width 20 gives drawX = destX - 70.
    switch(orientation)
    {
    case 0x10000:
      manipulation = 0x4000;
      drawX = destX - srcX;
      drawY = destY - (img.getHeight() - srcY - height);
      break;
    case 0x20000:
      manipulation = 0x2000;
      drawX = destX - (img.getWidth() - srcX - width);
      drawY = destY - srcY;
      break;
    case 0x30000:
      manipulation = 180;
      drawX = destX - (img.getWidth() - srcX - width);
      drawY = destY - (img.getHeight() - srcY - height);
      break;
    case 0x40000:
      manipulation = 0x210E;
      drawX = destX - srcY;
      drawY = destY - srcX;
      break;
    case 0x50000:
      manipulation = 270;
      drawX = destX - (img.getHeight() - srcY - height);
      drawY = destY - srcX;
      break;
    case 0x60000:
      manipulation = 90;
      drawX = destX - srcY;
      drawY = destY - (img.getWidth() - srcX - width);
      break;
    case 0x70000:
      manipulation = 0x205A;
      drawX = destX - (img.getHeight() - srcY - height);
      drawY = destY - (img.getWidth() - srcX - width);
      break;
    default:
      drawX = destX - srcX;
      drawY = destY - srcY;
      break;
    }
    
    // Orientations 0x40000-0x70000 swap axes, so the visible region is height wide and width tall.
    boolean dontRotate;
    switch(orientation & 0x70000)
    {
    case 0:
    case 0x10000:
    case 0x20000:
    case 0x30000:
      dontRotate = true;
      break;
    default:
      dontRotate = false;
    }

    if(dontRotate)
      graphics.clipRect(destX, destY, width, height);
    else
      graphics.clipRect(destX, destY, height, width);

    // Draws the whole image with the manipulation; the narrowed clip keeps only the chosen region
    // visible at dest.
    directGraphics.drawImage(img, drawX, drawY, anchor, manipulation);

    setClip(storedClipX, storedClipY, storedClipW, storedClipH, this);
  }
  
  public void setColor(int color)
  {
    // Drops the top byte, so an ARGB value sets only its RGB color.
    graphics.setColor(color & 0xFFFFFF);
  }
  
  public short[] getCoords()
  {
		return coords;
  }
	
  public static int[] makeParams(int width, int height)
  {
    int[] params = new int[3];
    params[0] = width;
    params[1] = height;
    params[2] = 24;
    return params;
  }
  
  /**
   * Reads two bytes big-endian and keeps the sign. Example: 0x12, 0x34 give 0x1234; 0xFF, 0xFF
   * give -1.
   */
  public static short readShort(byte[] data, int pos)
  {
    return (short)(((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
  }
  
  public static short[] unwrap(CString text)
  {
    return text.chars;
  }
  
  public static CString wrapString(short[] chars)
  {
    return new CString(chars);
  }
  
  public static int[] getParams()
  {
    return screen.params;
  }
  
  public static final int getParamWidth(int[] params)
  {
    return params[0];
  }
  
  public static final int getParamHeight(int[] params)
  {
    return params[1];
  }
  
  public static String getAppProperty(String key)
  {
    new AppProperties();
    return readAppProperty(key);
  }
  
  public static int toOrientation(int value)
  {
    // Moves the value into the upper 16 bits, so transform 3 becomes 196608.
    return value << 0x10;
  }
  
  /**
   * A missing key or a failed lookup yields the literal string "NULL", never null.
   */
  private static String readAppProperty(String key)
  {
    String value = null;
    try
    {
      value = ((MIDlet)midlet).getAppProperty(key);
    }
    catch(Exception e) { }
    if(value == null)
      value = "NULL";
    return value;
  }
  
  /**
   * Stores one short per char plus a trailing 0, so "ab" becomes {a, b, 0}. A char 0 inside the
   * text would end the string when it is read back.
   */
  public static CString toCString(String text)
  {
    char[] chars = text.toCharArray();
    short[] shorts = new short[chars.length + 1];
    
    for(int i = 0; i < chars.length; ++i)
      shorts[i] = (short)chars[i];
    shorts[shorts.length - 1] = 0;
    
    return new CString(shorts);
  }
  
  /**
   * Copies shorts up to the first 0 into a String; the array must contain a 0 or strLength runs
   * past its end.
   */
  public static String toJavaString(CString text)
  {
    int length = strLength(unwrap(text));
    
    char[] chars = new char[length];
    for(int idx = 0; idx < length; idx++)
      chars[idx] = (char)unwrap(text)[idx];
    return new String(chars);
  }
  
  public static long getSystemTime()
  {
    return System.currentTimeMillis();
  }
  
  /**
   * Created lazily on first use and then shared through holder.
   */
  public static SoundExtras getSoundExtras()
  {
    if(holder.extras == null)
      holder.extras = new SoundExtras();
    return holder.extras;
  }
  
  /**
   * Lazily creates the manager slot; callers synchronize on the returned object, so holder.manager
   * must not be replaced while sound is in use.
   */
  public static PlayerSlot getManager()
  {
    if(holder.manager == null)
      holder.manager = new PlayerSlot(1);
    return holder.manager;
  }
  
  /**
   * Counts shorts before the first 0 and throws ArrayIndexOutOfBoundsException when none is
   * present.
   */
  public static int strLength(short[] str)
  {
    int i = 0;
    while(str[i] != 0) ++i;
    return i;
  }
  
  public static void copyShorts(short[] src, short[] dest, int length)
  {
    System.arraycopy(src, 0, dest, 0, length);
  }
  
  /**
   * Argument order is dest first; src is read from srcPos and written from index 0 of dest.
   */
  public static void copyBytes(byte[] dest, byte[] src, int srcPos, int length)
  {
    System.arraycopy(src, srcPos, dest, 0, length);
  }
  
  /**
   * Returns a fresh four-element copy so the caller can change it without touching the source.
   */
  public static short[] copyCoords(short[] src)
  {
    short[] dest = new short[4];
    dest[0] = src[0];
    dest[1] = src[1];
    dest[2] = src[2];
    dest[3] = src[3];
    return dest;
  }
  
  /**
   * Returns true for index 0 or 1 whatever the mime type, and false for any other index.
   */
  private static boolean isSupportedType(byte index, Music music)
  {
    if(index == 1)
    {
      music.mimeType.equals("audio/x-wav");
      music.mimeType.equals("audio/midi");
      music.mimeType.equals("audio/amr");
      return true;
    }
    if(index == 0)
    {
      music.mimeType.equals("audio/x-wav");
      music.mimeType.equals("audio/midi");
      music.mimeType.equals("audio/amr");
      return true;
    }
    return false;
  }
  
  public static KeyTable getKeyTable()
  {
    // holder.keys must be a KeyMapHost or the cast throws.
    return ((KeyMapHost)holder.keys).table;
  }
  
  public static PlayerCache getCache()
  {
    if(holder.cache == null)
      holder.cache = new PlayerCache(3);
    return holder.cache;
  }
  
  /**
   * Stores the looping choice in the channel's muted field even when there is no player, so
   * setRequest and stopPlayer can reapply it later. The loop count is -1 (endless) or 1.
   */
  public static void setLooping(boolean looping, PlayerSlot slot)
  {
    while(slot.state != 2) slot = slot.parent;
    
    synchronized(getManager())
    {
      slot.muted = looping;
      
      if(slot.current == null || slot.current.player == null)
        return;
      try
      {
        slot.current.player.setLoopCount(looping ? -1 : 1);
      }
      catch(Exception e) { }
    }
  }
  
  /**
   * Does nothing when target already uses src. Otherwise it allocates length + 1 shorts, copies
   * until length or a 0, and always terminates. Example: src {a, b, 0} with length 2 gives {a, b,
   * 0}.
   */
  public static final void copyString(short[] src, int length, CString target)
  {
    if(target.chars == src)
      return;
    target.chars = null;
    target.chars = new short[length + 1];
    short[] dest = target.chars;
    
    for(int idx = 0; idx < length; ++idx)
    {
      dest[idx] = src[idx];
      if(src[idx] == 0)
        break;
    }
    target.chars[target.chars.length - 1] = 0;
  }
  
  /**
   * Clamps to 0-255 and sets volume and scaledVolume to the same value, then reapplies the volume
   * to the first child's channel. The step of 51 from updateKey gives five steps from 0 to 255.
   */
  private static void setVolume(short volume, PlayerSlot manager)
  {
    if(volume > 0xFF)
      volume = 0xFF;
    if(volume < 0)
      volume = 0;
    manager.volume = volume;
    manager.scaledVolume = manager.volume;
    for(int i = 0; i <= 0; i++)
      applyVolume(manager.children[0].parent);
  }
  
  public static final void setKeyMapping(int key, int alias, KeyMap keys)
  {
    // Held keys are cleared first so no held entry keeps using the old alias.
    clearKeyMap(keys);
    keys.keyAlias[key] = (short)alias;
  }
  
  public static void quit()
  { 
    KeyMap keys = holder.keys;
    if(!keys.quitting)
      keys.quitting = true;
    exitApp(midlet);
  }

  public static final PlayerSlot getFirstPlayer(PlayerSlot manager)
  {
    return manager.children[0];
  }
  
  /**
   * Returns 0, the value of Player.CLOSED, when there is no player, so the REALIZED and PREFETCHED
   * checks fail.
   */
  private static int getPlayerState(Music music)
  {
    int state = 0;
    synchronized(getManager())
    {
      if(music.player != null)
        state = music.player.getState();
    }
    return state;
  }
  
  /**
   * Records the time of the first call in startTime, then queues a pause only when the app is not
   * paused, interrupted, started or destroyed.
   */
  public static void requestPause(MidletApp midlet)
  {
    long time = System.currentTimeMillis();
    if(midlet.startTime == -1L)
      midlet.startTime = time;
    if(!midlet.paused && !midlet.interrupted)
      if(!midlet.started)
        if(!midlet.destroyed)
          queueEvent((short)5, (short)0, (short)0, midlet);
  }
  
  public static final short getVolume(PlayerSlot slot)
  {
    return slot.volume;
  }
  
  public static final void clearKeyMap(KeyMap keymap)
  {
    // Zeroes all 33 held entries and the active key without notifying the canvas.
    short[] pressed = keymap.pressedKeys;
    for(int idx = 0; idx < 33; ++idx)
      pressed[idx] = 0;
    keymap.activeKey = 0;
  }

  /**
   * Turns a raw key code into an action number. Fixed negative codes map by table, digits map to
   * 17-26 (KEY_NUM5, 53, gives 22), # and * map to 15 and 16, and anything else falls back to the
   * canvas game action. Unmatched codes give 0.
   */
  private static int mapKeyCode(int code)
  {
    if(code == -1)
      return 1;
    if(code == -2)
      return 2;
    if(code == -3)
      return 3;
    if(code == -4)
      return 4;
    if(code == 99999)
      return 9;
    if(code == -8)
      return 10;
    if(code == Canvas.KEY_STAR)
      return 16;
    if(code == Canvas.KEY_POUND)
      return 15;
    if(code == -5)
      return 7;
    if(code == -6)
      return 13;
    if(code == -7)
      return 14;
    if(code == -10)
      return 0;
    if(code == 99999)
      return 0;
    if(code == 99999)
      return 0;
    if(code == 99999)
      return 0;
    if(code == 99999)
      return 0;
    if(code == 99999)
      return 0;

    int gameAction;
    if(code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
      gameAction = code - Canvas.KEY_NUM0 + 17;
    else
    {
      switch(code)
      {
      case 0:
        gameAction = 0;
        break;
      case Canvas.KEY_POUND:
        gameAction = 15;
        break;
      case Canvas.KEY_STAR:
        gameAction = 16;
        break;
      default:
      {
        int mapped;
        if(code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
          mapped = code - Canvas.KEY_NUM0 + 17;
        else if(code == 8)
          mapped = 10;
        else if(code == Canvas.KEY_POUND)
          mapped = 15;
        else if(code == Canvas.KEY_STAR)
          mapped = 16;
        else
          mapped = 0;
        int action = mapped;
        if(mapped != 0)
        {
          gameAction = mapped;
          break;
        }
        // getGameAction can throw for unknown codes; that leaves action at 0.
        try
        {
          switch(((Canvas)canvas).getGameAction(code))
          {
          case Canvas.UP:
            action = 1;
            break;
          case Canvas.LEFT:
            action = 3;
            break;
          case Canvas.RIGHT:
            action = 4;
            break;
          case Canvas.DOWN:
            action = 2;
            break;
          case Canvas.FIRE:
            action = 7;
            break;
          default:
            break;
          }
        }
        catch(Exception e) { }
        gameAction = action;
        break;
      }
      }
    }
    return gameAction;
  }

  /**
   * Releases every key still held, for example on focus loss, so each gets its release
   * notification.
   */
  public static final void releaseKeys(KeyMap keymap)
  {
    for(int idx = 0; idx < 33; ++idx)
    {
      // Each held code is sent with release true, which clears it and reports it as released.
      int code = keymap.pressedKeys[idx];
      if(code != 0)
        updateKey(code, true, keymap);
    }
  }

  /**
   * Uses the same mapping as mapKeyCode but without the fixed table of negative codes.
   */
  public static int keyToAction(int code)
  {
    if(code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
      return code - Canvas.KEY_NUM0 + 17;
    switch(code)
    {
    case 0:
      return 0;
    case Canvas.KEY_POUND:
      return 15;
    case Canvas.KEY_STAR:
      return 16;
    default:
    {
      int gameAction;
      if(code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
        gameAction = code - Canvas.KEY_NUM0 + 17;
      else if(code == 8)
        gameAction = 10;
      else if(code == Canvas.KEY_POUND)
        gameAction = 15;
      else if(code == Canvas.KEY_STAR)
        gameAction = 16;
      else
        gameAction = 0;
      int action = gameAction;
      if(gameAction != 0)
        return gameAction;
      try
      {
        switch(((Canvas)canvas).getGameAction(code))
        {
        case Canvas.UP:
          action = 1;
          break;
        case Canvas.LEFT:
          action = 3;
          break;
        case Canvas.RIGHT:
          action = 4;
          break;
        case Canvas.DOWN:
          action = 2;
          break;
        case Canvas.FIRE:
          action = 7;
          break;
        default:
          break;
        }
      }
      catch(Exception e) { }
      return action;
    }
    }
  }

  /**
   * Inverts the digit, 10, # and * mappings; for example, 22 gives 53 (KEY_NUM5). Other actions
   * give 0.
   */
  public static int gameActionToKey(int action)
  {
    if(action >= 17 && action <= 26)
      return action - 17 + Canvas.KEY_NUM0;
    else if(action == 10)
      return 8;
    else if(action == 15) //#
      return Canvas.KEY_POUND;
    else if(action == 16) //*
      return Canvas.KEY_STAR;
    return 0;
  }

  public static KeyMapHost getKeyMapHost()
  {
    return (KeyMapHost)holder.keys;
  }

  public static final void releaseKey(int key)
  {
    int code = mapKeyCode(key);
    updateKey(code, true, keyMap);
  }
  
  public static final void pressKey(int key)
  {
    int code = mapKeyCode(key);
    // A repeated press of the key that is already active is ignored.
    if(keyMap.activeKey != code)
      updateKey(code, false, keyMap);
  }

  /**
   * With release false the key is recorded as held and notifyKey(alias, true) fires. Release true
   * clears a held key and fires notifyKey(alias, false). Codes 11 and 12 never reach the key
   * table; they change volume only when release is false.
   */
  public static final void updateKey(int key, boolean release, KeyMap keymap)
  {
    while(true)
    {
      switch(key)
      {
      // Code 0 means an unmapped key and is ignored.
      case 0:
        return;
      case 11:
        if(!release)
        {
          PlayerSlot manager = holder.manager;
          // Each press raises or lowers the volume by 51; setVolume clamps the result to 0-255.
          short volume = (short)(manager.volume + 51);
          setVolume(volume, manager);
        }
        return;
      case 12:
        if(!release)
        {
          PlayerSlot manager = holder.manager;
          short volume = (short)(manager.volume - 51);
          setVolume(volume, manager);
        }
        return;
      default:
      }
      // A nonzero keyAlias entry redirects the key to its alias, which is the value reported to
      // the canvas.
      int alias = key;
      if(keymap.keyAlias[key] != 0)
        alias = keymap.keyAlias[key];
      // keyAlias[alias] also serves as the index of the pressedKeys entry that tracks this alias.
      int heldIndex = keymap.keyAlias[alias];
      int heldKey = keymap.pressedKeys[heldIndex];
      if(release)
      {
        if(heldKey == key)
        {
          keymap.pressedKeys[heldIndex] = 0;
          if(keymap.activeKey == key)
            keymap.activeKey = 0;
          ((KeyMapHost)keymap).canvas.notifyKey(alias, false);
          return;
        }
        // With multiKey, releasing a key that is not the one held in its entry releases the held
        // key instead.
        if(keymap.multiKey)
        {
          release = true;
          key = heldKey;
          continue;
        }
      }
      else if(heldKey != 0)
      {
        // A key with the same alias already held in a nonzero entry is left as it is.
        if(heldIndex != 0)
        {
          int heldAlias = heldKey;
          if(keymap.keyAlias[heldKey] != 0)
            heldAlias = keymap.keyAlias[heldKey];
          if(heldAlias == alias)
            return;
        }
        // A different key in the same entry is released first. Without multiKey the loop then
        // presses the new key; with multiKey the new key is not recorded.
        updateKey(heldKey, true, keymap);
        if(!keymap.multiKey)
        {
          release = false;
          continue;
        }
      }
      else
      {
        keymap.pressedKeys[heldIndex] = (short)key;
        keymap.activeKey = key;
        // timestamp is set to Integer.MAX_VALUE on each new press.
        keymap.timestamp = Integer.MAX_VALUE;
        ((KeyMapHost)keymap).canvas.notifyKey(alias, true);
      }
      return;
    }
  }
}
