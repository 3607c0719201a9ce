// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.persistence;

/** The stand-in knows the primitive types only; complex and primitive type are the same. */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {

        private final Class<P> primitiveType;

        PrimitivePersistentDataType(Class<P> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return primitiveType;
        }

        @Override
        public Class<P> getComplexType() {
            return primitiveType;
        }
    }
}
