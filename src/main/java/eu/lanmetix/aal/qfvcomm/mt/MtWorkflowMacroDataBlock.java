package eu.lanmetix.aal.qfvcomm.mt;

import android.util.Log;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.aal.utils.StringUtils;

import java.nio.ByteBuffer;

/**
 * Parses a version 1 workflow macro data block (type 1) from the buffer, then any linked message
 * id, route and tripflow blocks that follow it.
 */
class MtWorkflowMacroDataBlock implements IMtWorkflowMacroDataBlock {
	
	/**
	 * The logcat TAG
	 */
	private final static String TAG = "MtWorkflowMacroDataBlock";
	
	/**
	 * The message GUID
	 */
	private String mGuid;
	
	/**
	 * Whether this block does need to have a read receipt or not
	 */
	private boolean mRequiresReadReceipt = false;
	
	/**
	 * The job GUID
	 */
	private String mJobGuid;
	
	/**
	 * The Work Flow macro Timestamp 
	 */
	private long mTimestamp;

	/**
	 * The macro id
	 */
	private int mMacroId;
	
	/**
	 * The macro version
	 */
	private int mMacroVersion;
	
	/**
	 * The macro fields
	 */
	private byte[] mFields;
	
	/**
	 * The trip Id
	 */
	private String mTripId = null;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getTimestamp(){
		return mTimestamp;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getFields(){
		return mFields;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getGuid() {
		return mGuid;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getRequiresReadReceipt() {
		return mRequiresReadReceipt;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMacroId() {
		return mMacroId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMacroVersion() {
		return mMacroVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getJobGuid() {
		return mJobGuid;
	}
	
	/**
	 * The tripId
	 */
	@Override
	public String getTripId(){
		return mTripId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public QfvCommConstants.ApplicationId getApplicationId(){
		return QfvCommConstants.ApplicationId.WORKFLOW;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean parseData(ByteBuffer bb){

		// Layout: type/version byte, 16-byte job GUID, 4-byte timestamp, macro id byte, macro
		// version byte, 2-byte field length, then the fields. That is 25 bytes before the fields.
		byte blockTypeAndVersion = bb.get();
		//Block type 1: workflow macro data
		if(!QfvCommTools.isBlockType(blockTypeAndVersion, 1)){
			Log.w(TAG,"Data to parse is not a Macro data block");
			// The type/version byte has already been read, so on a rejected block the buffer is
			// left one byte further on.
			return false;
		}
		if(!QfvCommTools.isBlockVersion(blockTypeAndVersion, 1)){
			//We're not going to compatibility here with other than version 1
			Log.w(TAG,"Data to parse has a not supported version");
			return false;
		}
		
		//We get each part of the message
		byte[] jobGuid = new byte[16];
		bb.get(jobGuid);
		
		mJobGuid = StringUtils.toHexString(jobGuid);
		
		// The mask reads the 32 bits as unsigned, so 0xFFFFFFFF gives 4294967295 and not -1.
		mTimestamp = ((long)bb.getInt()) & 0xFFFFFFFFL;
		
		// Id and version are unsigned bytes, range 0..255.
		mMacroId = ((int)bb.get()) & 0xFF;
		mMacroVersion = ((int)bb.get()) & 0xFF;
		
		// The length is unsigned 16-bit, 0..65535, so 0xFFFF gives 65535. A length of zero gives
		// an empty array.
		int macroDataLength = (int) (((long) bb.getShort()) & 0xFFFFL);
		mFields = new byte[macroDataLength];
		// A buffer shorter than the length throws BufferUnderflowException out of this method,
		// because the main block is not inside a try.
		bb.get(mFields);		
		
		Log.v(TAG,"Macro Data processed properly");
		
		//Data is correct up till now, position to set at the end if nothing else is processed
		int posToSetAtEnd = bb.position();
		
		Log.v(TAG, "Checking if there is more data associated to the macro data");
		// Each recognised linked block ends with continue. Any other path falls through to stop
		// the loop.
		boolean moreBlocks = true;
		
		//Linked blocks are read while each one is processed properly
		while(moreBlocks){
			if(bb.hasRemaining()){
				byte nextBlockTypeAndVersion = bb.get();
				//Block type 2: message id
				if(QfvCommTools.isBlockType(nextBlockTypeAndVersion, 2)){
					Log.v(TAG,"There is a message id block linked");
					try {
						if(QfvCommTools.isBlockVersion(nextBlockTypeAndVersion, 1)){
							byte[] msgId = new byte[16];
							bb.get(msgId);
							mGuid = StringUtils.toHexString(msgId);
							// A message id block is what marks this macro as needing a read
							// receipt.
							mRequiresReadReceipt = true;
							//Data is correct up till now, move the initial position
							posToSetAtEnd = bb.position();
							Log.v(TAG, "Linked Message id block processed");
							continue;
						} else {
							// The position is not moved here, so the buffer goes back to before
							// this block's type/version byte.
							Log.w(TAG,"Linked Message id block not processed, version not supported");								
						}
					} catch (Exception e){
						Log.e(TAG,"Linked Message id block processed with errors [" + e.getMessage() + "]");
					}
				//Block type 3: message route
				} else if(QfvCommTools.isBlockType(nextBlockTypeAndVersion, 3)){
					Log.v(TAG,"There is a message route block linked, not used now");
					try {
						if(QfvCommTools.isBlockVersion(nextBlockTypeAndVersion, 1)){
							//The route block is skipped
							bb.position(bb.position() + 6);
							//Data is correct up till now, move the initial position
							posToSetAtEnd = bb.position();
							continue;
						} else {
							Log.w(TAG,"Linked Message route block not processed, version not supported");								
						}
					} catch (Exception e){
						Log.e(TAG,"Linked Message route block processed with errors [" + e.getMessage() + "]");
					}
				//Block type 4: tripflow
				} else if(QfvCommTools.isBlockType(nextBlockTypeAndVersion, 4)){
					Log.v(TAG,"There is a tripflow block linked");
					try {
						if(QfvCommTools.isBlockVersion(nextBlockTypeAndVersion, 1)){
							// The tripflow payload is a string ended by a zero byte.
							mTripId = QfvCommTools.readStringUntilByteZero(bb);
							posToSetAtEnd = bb.position();
							continue;
						} else{
							Log.w(TAG,"Linked tripflow block not processed, version not supported");
						}
					} catch (Exception e){
						Log.e(TAG,"Linked tripflow block processed with errors [" + e.getMessage() + "]");
					}					
				} else {
					//We pass back to the position before the unknown block type and version
					posToSetAtEnd = bb.position() - 1/*Block Type and Version*/;
				}			
			}
			moreBlocks = false;
		}
		
		//Buffer is passed back to its contents when data was correctly processed
		bb.position(posToSetAtEnd);
		
		// Returns true once the macro block itself is read, even when a linked block failed or was
		// unknown.
		return true;
	}

}
