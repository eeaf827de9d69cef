/*
 * Chooses the authentication type by walking SECURITY_TYPES in order and returning the first one
 * the server's list contains, so array order sets preference; an empty or non-matching list raises
 * UnsupportedSecurityException.
 */
package utils.vnc.authentication;

import java.util.ArrayList;

import utils.vnc.exceptions.UnsupportedSecurityException;

public class SecurityTypes
{
    public static final int[] SECURITY_TYPES = { 30, 2 };

    public static int pickSecurityType(ArrayList allServerSecurityTypes) throws UnsupportedSecurityException
    {
        for(int securityType : SECURITY_TYPES)
            if(allServerSecurityTypes.contains(securityType))
                return securityType;

        throw new UnsupportedSecurityException("This VNC client does not support any of the server's security types [" + allServerSecurityTypes + "]");
    }
}
