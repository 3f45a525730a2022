/*
 * Empty abstract class with no members, so it adds no state or behavior.
 */
package brivovo.tortetor;

abstract public class PlaceholderBaseFour {
}
