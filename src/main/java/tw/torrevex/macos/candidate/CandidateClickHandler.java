/*
 * An SWT listener that keeps a controller and a candidate view, and whose handleEvent takes any
 * event without acting on it.
 */
package tw.torrevex.macos.candidate;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class CandidateClickHandler implements Listener {
	private CandidateView2 controller;
	private CandidateView candidate;

	CandidateClickHandler(final CandidateView2 controller, final CandidateView candidate) {
		this.controller = controller;
		this.candidate = candidate;
	}

	@Override
	public final void handleEvent(final Event event) {
		// The event is accepted but triggers no action.
	}
}
