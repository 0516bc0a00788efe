/**
 * A grid layer of a scene, entry type 3: GameWorld keeps the base cell the other layers set, and
 * drops this layer for game types 4 and 7. A {@link GridLoader}, read as it reads.
 */
final class TextNode extends GridLoader {

    /**
     * Nothing is added to GridLoader. The separate type gives the node kind 3 in SceneNode.
     */
    TextNode(int id, RenderContext2 context, Stage stage) {
        super(id, context, stage);
    }
}
