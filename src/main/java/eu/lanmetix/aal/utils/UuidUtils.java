package eu.lanmetix.aal.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class UuidUtils {

	private UuidUtils() {}	
	
	/**
	 * Converts a strange Microsoft GUID byte array into a plain UUID (with no mystery middle-endian inside).
	 * @param guidBytes a byte array
	 * @return a UUID
	 */
	public static UUID fromGuidByteArrayToUUID(byte[] guidBytes) {
	    // The GUID's first three fields (4, 2 and 2 bytes) are little-endian, while its last 8
	    // bytes are already in order. Anything other than exactly 16 bytes yields null.
	    if (guidBytes != null && guidBytes.length == 16) {
	        ByteBuffer bb0 = ByteBuffer.wrap(Arrays.copyOfRange(guidBytes, 0, 4));
	        bb0.order(ByteOrder.LITTLE_ENDIAN);
	        ByteBuffer bb1 = ByteBuffer.wrap(Arrays.copyOfRange(guidBytes, 4, 6));
	        bb1.order(ByteOrder.LITTLE_ENDIAN);
	        ByteBuffer bb2 = ByteBuffer.wrap(Arrays.copyOfRange(guidBytes, 6, 8));
	        bb2.order(ByteOrder.LITTLE_ENDIAN);
	        ByteBuffer bb3 = ByteBuffer.wrap(Arrays.copyOfRange(guidBytes, 8, 16));
	        bb3.order(ByteOrder.BIG_ENDIAN);
	        
	        ByteBuffer tmp = ByteBuffer.allocate(16);
	        tmp.putInt(bb0.getInt());
	        tmp.putShort(bb1.getShort());
	        tmp.putShort(bb2.getShort());
	        tmp.putLong(bb3.getLong());
	        ((Buffer) tmp).position(0);
	         
	        long hiBits = tmp.getLong();      
	        long lowBits = tmp.getLong();
	        
	        return new UUID(hiBits, lowBits);      
	    } else {
	        return null;
	    }
	}
	
	/**
	 * Converts a plain UUID into a Microsoft GUID byte array.
	 * @param uuid a UUID
	 * @return a byte array
	 */
	public static byte[] fromUUIDtoGuidByteArray(UUID uuid) {
	    @SuppressWarnings("all")
	    ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
	    buffer.putLong(uuid.getMostSignificantBits());
	    buffer.putLong(uuid.getLeastSignificantBits());
	    byte [] r = buffer.array();
	    
	    byte tmp;
	    // Reversing the same three fields (bytes 0-3, 4-5 and 6-7) makes this the inverse of
	    // fromGuidByteArrayToUUID.
	    tmp = r[0]; r[0] = r[3]; r[3] = tmp;
	    tmp = r[1]; r[1] = r[2]; r[2] = tmp;
	    tmp = r[4]; r[4] = r[5]; r[5] = tmp;
	    tmp = r[6]; r[6] = r[7]; r[7] = tmp;

	    return r;
	  }
}
