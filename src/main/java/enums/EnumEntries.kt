package enums

/**
 * An immutable list of enums, backed by an array.
 */
public sealed interface EnumEntries<E : Enum<E>> : List<E>
