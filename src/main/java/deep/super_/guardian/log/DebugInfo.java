package deep.super_.guardian.log;

/**
 * The caller's place in the code, as text for log lines.
 */
public class DebugInfo {
    /** The name of the method that calls this. */
    public static String _FUNC_() {
        return frame(1).getMethodName();
    }

    /** "File:line method" of the frame depth levels above the caller. */
    public static String getFileLineMethod(int depth) {
        StackTraceElement e = frame(depth);
        return e.getFileName() + ":" + e.getLineNumber() + " " + e.getMethodName();
    }

    private static StackTraceElement frame(int depth) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // trace[0] is frame(), trace[1] the public method, trace[2] its caller.
        return trace[Math.min(trace.length - 1, depth + 1)];
    }
}
