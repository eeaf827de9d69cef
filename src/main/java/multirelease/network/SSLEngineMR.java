package multirelease.network;

import java.util.List;
import java.util.function.BiFunction;

import javax.net.ssl.SSLEngine;

public class SSLEngineMR implements SSLEngineInterface
{
    public static final SSLEngineMR INSTANCE = new SSLEngineMR();

    @Override
    public void setHandshakeApplicationProtocolSelector(SSLEngine engine, BiFunction<SSLEngine, List<String>, String> selector)
    {
        engine.setHandshakeApplicationProtocolSelector(selector);
    }
}
