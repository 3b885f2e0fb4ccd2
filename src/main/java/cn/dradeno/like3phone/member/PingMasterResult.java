package cn.dradeno.like3phone.member;

/**
 * The outcome of a sys.ping: the RPC errno, and whether the master answered "pong".
 */
public class PingMasterResult {

	/**
	 * The errno is stored separately from success, which only records whether the answer was
	 * "pong".
	 */
	private int errorCode;

	private boolean success;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
