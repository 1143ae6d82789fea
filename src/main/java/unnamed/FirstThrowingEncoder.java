/*
 * A stateless singleton ValueEncoder whose encode never returns normally: it throws whatever
 * CompatUtils.encodingError builds from the first argument. Class initialization also builds three
 * property descriptors for proto tags 1, 2 and 3, each with default number encoding.
 */
package unnamed;

public final class FirstThrowingEncoder implements ValueEncoder {
    public static final FirstThrowingEncoder INSTANCE;

    static {
        FirstThrowingEncoder firstThrowingEncoder = new FirstThrowingEncoder();
        INSTANCE = firstThrowingEncoder;
        CompatUtils.buildDescriptor(CompatUtils.propertyMap(ProtoTag.class, new ProtoTagSpec(1, NumberEncoding.DEFAULT)));
        CompatUtils.buildDescriptor(CompatUtils.propertyMap(ProtoTag.class, new ProtoTagSpec(2, NumberEncoding.DEFAULT)));
        CompatUtils.buildDescriptor(CompatUtils.propertyMap(ProtoTag.class, new ProtoTagSpec(3, NumberEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        throw CompatUtils.encodingError(obj);
    }
}
