package weibo4andriod;

/**
 * Stand-in for the weibo4andriod SDK: a posted status.
 */
public class Status {
	private String text;

	/**
	 * Holds only the text, where the real Status also carries id, time and user.
	 */
	public Status(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
