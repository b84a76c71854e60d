/*
 * Final class with an empty body; it adds nothing beyond its type.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class EmptyMarker {
}
