/*
 * Two orientations, vertical and horizontal, tagged with private codes 1 and 2.
 */
package tw.torrevex.macos.candidate;

enum Orientation {
	VERTICAL(1),
	HORIZONTAL(2);

	private final int value;
	Orientation(final int value) {
		this.value = value;
	}
}
