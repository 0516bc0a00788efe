/**
 * Constructing it loads the resource's bytes through Platform.loadBytes.
 */
public final class ObjectLoader {
    public ObjectLoader(int resourceId, RenderContext2 sink) {
        Platform.loadBytes(resourceId);
    }
}
