package tw.torrevex.ime.candidate;

import java.util.List;

import tw.torrevex.ime.env.CandidateItem;

/**
 * The candidate window as the engine sees it: key codes are the labels of the current page.
 */
public interface CandidateList {
	void setCandidates(List<CandidateItem> list);

	List<CandidateItem> getCandidates();

	/** Commits the selected candidate. */
	void clear();

	/** Selects and returns the candidate of a label key. */
	CandidateItem getCandidate(int keyCode);

	/** Selects the candidate of a label key and commits it. */
	boolean isInRange(int keyCode);

	CandidateItem getSelected();

	/** True when a label key has a candidate on the current page. */
	boolean isMarked(int keyCode);
}
