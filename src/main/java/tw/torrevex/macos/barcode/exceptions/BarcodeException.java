package tw.torrevex.macos.barcode.exceptions;

import com.google.zxing.WriterException;

/** 
 * Unchecked exception that wraps a ZXing exception.
 */
public final class BarcodeException extends RuntimeException {

	/**
	 * Constructs a new BarcodeException
	 *
	 * @param message the detail message of the exception
	 * @param exception the exception that was trapped causing this exception
	 */
	public BarcodeException (String message, WriterException exception) {
		// Passes the trapped exception on as the cause, so getCause() returns it.
		super (message, exception);
	}
}
