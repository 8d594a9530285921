package com.tellalin.sdk;

/**
 * Callback shapes used between the SDK and the game.
 */
public final class Callbacks {
    private Callbacks() {}

    /**
     * Gets exactly one of the two calls for each operation.
     */
    public interface WithSuccessAndFailure<S, F> {
        void onSuccess(S result);

        void onFailure(F error);
    }
}
