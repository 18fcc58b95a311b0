/*
 * Identifies a macro by a direction type, forward or return, and a numeric id. getByteId packs
 * both into one byte with the type in the top bit and the id in the low seven bits.
 */
package eu.lanmetix.aal.datatypes.macro;

public class MacroId {

    private Type mType;
    private byte mId;

    public MacroId(Type type, byte id) {
        if (type == null) {
            throw new NullPointerException("null macro ID type");
        }

        mType = type;
        mId = id;
    }

    public Type getType() {
        return mType;
    }

    public byte getId() {
        return mId;
    }

    public byte getByteId(){
        // Example: id 5 with RETURN gives 5 | (1 << 7) = 133, which becomes byte value -123; with
        // FORWARD the result stays 5.
        return (byte) (mId | mType.toInt() << 7);
    }

    /**
     * Type and id are mutable and both feed equals and hashCode, so an id must not be changed
     * while it is used as a key in a hash-based collection.
     */
    public void setType( Type type) {
        if (type == null) {
            throw new NullPointerException("null macro ID type");
        }
        mType = type;
    }
    public void setId( byte id){
        // Keeps only the low seven bits so the id cannot overlap the type bit, e.g. 0x85 becomes
        // 0x05.
        mId = (byte) ( id & 0x7F);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mId;
        result = prime * result + (mType == null ? 0 : mType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MacroId other = (MacroId) obj;
        if (mId != other.mId) {
            return false;
        }
        if (mType != other.mType) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "MacroId [mType=" + mType + ", mId=" + mId + "]";
    }

    public enum Type {
        FORWARD {
            @Override
            public int toInt() {
                return 0;
            }
        },
        RETURN {
            @Override
            public int toInt() {
                return 1;
            }
        };

        public abstract int toInt();

        public static Type fromInt(int value) {
            for (Type macroIdType : values()) {
                if (macroIdType.toInt() == value) {
                    return macroIdType;
                }
            }
            return null;
        }
    }
}
