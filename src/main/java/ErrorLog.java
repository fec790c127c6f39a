/**
 * Stores error messages and provides utility to record exceptions.
 */
public class ErrorLog {
    public static String lastError = "";

    public static void recordError(Exception ex) {
        try {
            // Only the latest error is kept; each call overwrites it.
            lastError = ex.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
