/*
 * TableFinder implements it; incrementalFind serves search while typing.
 */
package and.finder;

/**
 * Looks for text in a component; true when it was found and shown.
 */
public interface Finder {
	boolean find(FindParams findParams);

	boolean incrementalFind(FindParams findParams);
}
