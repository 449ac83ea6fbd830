/*
 * Checked exception raised when a picked picture's content can't be opened or copied, carrying the
 * URI in its message and the I/O cause when there is one.
 */
package info.obvobex.startrackwebservices.util.images;

/**
 * A picked picture could not be read (no file, no stream).
 */
public class ImagePropertiesException extends Exception {

    public ImagePropertiesException(String message) {
        super(message);
    }

    public ImagePropertiesException(String message, Throwable cause) {
        super(message, cause);
    }
}
