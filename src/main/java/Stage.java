/** The tile-header bank. */
final class Stage {
    TileHeader[] headers;

    Stage(int resId, RenderContext2 context) {
    }
}
