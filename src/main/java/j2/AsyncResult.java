package j2;

/**
 * A result that a {@link app.callback.Provider} hands back for its caller to read later.
 */
public interface AsyncResult<T> {
}
