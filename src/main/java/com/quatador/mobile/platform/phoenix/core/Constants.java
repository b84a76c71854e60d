/*
 * Declares an empty final class with no members.
 */
package com.quatador.mobile.platform.phoenix.core;

public final class Constants {
}
