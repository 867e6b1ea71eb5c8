/*
 * Declares an empty final class with no members or behaviour.
 */
package app.elrero;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
