/*
 * Wraps an enum's entries array in the array-backed EnumEntriesList.
 */
package enums

public inline fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
