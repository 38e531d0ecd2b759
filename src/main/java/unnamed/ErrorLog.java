/*
 * Prints a message to standard error, plus any given throwable's stack trace.
 */
package unnamed;

public final class ErrorLog {
    public static void logError(String text, Throwable throwable) {
        System.err.println(text);
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }
}
