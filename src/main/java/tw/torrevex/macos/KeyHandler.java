package tw.torrevex.macos;

import tw.torrevex.ime.env.ServiceRequest;
import tw.torrevex.ime.state.IdleState;
import tw.torrevex.ime.state.KeyInput;
import tw.torrevex.ime.state.StateMachine;

/**
 * Turns the key events of the input-method front end into the service's and the engine's work.
 * A key event names a Windows virtual-key code, the typed character and the held modifiers as
 * letters: s Shift, c Control, o Option, m Command, l Caps Lock.
 */
final class KeyHandler {
	private final TorrevexService service;
	/** A press of the mode key waits for its release to switch Chinese/English. */
	private boolean active;

	KeyHandler(final TorrevexService service) {
		this.service = service;
	}

	void setActive(final boolean active) {
		this.active = active;
	}

	/** On the 26-key layouts the label keys type no Zhuyin, so they choose at once. */
	boolean isAutoCommit() {
		final int layout = AppSettings.getInstance().getKeyboardLayout();
		return layout == 3 || layout == 4;
	}

	boolean keyDown(final String modifiers, final int keyCode, final char typedChar) {
		final var settings = AppSettings.getInstance();
		final boolean shift = modifiers.indexOf('s') >= 0;
		if (keyCode == 16 || keyCode == 17 || keyCode == 20 || (keyCode >= 160 && keyCode <= 163)) {
			// a left or right Shift moves the candidate when the settings say so
			if (settings.isShowHints() && keyCode >= 160 && keyCode <= 161 && settings.isProxyEnabled()
					&& StateMachine.stateOf(ServiceRequest.instance) != IdleState.INSTANCE
					&& StateMachine.instance.process(new KeyInput(keyCode, '\0', true, true))) {
				active = false;
				return true;
			}
			if (settings.getInputMode() == ModifierKey.CAPS_LOCK && keyCode == 20) {
				switchMode();
				return true;
			}
			active = isModeKey(settings.getInputMode(), keyCode);
			return false;
		}
		active = false;
		if (modifiers.indexOf('c') >= 0 || modifiers.indexOf('o') >= 0 || modifiers.indexOf('m') >= 0) {
			return false;
		}
		if (shift && keyCode == 32 && !settings.isProxyAuth()) {
			TorrevexService.toggleFullShape();
			service.refreshComposition();
			return true;
		}
		if (!settings.isProxyEnabled()) {
			if (settings.isPinyinMode() && typedChar >= ' ' && typedChar < 0x7F) {
				service.inputChar(KeyInput.fullWidth(typedChar));
				return true;
			}
			return false;
		}
		final boolean vi = (settings.isShowPhrases() && "KJHLEDSF".indexOf(keyCode) >= 0)
				|| (settings.isInverseDirection() && "IKJLEDSF".indexOf(keyCode) >= 0);
		return StateMachine.instance.process(new KeyInput(keyCode, typedChar, shift, shift && vi));
	}

	boolean keyUp(final String modifiers, final int keyCode, final char typedChar) {
		if (active && isModeKey(AppSettings.getInstance().getInputMode(), keyCode)) {
			active = false;
			switchMode();
			return true;
		}
		return false;
	}

	private static boolean isModeKey(final ModifierKey mode, final int keyCode) {
		switch (mode) {
		case LEFT_SHIFT:
			return keyCode == 160;
		case RIGHT_SHIFT:
			return keyCode == 161;
		case CONTROL:
			return keyCode == 17 || keyCode == 162 || keyCode == 163;
		case CAPS_LOCK:
			return false;
		default:
			return keyCode == 16 || keyCode == 160 || keyCode == 161;
		}
	}

	/** Switches Chinese/English; what is composed goes out as typed first. */
	private void switchMode() {
		if (StateMachine.stateOf(ServiceRequest.instance) != IdleState.INSTANCE) {
			service.clearComposition();
		}
		service.toggleChineseMode();
	}
}
