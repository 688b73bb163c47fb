package weibo4andriod;

/**
 * Stand-in for the weibo4andriod SDK: a failed call, with the service's HTTP status and reply.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	private int statusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
