package org.calranor.StoreGoogle;

/**
 * The outcome of a store operation: a response code (0 is success; positive codes are the billing
 * service's, negative ones UbiIABHelper's own) and a message saying what happened.
 */
public class UbiIABResult
{
	private int mResponse;
	private String mMessage;

	public UbiIABResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() { return mResponse == UbiIABHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "UbiIABResult: " + mMessage + " (response: " + mResponse + ")"; }
}
