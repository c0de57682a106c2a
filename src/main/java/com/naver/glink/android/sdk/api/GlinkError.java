package com.naver.glink.android.sdk.api;

/**
 * The error object of a response: {"errorCode": "...", "errorMessage": "..."}. The code decides
 * how the client reacts; the message is shown to the user.
 */
public class GlinkError {

    /** The access token is missing or no longer valid: Request signs in and retries once. */
    public static final String AUTHENTICATION = "AUTHENTICATION";
    /** The signed-in user is not a member of the community yet. */
    public static final String NEED_JOIN = "NEED_JOIN";
    /** The member has to agree to the (changed) terms before going on. */
    public static final String AGREE_TERMS = "AGREE_TERMS";

    public String errorCode;
    public String errorMessage;

    public boolean isAuthenticationError() {
        return AUTHENTICATION.equals(errorCode);
    }

    public boolean isNeedJoinError() {
        return NEED_JOIN.equals(errorCode);
    }

    public boolean isAgreeTermsError() {
        return AGREE_TERMS.equals(errorCode);
    }

    /**
     * Any error that none of the other predicates names.
     */
    public boolean isGeneralError() {
        return !isAuthenticationError() && !isNeedJoinError() && !isAgreeTermsError();
    }
}
