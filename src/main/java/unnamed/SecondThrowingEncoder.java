/*
 * A stateless singleton ValueEncoder whose encode never returns normally: it throws the error
 * CompatUtils.encodingError builds from the first argument. Class initialization also builds three
 * property descriptors for proto tags 1, 2 and 3 with default number encoding.
 */
package unnamed;

public final class SecondThrowingEncoder implements ValueEncoder {
    public static final SecondThrowingEncoder INSTANCE;

    static {
        SecondThrowingEncoder secondThrowingEncoder = new SecondThrowingEncoder();
        INSTANCE = secondThrowingEncoder;
        CompatUtils.buildDescriptor(CompatUtils.propertyMap(ProtoTag.class, new ProtoTagSpec(1, NumberEncoding.DEFAULT)));
        CompatUtils.buildDescriptor(CompatUtils.propertyMap(ProtoTag.class, new ProtoTagSpec(2, NumberEncoding.DEFAULT)));
        CompatUtils.buildDescriptor(CompatUtils.propertyMap(ProtoTag.class, new ProtoTagSpec(3, NumberEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        throw CompatUtils.encodingError(obj);
    }
}
