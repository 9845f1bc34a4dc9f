package tw.torrevex.ime;

import tw.torrevex.ime.candidate.CandidateCursor;
import tw.torrevex.ime.candidate.CandidateList;
import tw.torrevex.ime.state.KeyInput;

/**
 * The host of the input engine: the states show the composition and the candidates through it
 * and hand it the text to output.
 */
public interface ImeContext {
	/** Outputs committed text. */
	void setComposition(CharSequence text);

	/** True in Chinese mode. */
	boolean isEditing();

	boolean isCandidateVisible();

	/** Shows the composing text. */
	void commitText(CharSequence text);

	/** Ends the composition (Esc). */
	void clearComposition();

	void reset();

	/** Moves the selection in the candidate list. */
	void handleEvent(KeyInput event);

	/** Outputs a full-shape punctuation mark. */
	void showMessage(CharSequence message);

	void inputChar(char ch);

	/** Shows the candidates of the request, or closes the candidate window. */
	void commit();

	CandidateList getImeSettings();

	CandidateCursor getCandidateCursor();

	boolean isFullShape();

	void refreshUi();

	/** True when label keys choose a candidate while typing. */
	boolean isAutoCommit();
}
