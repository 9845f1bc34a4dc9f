package tw.torrevex.macos.candidate;

import org.eclipse.swt.events.y;
import org.eclipse.swt.events.z;

final class KeyEventHandler extends y {
	private CandidateView2 controller;
	private CandidateView candidate;

	KeyEventHandler(final CandidateView2 controller, final CandidateView candidate) {
		this.controller = controller;
		this.candidate = candidate;
	}

	@Override
	public final void b(final z event) {
		// Buttons 1 and 2 are forwarded; button 3 inside the candidate area opens the menu.
		if (event.a <= 2) {
			final CandidateView2 subject = controller;
			final z evt = event;
			CandidateView2.dispatchEvent(subject, evt);
			return;
		}
		// Values above 3, or a point whose c lies above candidateTop, are ignored.
		if (event.a == 3 && event.c >= controller.panel.candidateTop) {
		    final CandidateView2 controller2 = controller;
			final int px = event.b;
			final int py = event.c;

			// Read before hitTest so that a selection change made during the hit test can be
			// detected afterwards.
			int oldIndex = controller2.panel.selectedIndex;

			if (CandidateView2.hitTest(controller2, px, py)) {
				// Sends no change notice if nothing was selected before (-1) or the index is
				// unchanged.
				if (oldIndex != -1 && oldIndex != controller2.panel.selectedIndex) {
					CandidateView.onSelectionChanged(controller2.panel, oldIndex, controller2.panel.selectedIndex);
				}
				controller2.showCandidateMenu(px, py);
			}
		}
	}
}
