/**
 * Calls toString on the given exception and discards it; any exception raised meanwhile has its
 * stack trace printed.
 */
public final class ExceptionLogger {

    /**
     * Exception logger
     */
    public static void logException(Exception ex) {
        try {
            ex.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
