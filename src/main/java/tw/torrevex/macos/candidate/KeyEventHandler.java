package tw.torrevex.macos.candidate;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

final class KeyEventHandler extends MouseAdapter {
	private CandidateView2 controller;
	private CandidateView candidate;

	KeyEventHandler(final CandidateView2 controller, final CandidateView candidate) {
		this.controller = controller;
		this.candidate = candidate;
	}

	@Override
	public final void mouseDown(final MouseEvent event) {
		// Buttons 1 and 2 are forwarded; button 3 inside the candidate area opens the menu.
		if (event.button <= 2) {
			final CandidateView2 subject = controller;
			subject.dispatchEvent(event);
			return;
		}
		// Values above 3, or a point in the composing row (y below composingHeight), are ignored.
		if (event.button == 3 && event.y >= controller.candidateView.composingHeight) {
		    final CandidateView2 controller2 = controller;
			final int px = event.x;
			final int py = event.y;

			// Read before hitTest so that a selection change made during the hit test can be
			// detected afterwards.
			int oldIndex = controller2.candidateView.selectedIndex;

			if (controller2.hitTest(px, py)) {
				// Sends no change notice if nothing was selected before (-1) or the index is
				// unchanged.
				if (oldIndex != -1 && oldIndex != controller2.candidateView.selectedIndex) {
					controller2.candidateView.updateHighlight(oldIndex, controller2.candidateView.selectedIndex);
				}
				controller2.showCandidateMenu(px, py);
			}
		}
	}
}
