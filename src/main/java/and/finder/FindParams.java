/*
 * Immutable holder of the text that a Finder searches for.
 */
package and.finder;

public class FindParams {
	private String text;

	public FindParams(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
