package unnamed;

import kotlin.jvm.functions.Function1;

/** A DNS server as the engine takes it: an IPv6 address in brackets. */
public final class DnsFormat implements Function1<Object, CharSequence> {
    @Override
    public CharSequence invoke(Object server) {
        String address = (String) server;
        return address.indexOf(':') >= 0 ? "[" + address + "]" : address;
    }
}
