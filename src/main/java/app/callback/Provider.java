/*
 * Contract for registering listeners, fetching a string asynchronously and describing itself.
 */
package app.callback;

import j2.AsyncResult;

public interface Provider {
    void register(Listener listener);

    AsyncResult<String> fetchResult();

    String describe();

    interface Listener {
    }
}
