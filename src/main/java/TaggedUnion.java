/**
 * Holds one of five table objects together with a kind from 0 to 4, fixed by the constructor used,
 * so a reader can check kind before casting value.
 */
public final class TaggedUnion {

    final int kind;
    final Object value;

    private TaggedUnion(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public TaggedUnion(SpriteData value) {
        this(0, value);
    }

    public TaggedUnion(PositionRecord value) {
        this(1, value);
    }

    public TaggedUnion(ColorTable value) {
        this(2, value);
    }

    public TaggedUnion(SectionTable value) {
        this(3, value);
    }

    public TaggedUnion(ImageTable value) {
        this(4, value);
    }
}
