/**
 * A grid layer of a scene, entry type 0: GameWorld sets the base cell to twice its tile size.
 * A {@link GridLoader}, read as it reads.
 */
final class SpriteNode extends GridLoader {

    /**
     * Nothing is added to GridLoader. The separate type gives the node kind 0 in SceneNode.
     */
    SpriteNode(int id, RenderContext2 context, Stage stage) {
        super(id, context, stage);
    }
}
