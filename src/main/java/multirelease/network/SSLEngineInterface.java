/*
 * Declares one hook for installing an application-protocol selector on an SSLEngine during
 * handshakes.
 */
package multirelease.network;

import java.util.List;
import java.util.function.BiFunction;

import javax.net.ssl.SSLEngine;

public interface SSLEngineInterface
{
    void setHandshakeApplicationProtocolSelector(SSLEngine engine, BiFunction<SSLEngine, List<String>, String> selector);
}
