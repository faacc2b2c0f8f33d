package unnamed;

/**
 * Reports a caught exception with a short tag for where it happened.
 */
public final class ErrorLog
{
	public static void log(final Exception e, final String where)
	{
		// Only the tag and the exception's own text are printed, with no stack trace.
		System.err.println(where + ": " + e);
	}
}
