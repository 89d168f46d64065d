// Stand-in for the OpenTok Android SDK's OpentokError (the video service can't be had here): what
// went wrong, in which part (session, publisher or subscriber).
package com.opentok.android;

public class OpentokError {

    public enum Domain {
        SessionErrorDomain,
        PublisherErrorDomain,
        SubscriberErrorDomain
    }

    public enum ErrorCode {
        InvalidSessionId,
        InvalidToken,
        SessionAlreadyConnected,
        SessionNotConnected,
        StreamNotFound
    }

    private final Domain errorDomain;
    private final ErrorCode errorCode;
    private final String message;

    public OpentokError(Domain errorDomain, ErrorCode errorCode, String message) {
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.message = message;
    }

    public Domain getErrorDomain() {
        return errorDomain;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
