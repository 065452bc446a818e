// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<Byte, Byte>() {
        @Override
        public Class<Byte> getComplexType() {
            return Byte.class;
        }
    };

    Class<C> getComplexType();
}
