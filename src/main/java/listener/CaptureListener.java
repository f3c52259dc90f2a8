package listener;

/**
 * Marks the party a capture report is about; UiPostTask takes one but does not keep it.
 */
public interface CaptureListener {
}
