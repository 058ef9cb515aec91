/*
 * Unchecked error wrapping a cause with two flags, network failure and invalid session. Each
 * factory sets at most one flag, so both false marks an unexpected error.
 */
package it.jalvono.mainapp.network;

public class RSClientError extends RuntimeException {

    public static RSClientError networkError(Throwable exception) {
        return new RSClientError(true, false, exception);
    }

    public static RSClientError unexpectedError(Throwable exception) {
        return new RSClientError(false, false, exception);
    }

    public static RSClientError sessionError(Throwable exception) {
        return new RSClientError(false, true, exception);
    }

    private final boolean mNetworkError;

    private final boolean mInvalidSession;

    /**
     * Package-private, so code outside this package builds instances only through the three
     * factories.
     */
    RSClientError(boolean networkError, boolean invalidSession, Throwable exception) {
        super(exception);

        mNetworkError = networkError;
        mInvalidSession = invalidSession;
    }

    public boolean isNetworkError() {
        return mNetworkError;
    }

    public boolean isInvalidSession() {
        return mInvalidSession;
    }
}
