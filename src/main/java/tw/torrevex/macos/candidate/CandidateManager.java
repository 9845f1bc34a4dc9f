/*
 * Wraps one candidate view for a service: show publishes that view through CandidateState before
 * making it visible, and hide empties its candidates before hiding it.
 */
package tw.torrevex.macos.candidate;

import java.util.List;

import tw.torrevex.ime.state.CandidateState;
import tw.torrevex.macos.TorrevexService;

public final class CandidateManager {
	private TorrevexService service;

	private CandidateView view;

	private boolean shown;
	private boolean[] visibleFlags;

	public CandidateManager(final TorrevexService service) {
		this.visibleFlags = new boolean[] { true };
		this.service = service;
		// The manager passes itself in, so the view gets its owner while this constructor is still
		// running.
		this.view = CandidateView.getInstance(service, this);
	}

	public final void show() {
		CandidateState.candidateView = this.view;
		boolean notShown = !this.shown;
		this.view.setVisible2(true);
	}

	public final void hide() {
		this.view.setCandidates((List)null);
		this.view.setVisible2(false);
	}

	public final CandidateView getCandidateView() {
		return this.view;
	}
}
