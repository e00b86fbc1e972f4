package app.utils;

/**
 * Maps an argument to a result; used to apply one call to every listener.
 */
public interface Mapper<R, A> {
    R apply(A argument);
}
