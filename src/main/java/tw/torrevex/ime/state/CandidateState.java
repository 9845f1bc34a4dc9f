package tw.torrevex.ime.state;

import tw.torrevex.ime.env.ServiceRequest;

/**
 * The associations of the last commit are shown: label keys (with Shift where digits type Zhuyin)
 * commit one, moves go to the list, Esc closes it, other keys drop it and are handled as in idle.
 */
public final class CandidateState extends State {
	public static final CandidateState instance = new CandidateState();

	private CandidateState() {
	}

	@Override
	boolean handle(final StateMachine machine, final KeyInput key) {
		if (key.keyCode == 27) {
			machine.ctx.clearComposition();
			return true;
		}
		if (key.shift != machine.ctx.isAutoCommit() && machine.choose(key)) {
			return true;
		}
		if (key.isMove()) {
			machine.ctx.handleEvent(key);
			return true;
		}
		ServiceRequest.instance.resetAssociation();
		if (IdleState.INSTANCE.handle(machine, key)) {
			return true;
		}
		machine.ctx.refreshUi();
		return false;
	}
}
