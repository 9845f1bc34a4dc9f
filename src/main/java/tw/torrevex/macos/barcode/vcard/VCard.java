/*
 * Builds vCard 3.0 text from optional string fields set through the constructors and setters;
 * toString writes the BEGIN and VERSION lines, then a newline-led line for each set field it
 * handles, then END.
 */
package tw.torrevex.macos.barcode.vcard;

public final class VCard {

	private String address;
	private String fax;
	private String note;
	private String url;
	private String email;
	private String name;
	private String title;
	private String phone;

	public VCard() {
		super();
	}

	public VCard (String name) {
		this.name = name;
	}

	/**
	 * Returns this so the call can be chained after a constructor, unlike setNote, which returns
	 * nothing.
	 */
	public final VCard setEmail (String mail) {
		this.email = mail;
		return this;
	}

	public final void setNote (String value) {
		note = value;
	}

	@Override
	public final String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("BEGIN:VCARD\n");
		sb.append("VERSION:3.0");

		// Only non-null fields are written, and each property begins with its own newline,
		// so unset fields leave no blank lines.
		if (name != null) {
			sb.append("\nN:").append (name);
		}
		if (title != null) {

		}
		if (phone != null) {

		}
		if (address != null) {

		}
		if (fax != null) {

		}
		if (email != null) {
			sb.append ("\nEMAIL").append (":").append (email);
		}
		if (url != null) {

		}
		if (note != null) {
			sb.append ("\nNOTE").append (":").append (note);
		}
		sb.append("\nEND:VCARD");

		return sb.toString();
	}
}
