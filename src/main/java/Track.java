/*
 * Holds one keyframe track of times, values and per-key modes read from a stream, and evaluates it
 * at a given time. The track type decides how wide each stored value is and which default applies
 * to an empty track.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Track {
	private int type;
	private int[] keys;
	private int[] values;
	private int totalLength;
	private int[] modes;
	private static final int[] EMPTY = new int[0];

	public Track(int type, int duration) {
		this.type = type;
		this.totalLength = duration;
	}

	public final void load(DataInputStream stream, boolean compact) throws IOException {
		int count = stream.read();
		if (count == 0) {
			this.keys = EMPTY;
			this.values = EMPTY;
			this.modes = EMPTY;
		} else {
			this.keys = new int[count];
			this.values = new int[count];
			this.modes = new int[count];
		}

		// Per key the stream holds an int time, a mode byte and a value: an int for types 0, 3, 4
		// and 5, a signed byte or short for types 1 and 2 depending on compact.
		for (int i = 0; i < count; i++) {
			this.keys[i] = stream.readInt();
			this.modes[i] = stream.read();
			int value = -1;
			if (type == 0 || type == 3 || type == 4) {
				value = stream.readInt();
			} else if (type == 1 || type == 2) {
				if (compact) {
					value = stream.readByte();
				} else {
					value = stream.readShort();
				}
			} else if (type == 5) {
				value = stream.readInt();
			}
			// any other type leaves value at -1
			this.values[i] = value;
		}
	}

	public final int valueAt(int time, boolean isLooping) {
		if (keys.length == 0) {
			if (type == 0) {
				return -8355712;
			}
			return (type == 3 || type == 4) ? 1024 : 0;
		}

		int segment = -1;
		for (int i = keys.length; --i >= 0; ) {
			if (time >= keys[i]) {
				segment = i;
				break;
			}
		}

		// mode 1 holds the key's value without interpolation
		if (modes[segment] == 1) {
			return values[segment];
		}

		int offset = time - keys[segment];
		int nextIndex = segment + 1;
		int span;
		// After the last key a looping track interpolates toward the first key over the rest of
		// totalLength: keys 0 and 10, length 20, time 15 give offset 5 of span 10.
		if (nextIndex == keys.length) {
			if (!isLooping) {
				return values[segment];
			}
			nextIndex = 0;
			span = totalLength - this.keys[segment];
		} else {
			span = keys[nextIndex] - keys[segment];
		}

		// Mode 0 interpolates linearly, as colors for type 0; any other mode returns -1.
		if (modes[segment] == 0) {
			if (type == 0) {
				return Engine.interpolateColor(values[segment], values[nextIndex], offset, span);
			}
			return Engine.interpolate(values[segment], values[nextIndex], offset, span);
		}

		return -1;
	}

	public final int size() {
		return this.keys.length;
	}
}
