/*
 * MessageClient calls onResponse with the parsed reply, or onError when exchange throws
 * IOException.
 */
package com.lordedex.cloud;

import java.io.IOException;

/**
 * Receives the server's reply to a request, or the error that kept it from arriving. Both are
 * called on the main thread.
 */
public interface ResponseCallback<T> {

    void onResponse(T response);

    void onError(IOException e);
}
