/** One scene entry: a kind from 0 to 5, set by whichever constructor was used, and its node. */
final class SceneNode {
    final int kind;
    final Object value;

    /**
     * The kind tells which type value holds: 0 SpriteNode, 1 GridLoader, 2 PathNode, 3 TextNode, 4
     * GroupNode, 5 ActionNode.
     */
    private SceneNode(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    SceneNode(SpriteNode value) {
        this(0, value);
    }

    SceneNode(GridLoader value) {
        this(1, value);
    }

    SceneNode(PathNode value) {
        this(2, value);
    }

    SceneNode(TextNode value) {
        this(3, value);
    }

    SceneNode(GroupNode value) {
        this(4, value);
    }

    SceneNode(ActionNode value) {
        this(5, value);
    }
}
