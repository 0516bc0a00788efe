/** A scene entry holding records. */
final class GroupNode {
    TaggedUnion[] kinds;

    GroupNode(int resId, RenderContext2 context) {
    }
}
