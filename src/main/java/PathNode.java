/**
 * A grid layer of a scene, entry type 2: GameWorld sets the base cell to its tile size. A
 * {@link GridLoader}, read as it reads.
 */
final class PathNode extends GridLoader {

    /**
     * Adds nothing to GridLoader; the class alone marks an entry of type 2.
     */
    PathNode(int id, RenderContext2 context, Stage stage) {
        super(id, context, stage);
    }
}
