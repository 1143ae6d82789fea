package unnamed;

import kotlin.jvm.functions.Function1;

/** A DNS server as the engine takes it: an IPv6 address in brackets. */
public final class DnsFormat implements Function1<String, CharSequence> {
    @Override
    public CharSequence invoke(String server) {
        return server.indexOf(':') >= 0 ? "[" + server + "]" : server;
    }
}
