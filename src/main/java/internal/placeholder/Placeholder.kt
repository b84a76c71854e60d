/*
 * Declares an empty class that is visible only within this file.
 */
package internal.placeholder

private class Placeholder
