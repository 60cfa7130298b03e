/*
 * Declares an empty internal class with no fields or methods.
 */
package solutions.bitstech.bitsmenu.player

internal /* synthetic */ class ExternalSyntheticBackport0 {
}
