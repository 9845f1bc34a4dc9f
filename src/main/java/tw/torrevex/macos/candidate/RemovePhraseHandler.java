/*
 * Menu listener bound to one candidate phrase: on selection it logs the phrase text, deletes it
 * from the shared phrase store, then has the service rebuild candidates and close the candidate
 * view.
 */
package tw.torrevex.macos.candidate;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import tw.torrevex.ime.env.CandidateItem;
import tw.torrevex.ime.env.PhraseStore;
import tw.torrevex.ime.env.ServiceRequest;
import tw.torrevex.macos.TorrevexService;
import tw.torrevex.macos.FileLogger;

final class RemovePhraseHandler implements Listener {
	private CandidateView2 controller;
	private CandidateItem phrase;

	RemovePhraseHandler(final CandidateView2 controller, final CandidateItem phrase) {
		this.controller = controller;
		this.phrase = phrase;
	}

	@Override
	public final void handleEvent(final Event event) {
		final FileLogger logger = FileLogger.instance;
		final StringBuilder message = new StringBuilder("MenuItem Selected: remove phrase ");
		final StringBuilder stringBuilder = message.append((Object) phrase.text);
		logger.debug("CandidateView", stringBuilder.toString());
		// Removal comes before the reset, so candidates are rebuilt only after the phrase store
		// has changed.
		PhraseStore.instance.removePhrase(phrase);
		final TorrevexService service = controller.candidateView.getService();
		service.resetCandidates(ServiceRequest.REMOVE_PHRASE);
		service.endCandidateView();
	}
}
