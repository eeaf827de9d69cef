/*
 * Contract for an app under test: names itself, runs commands, hears control-connection failures.
 */
package dortanix.jwutils.test;

import java.io.IOException;

import valriza.message.Message;

public interface JWTestable {
    
    String getTestableAppName();
    
    public void call(String commandName, Message commandArguments) throws IOException;
    
    public void testControlConnectionFailed();
    
}
