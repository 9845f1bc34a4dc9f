package tw.torrevex.ime.state;

import tw.torrevex.ime.ImeContext;
import tw.torrevex.ime.env.ConfigSource;
import tw.torrevex.ime.env.ServiceRequest;
import tw.torrevex.macos.FileLogger;

/**
 * Runs the keys through the state the request is in: idle, typing a syllable, choosing among the
 * candidates of typed syllables, composing (a candidate list with live labels) or the
 * association candidates after a commit.
 */
public final class StateMachine {
	public static StateMachine instance;
	private static boolean debug;

	final ImeContext ctx;
	final ConfigSource config;
	private final FileLogger logger;
	private State currentState = IdleState.INSTANCE;
	private State nextState = IdleState.INSTANCE;

	private StateMachine(final ImeContext ctx, final ConfigSource config, final FileLogger logger) {
		this.ctx = ctx;
		this.config = config;
		this.logger = logger;
	}

	public static StateMachine getInstance(final ImeContext ctx, final ConfigSource config, final FileLogger logger) {
		instance = new StateMachine(ctx, config, logger);
		return instance;
	}

	/** Logs each change of state. */
	public static void enableDebug() {
		debug = true;
	}

	public State getCurrentState() {
		return currentState;
	}

	public State getNextState() {
		return nextState;
	}

	/** Handles a key of the key handler; true when it is consumed. */
	public boolean process(final KeyInput key) {
		currentState = stateOf(ServiceRequest.instance);
		final boolean consumed = currentState.handle(this, key);
		settle();
		return consumed;
	}

	/** The state that the request is in. */
	public static State stateOf(final ServiceRequest request) {
		if (request.isEmpty()) {
			return request.getCandidates(1) != null ? CandidateState.instance : IdleState.INSTANCE;
		}
		if (request.isSelecting()) {
			return ComposingState.instance;
		}
		return request.getText().length() > 0 ? TypingState.INSTANCE : ChoosingState.INSTANCE;
	}

	/** Moves to the state of the request. */
	public void settle() {
		nextState = stateOf(ServiceRequest.instance);
		if (debug && logger != null && nextState != currentState) {
			logger.debug("StateMachine", currentState.getClass().getSimpleName() + " -> "
					+ nextState.getClass().getSimpleName());
		}
		currentState = nextState;
	}

	/** Shows the composing text and the candidates of the request. */
	void refresh() {
		final ServiceRequest request = ServiceRequest.instance;
		nextState = stateOf(request);
		ctx.commitText(request.getComposingText());
		ctx.commit();
	}

	/** Commits a candidate of the list: the one of a label key, else the selected one. */
	boolean choose(final KeyInput key) {
		final var view = State.candidateView;
		if (view == null || (key != null ? !(view.isMarked(key.keyCode) && view.isInRange(key.keyCode)) : view.getSelected() == null)) {
			return false;
		}
		if (key == null) {
			view.clear();
		}
		// a choice of some syllables leaves the rest composing
		final ServiceRequest request = ServiceRequest.instance;
		if (!request.isEmpty()) {
			ctx.commitText(request.getComposingText());
		}
		return true;
	}
}
