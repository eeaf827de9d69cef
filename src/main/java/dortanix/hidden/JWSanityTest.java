package dortanix.hidden;

public class JWSanityTest {

    public static final int SANITY_CHECK_OK = 55; // exit code that signals a passed sanity check

    /**
     * Ends the whole JVM at once with the sanity exit code, so code after this call never runs.
     */
    public static void exitAndReturnSanityCheckOK() {
        System.exit(SANITY_CHECK_OK);
    }
}
