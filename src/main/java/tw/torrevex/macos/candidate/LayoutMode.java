/*
 * Three layout modes, each tagged with private code 1, 2 or 3.
 */
package tw.torrevex.macos.candidate;

enum LayoutMode {
    HORIZONTAL_HORIZONTAL(1),
	VERTICAL_HORIZONTAL(2),
	HORIZONTAL_VERTICAL(3);

	private final int value;

	LayoutMode(final int value) {
		this.value = value;
	}
}
