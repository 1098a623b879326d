/*
 * Stand-in for the Adfurikun ad SDK: the error reported to listeners, with its code, its message
 * and the errors of the ad networks tried (none here, as the stand-in has no networks).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import java.util.ArrayList;
import java.util.List;

public class AdfurikunMovieError extends Exception {
    private final int mCode;
    private final List<AdNetworkError> mAdNetworkErrors = new ArrayList<>();

    public AdfurikunMovieError(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }

    public String getErrorCodeMessage() {
        return getMessage();
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public List<AdNetworkError> getAdNetworkErrors() {
        return mAdNetworkErrors;
    }

    public List<AdNetworkError> getAdNetworkErrorList() {
        return mAdNetworkErrors;
    }

    public AdNetworkError[] getAdNetworkError() {
        return mAdNetworkErrors.toArray(new AdNetworkError[0]);
    }
}
