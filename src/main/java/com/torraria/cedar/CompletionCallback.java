package com.torraria.cedar;

/**
 * The default callback used for service asynchronous calls that return empty.
 */
public interface CompletionCallback {
    /**
     * Shared no-op instance for callers that don't need the outcome of a call.
     */
    CompletionCallback EMPTY = new CompletionCallback() {
        @Override
        public void onSuccess() {}

        @Override
        public void onError(TorrariaError error) {}
    };

    void onSuccess();
    void onError(TorrariaError error);
}
