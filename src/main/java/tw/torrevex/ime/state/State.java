package tw.torrevex.ime.state;

import tw.torrevex.ime.candidate.CandidateList;

/**
 * A state of the engine; it handles the keys typed in it.
 */
public abstract class State {
	/** The candidate window that shows the request's candidates. */
	public static CandidateList candidateView;

	/** Handles a key; true when the key is consumed. */
	abstract boolean handle(StateMachine machine, KeyInput key);
}
