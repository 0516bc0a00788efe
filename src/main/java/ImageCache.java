import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Animation sets by resource id, with reference counts; image and sub-animation handles; the deferred load queue; trig. */
final class ImageCache {
    /** Resource id (Integer) to AnimationSet. */
    private static Hashtable sets;
    /** AnimationSet to its reference count (int[1]). */
    private static Hashtable counts;
    /** AnimationSet to the handles registered while it loaded (Vector of Integer). */
    private static Hashtable uses;
    /** An image op (Long of id, tile, rows, columns) or a sub-animation id (Integer) to its handle. */
    private static Hashtable handles;
    /** Per handle: its SpriteSurface or AnimationPlayer, null while not loaded. */
    private static Vector entries;
    /** Per handle: {resource id, tile, rows, columns, sets using it}. */
    private static Vector infos;
    /** Image handles waiting for loadNext. */
    private static Vector queue;
    /** Image resource ids waiting for loadNext, after the handles. */
    private static Vector preloads;
    /** The handles registered by the set being loaded. */
    private static Vector loading;

    private ImageCache() {
    }

    static void init() {
        sets = new Hashtable();
        counts = new Hashtable();
        uses = new Hashtable();
        handles = new Hashtable();
        entries = new Vector();
        infos = new Vector();
        queue = new Vector();
        preloads = new Vector();
    }

    static AnimationSet loadAnimation(int id) {
        return loadAnimation(id, false);
    }

    /** The set with this id, loaded once; deferred queues its images for loadNext. */
    static AnimationSet loadAnimation(int id, boolean deferred) {
        // A set is cached only after it loads. A failed load stores nothing, so the next call for
        // the id tries again.
        Integer key = new Integer(id);
        AnimationSet set = (AnimationSet) sets.get(key);
        if (set == null) {
            // Sub-animations load while their parent loads, so the parent's list is put back after.
            Vector outer = loading;
            loading = new Vector();
            try {
                set = new AnimationSet(id, deferred);
                sets.put(key, set);
                // A new set starts with count 0: unless retain raises it, the next releaseUnused
                // drops it.
                counts.put(set, new int[1]);
                uses.put(set, loading);
            } catch (IOException e) {
                // a broken stream gives no set
            }
            // Restored on failure too, so the parent's remaining handles still go to its own list.
            loading = outer;
        }
        return set;
    }

    static AnimationSet[] loadAnimations(int[] ids) {
        AnimationSet[] result = new AnimationSet[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = loadAnimation(ids[i]);
        }
        return result;
    }

    /**
     * Only for a set still held by loadAnimation's tables; any other set has no count entry. delta
     * may be negative.
     */
    static void retain(AnimationSet set, int delta) {
        ((int[]) counts.get(set))[0] += delta;
    }

    /** Drops the sets nobody holds, then the images and sub-animations no remaining set uses. */
    static void releaseUnused() {
        Vector dropped = new Vector();
        // Repeats because a dropped sub-animation lowers its own set's count, which may now reach
        // 0.
        do {
            dropped.removeAllElements();
            // Keys are collected first and removed afterwards, so the Hashtable is not changed
            // while its keys are enumerated.
            for (Enumeration e = sets.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                if (((int[]) counts.get(sets.get(key)))[0] <= 0) {
                    dropped.addElement(key);
                }
            }
            for (int i = 0; i < dropped.size(); i++) {
                AnimationSet set = (AnimationSet) sets.remove(dropped.elementAt(i));
                counts.remove(set);
                Vector used = (Vector) uses.remove(set);
                for (int j = 0; j < used.size(); j++) {
                    int handle = ((Integer) used.elementAt(j)).intValue();
                    // [4] counts registrations. A set that registered the same key twice holds it
                    // twice in its list, and both are undone here.
                    if (--((int[]) infos.elementAt(handle))[4] == 0) {
                        Object entry = entries.elementAt(handle);
                        // A sub-animation lets go of its set, which the next pass may drop.
                        if (entry instanceof AnimationPlayer) {
                            retain(((AnimationPlayer) entry).getFrameSet(), -1);
                        }
                        // The slot and its info stay so handle numbers never shift. A later
                        // register of the same key loads it again.
                        entries.setElementAt(null, handle);
                    }
                }
            }
        } while (dropped.size() > 0);
    }

    /**
     * Registers tile `tile` of an image strip of `columns` columns and `rows` rows (0 counts as
     * 1) for the set being loaded. out[0] is the handle for getImage, out[1] the tile.
     */
    static void register(int imageResId, int tile, int rows, int columns, boolean deferred, int[] out) {
        // The key packs the id into the high 32 bits, then tile << 16, rows << 8 and columns. The
        // fields stay apart for a tile below 32768 and rows and columns below 256.
        int handle = use(new Long((long) imageResId << 32 | tile << 16 | rows << 8 | columns),
                new int[] {imageResId, tile, rows, columns, 0});
        Integer queued = new Integer(handle);
        if (entries.elementAt(handle) == null) {
            if (!deferred) {
                loadSurface(handle);
            } else if (!queue.contains(queued)) {
                queue.addElement(queued);
            }
        }
        out[0] = handle;
        out[1] = tile;
    }

    /** The surface for a handle from register; null while deferred or when the image is missing. */
    static SpriteSurface getImage(int handle) {
        return (SpriteSurface) entries.elementAt(handle);
    }

    /** A handle for one shared player of the set animResId, loaded now. */
    static int registerAnimation(int animResId, boolean deferred) {
        // One player per animResId is shared by every set that registers it. deferred only counts
        // when this call loads the set.
        int handle = use(new Integer(animResId), new int[] {animResId, 0, 0, 0, 0});
        if (entries.elementAt(handle) == null) {
            entries.setElementAt(new AnimationPlayer(loadAnimation(animResId, deferred)), handle);
        }
        return handle;
    }

    static AnimationPlayer getAnimation(int handle) {
        return (AnimationPlayer) entries.elementAt(handle);
    }

    /** Queues the image resId for loadNext. */
    static void preload(int resId) {
        preloads.addElement(new Integer(resId));
    }

    static int pendingCount() {
        return queue.size() + preloads.size();
    }

    /** Does one queued load and removes it from the queue. */
    static void loadNext() {
        // The queued handles are all loaded before any preload runs.
        if (queue.size() > 0) {
            int handle = ((Integer) queue.elementAt(0)).intValue();
            queue.removeElementAt(0);
            // A handle whose sets were all dropped meanwhile is not loaded.
            if (entries.elementAt(handle) == null && ((int[]) infos.elementAt(handle))[4] > 0) {
                loadSurface(handle);
            }
        } else if (preloads.size() > 0) {
            int resId = ((Integer) preloads.elementAt(0)).intValue();
            preloads.removeElementAt(0);
            Platform.loadImage(resId);
        }
    }

    /** 4096 = 1.0; 65536 steps to a turn. */
    static int sin(int angle) {
        // 65536 is one turn; 4096 is 1.0 after the shift.
        return SineTable.sample(angle) >> 3;
    }

    static int cos(int angle) {
        // A quarter turn (16384) ahead of sin.
        return SineTable.sample(angle + 16384) >> 3;
    }

    /** The handle for key (a new one with info if none), counted as used by the set being loaded. */
    private static int use(Object key, int[] info) {
        // Only valid while a set is loading: outside a load, loading is the top-level value, null.
        Integer handle = (Integer) handles.get(key);
        if (handle == null) {
            // A new handle is the next index, so entries and infos stay parallel.
            handle = new Integer(entries.size());
            handles.put(key, handle);
            entries.addElement(null);
            infos.addElement(info);
        }
        ((int[]) infos.elementAt(handle.intValue()))[4]++;
        loading.addElement(handle);
        return handle.intValue();
    }

    private static void loadSurface(int handle) {
        int[] info = (int[]) infos.elementAt(handle);
        // A missing image leaves the slot null, so the next register of the key tries again.
        Image image = Platform.loadImage(info[0]);
        if (image != null) {
            SpriteSurface surface = new SpriteSurface(image);
            int rows = info[2] > 0 ? info[2] : 1;
            // Integer division drops leftover pixels: an image 100 px wide with 3 columns gives 33
            // px cells.
            surface.clipWidth = image.getWidth() / info[3];
            surface.clipHeight = image.getHeight() / rows;
            // Tiles count row by row: tile 5 of 4 columns is at column 1, row 1.
            surface.clipX = info[1] % info[3] * surface.clipWidth;
            surface.clipY = info[1] / info[3] * surface.clipHeight;
            entries.setElementAt(surface, handle);
        }
    }
}
