/*
 * Checked exception that carries a MedTunnelInterfaceAO.MtiResult code along with the usual
 * message and cause, so a catcher can branch on getErrorCode() instead of parsing the message
 * text.
 */
package android.medtunnel.com.MT.io;

public class MtiResultException extends Exception {
	private MedTunnelInterfaceAO.MtiResult mMtiResultCode;

	/**
	 * The code is stored exactly as passed; no constructor rejects null, so getErrorCode() may
	 * return null.
	 */
	public MtiResultException(MedTunnelInterfaceAO.MtiResult mtiResultCode) { mMtiResultCode = mtiResultCode; }

	public MtiResultException(String detailMessage, MedTunnelInterfaceAO.MtiResult mtiResultCode) {
		super(detailMessage);
		mMtiResultCode = mtiResultCode;
	}
	
	public MtiResultException(String detailMessage, Throwable throwable, MedTunnelInterfaceAO.MtiResult mtiResultCode) {
		super(detailMessage, throwable);
		mMtiResultCode = mtiResultCode;
	}	 
	
	public MtiResultException(Throwable throwable, MedTunnelInterfaceAO.MtiResult mtiResultCode) {
		super(throwable);
		mMtiResultCode = mtiResultCode;
	}
	
	public MedTunnelInterfaceAO.MtiResult getErrorCode() {
		return mMtiResultCode;
	}
	
	
}
