/*
 * Builds a write-only message holding a server URL and optional proxy settings. Callers construct
 * it with a type and URL, then may call setProxyDetails. toMessage writes the URL and a useProxy
 * flag. Only when that flag is set does it add the host, the port and a credentials flag, followed
 * by the username and password only when that second flag is set. A reader must check each flag
 * before reading the fields it guards.
 */
package com.syrorio.sdesktop.server.controller.requests.inputserver;

import valriza.message.Message;

import dortanix.proxy.JWProxyCredentials;

import utils.transaction.messages.AbstractSerialisableWriteOnlyMessage;

/**
 * Message containing relevant information for installation -
 * the server's URL and proxy details (optional).
 */
public class SGInstallationInfoMessage implements AbstractSerialisableWriteOnlyMessage
{
    private int type;
    private String serverURL;
    private boolean useProxy = false;
    private String proxyHostname;
    private int proxyPort;
    private boolean proxyCredentials = false;
    private String proxyUsername;
    private String proxyPassword;

    public SGInstallationInfoMessage()
    {

    }

    public SGInstallationInfoMessage(int type, String serverURL)
    {
        this.type = type;
        this.serverURL = serverURL;
    }

    @Override
    public Message toMessage()
    {
        Message m = new Message(type);

        m.append(serverURL);
        m.append(useProxy);

        // With no proxy the message ends after the flag, for example the URL and then false.
        if (useProxy)
        {
            m.append(proxyHostname);
            m.append(proxyPort);
            m.append(proxyCredentials);
            if (proxyCredentials)
            {
                m.append(proxyUsername);
                m.append(proxyPassword);
            }
        }

        return m;
    }

    /**
     * A null hostname leaves the proxy off. A null credentials object or a null username keeps the
     * proxy on but with no credentials.
     */
    public void setProxyDetails(String proxyHostname, int proxyPort, JWProxyCredentials.Credentials proxyCredentials)
    {
        if (proxyHostname == null)
        {
            return;
        }

        useProxy = true;

        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;

        if (proxyCredentials == null || proxyCredentials.username == null)
        {
            return;
        }

        this.proxyCredentials = true;

        proxyUsername = proxyCredentials.username;
        proxyPassword = proxyCredentials.password;
    }


}
