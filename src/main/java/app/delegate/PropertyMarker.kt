/*
 * Declares an empty generic marker interface with type parameters T and D.
 */
package app.delegate

interface PropertyMarker<T, D>
