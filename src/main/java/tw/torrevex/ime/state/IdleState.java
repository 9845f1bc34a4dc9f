package tw.torrevex.ime.state;

import tw.torrevex.ime.env.ServiceRequest;

/**
 * Nothing is composed: Zhuyin keys start a syllable, punctuation and full-shape characters go
 * straight out, other keys are not consumed.
 */
public final class IdleState extends State {
	public static final IdleState INSTANCE = new IdleState();
	public static final IdleState instance = INSTANCE;

	private static final String PUNCTUATION = "<>?:\"!()[]{}^_\\~,.;";
	private static final String FULL_PUNCTUATION = "，。？：；！（）「」『』…—、～，。；";

	private IdleState() {
	}

	@Override
	boolean handle(final StateMachine machine, final KeyInput key) {
		if (ServiceRequest.instance.type(key)) {
			machine.refresh();
			return true;
		}
		final int p = PUNCTUATION.indexOf(key.ch);
		if (machine.config.isEnableSymbols() && key.ch != '\0' && p >= 0) {
			machine.ctx.showMessage(String.valueOf(FULL_PUNCTUATION.charAt(p)));
			return true;
		}
		if (machine.ctx.isFullShape() && key.ch >= ' ' && key.ch < 0x7F) {
			machine.ctx.inputChar(KeyInput.fullWidth(key.ch));
			return true;
		}
		return false;
	}
}
