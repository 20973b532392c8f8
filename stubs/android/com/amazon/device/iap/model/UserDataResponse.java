// Stand-in for Amazon In-App Purchasing's user data answer (com.amazon.device.iap.model.UserDataResponse).
package com.amazon.device.iap.model;

/**
 * User data answer holding a request id, the account data and a status, stored as given.
 */
public final class UserDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final UserData userData;
    private final RequestStatus requestStatus;

    public UserDataResponse(RequestId requestId, UserData userData, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.userData = userData;
        this.requestStatus = requestStatus;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public UserData getUserData() {
        return userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
