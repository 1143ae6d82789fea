package unnamed;

import java.util.function.Function;

/** A DNS server as the engine takes it: an IPv6 address in brackets. */
public final class DnsFormat implements Function<Object, CharSequence> {
    public final int kind;

    public DnsFormat(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence apply(Object server) {
        String address = (String) server;
        return address.indexOf(':') >= 0 ? "[" + address + "]" : address;
    }
}
