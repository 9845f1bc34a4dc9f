package tw.torrevex.ime.state;

import tw.torrevex.ime.env.ServiceRequest;

/**
 * A syllable is being typed: Zhuyin keys and tones go into it, Backspace takes symbols back, Esc
 * ends the composition, Enter commits the selected candidate. Other printable keys are swallowed.
 */
public class TypingState extends State {
	public static final TypingState INSTANCE = new TypingState();

	TypingState() {
	}

	@Override
	boolean handle(final StateMachine machine, final KeyInput key) {
		final ServiceRequest request = ServiceRequest.instance;
		switch (key.keyCode) {
		case 27:
			machine.ctx.clearComposition();
			return true;
		case 8:
			request.backspace();
			machine.refresh();
			return true;
		case 13:
			machine.choose(null);
			return true;
		default:
		}
		// label keys that type no Zhuyin (on the 26-key layouts) choose at once
		if (machine.ctx.isAutoCommit() && !key.shift && machine.choose(key)) {
			return true;
		}
		if (request.type(key)) {
			machine.refresh();
			return true;
		}
		if (request.getText().length() == 0 && (key.keyCode == 32 || key.isMove())) {
			// choosing: the labels take keys until a choice or Backspace
			request.setSelecting(true);
			if (key.keyCode != 32) {
				machine.ctx.handleEvent(key);
			}
			return true;
		}
		return key.ch >= ' ';
	}
}
