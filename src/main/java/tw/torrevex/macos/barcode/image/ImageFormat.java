package tw.torrevex.macos.barcode.image;

/** 
 * Image formats a barcode can be written in.
 */
public enum ImageFormat {
	/**
	 * Declaration order fixes ordinal() and the order values() returns.
	 */
	JPG,
	GIF,
	PNG,
	BMP
}
