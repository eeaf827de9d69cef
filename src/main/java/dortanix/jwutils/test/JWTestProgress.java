package dortanix.jwutils.test;

/**
 * Callback for reporting test progress; the time value is passed as given and no unit is set here.
 */
public interface JWTestProgress
{
    /**
     * Indicate status of a single test (or subtest)
     * @param name Test (or subtest) name
     * @param status status description
     * @param time time value of the attempt
     * @param detail further detail
     */
    void testAttempt(String name, String status, long time, String detail);
    
    /**
     * Indicate that the app under test has passed
     * @param app app name
     */
    void testSuccess(String app);
    
    /**
     * Indicate that the app under test has failed
     * @param app app name
     */
    void testError(String app);
    
    /**
     * Set whether reports are sequential
     * @param sequential sequential flag
     */
    void setSequential(boolean sequential);
}
