package tw.torrevex.ime.state;

import tw.torrevex.ime.env.ServiceRequest;

/**
 * Choosing among the candidates: label keys, Space and Enter commit, moves go to the list,
 * Backspace goes back to typing, other keys type on.
 */
public final class ComposingState extends State {
	public static final ComposingState instance = new ComposingState();

	private ComposingState() {
	}

	@Override
	boolean handle(final StateMachine machine, final KeyInput key) {
		final ServiceRequest request = ServiceRequest.instance;
		if (key.keyCode == 13 || key.keyCode == 32) {
			machine.choose(null);
			return true;
		}
		if (!key.shift && machine.choose(key)) {
			return true;
		}
		if (key.isMove()) {
			machine.ctx.handleEvent(key);
			return true;
		}
		request.reset(false);
		if (key.keyCode == 8) {
			machine.ctx.refreshUi();
			return true;
		}
		return TypingState.INSTANCE.handle(machine, key);
	}
}
