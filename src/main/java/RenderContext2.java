/** The load context that the level loaders pass along; it carries nothing. */
final class RenderContext2 {
}
