/*
 * Builds outgoing message blocks through MoBlockFactory and splits incoming application data into
 * parsed blocks. parseApplicationData walks one little-endian ByteBuffer over the input, reading a
 * type/version byte for each block. Text message blocks are handed to MtBlockFactory and
 * collected. Message ID, macro data, message route and message thread blocks are skipped by their
 * size. Any unknown type, unsupported version or block running past the input stops the walk, and
 * the blocks parsed up to that point are returned.
 */
package eu.lanmetix.aal.qfvcomm;

import android.util.Log;

import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;
import eu.lanmetix.aal.qfvcomm.mo.MoBlockFactory;
import eu.lanmetix.aal.qfvcomm.mt.IMtBlock;
import eu.lanmetix.aal.qfvcomm.mt.MtBlockFactory;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class MessagingManager implements IMessagingManager {
	private static final String TAG = "MessagingManager";

	@Override
	public IMoBlock getNewMoMessagingTextMessageBlock(long messageID, String message) throws UnsupportedEncodingException {
		// The variant without coordinates passes 0.0/0.0 with the flag false, so the factory is
		// told no position is attached rather than given a real position at zero.
		return MoBlockFactory.createMoMessagingTextMessageBlock(messageID, message, 0.0, 0.0, false);
	}

	@Override
	public IMoBlock getNewMoMessagingTextMessageBlock(long messageID, String message,
			double latitude, double longitude) throws UnsupportedEncodingException {
		// The flag is true here, so the given latitude and longitude are used as an attached
		// position.
		return MoBlockFactory.createMoMessagingTextMessageBlock(messageID, message, latitude, longitude, true);
	}
	
	@Override
	public IMoBlock getNewMoMessagingMessageStatusBlock(long messageID,
			String subMessageID, boolean readIndicator ) {
		return MoBlockFactory.createMoMessagingMessageStatusBlock(messageID, subMessageID, readIndicator);
	}

	@Override
	public List<IMtBlock> parseApplicationData(byte[] sourceData) {
		// Empty input is rejected outright; malformed content later in the data never throws from
		// this method and only ends the walk early.
		if(sourceData == null || sourceData.length == 0 ){
			throw new IllegalArgumentException("SourceData can not be null or empty");
		}

		ByteBuffer byteBuffer = ByteBuffer.wrap(sourceData).order(ByteOrder.LITTLE_ENDIAN);
		List<IMtBlock> returnBlocks = new ArrayList<IMtBlock>();
    	// Loop flag: cleared by every failure branch, which ends the loop after the current block;
    	// returnBlocks still keeps what was parsed before.
    	boolean processingDataComplete = true;
    	int increaseBuffer;
    	IMtBlock mtBlock;
        byte blockTypeVersionByte;
        while( processingDataComplete && byteBuffer.hasRemaining()) {
    		blockTypeVersionByte = byteBuffer.get();
    		// Default skip of 6 bytes after the type/version byte; the message route branch relies
    		// on it because it never sets its own size.
    		increaseBuffer = 6;
    		//Text message
    		if (QfvCommTools.isBlockType(blockTypeVersionByte, 1)) {
        		Log.v(TAG, "Text message detected");
    			// Steps back one byte so the factory reads the block starting at its own
    			// type/version byte.
    			byteBuffer.position(byteBuffer.position() - 1);
    			mtBlock = MtBlockFactory.getMtMessagingTextMessageBlock(byteBuffer);
    			if( mtBlock == null ){
        			Log.w(TAG, "Problem while parsing text message, will stop processing complete packet");
    				processingDataComplete = false;
    			} else {
        			returnBlocks.add(mtBlock);
    			}
    			// No extra skip is applied after a text message; the walk continues from wherever
    			// the factory left the buffer position.
    			increaseBuffer = 0;
    		//Message ID
    		} else if (QfvCommTools.isBlockType(blockTypeVersionByte, 2)) {
        		Log.v(TAG, "Message id detected, bypassing");
        		if(QfvCommTools.isBlockVersion(blockTypeVersionByte, 0)){
            		// Version 0 message ID: the type/version byte is followed by 16 bytes.
            		increaseBuffer = 16;
        		} else {
        			Log.w(TAG, "Problem while bypassing message id, will stop processing complete packet");
        			processingDataComplete = false;
        			increaseBuffer = 0;
        		}
    		//Macro data
    		} else if (QfvCommTools.isBlockType(blockTypeVersionByte, 3)) {
        		Log.v(TAG, "Macro data detected, bypassing");
        		increaseBuffer = 0;
        		// Needs at least 8 bytes after the type/version byte: 6 skipped bytes plus the
        		// 2-byte length.
        		if(QfvCommTools.isBlockVersion(blockTypeVersionByte, 1) && byteBuffer.remaining() >= 8){
            		byteBuffer.position(byteBuffer.position() + 6);
            		// Masking reads the length as unsigned, so bytes FF FF give 65535 instead of
            		// -1. Example: length bytes 10 00 give 16, so the whole block spans 1 + 6 + 2
            		// + 16 = 25 bytes.
            		int size = 0xFFFF & byteBuffer.getShort();
            		if (size > byteBuffer.remaining()) {
            			Log.w(TAG, "Problem while bypassing macro data, will stop processing complete packet");
            			processingDataComplete = false;
            		} else {
            			byteBuffer.position(byteBuffer.position() + size);
            		}
        		} else {
        			Log.w(TAG, "Problem while bypassing macro data, will stop processing complete packet");
        			processingDataComplete = false;
        		}
    		//Message route
    		} else if (QfvCommTools.isBlockType(blockTypeVersionByte, 4)) {
        		Log.v(TAG, "Message route detected, bypassing");
        		if(!QfvCommTools.isBlockVersion(blockTypeVersionByte, 1)){
        			Log.w(TAG, "Problem while bypassing message route, will stop processing complete packet");
        			processingDataComplete = false;
        			increaseBuffer = 0;
        		}
    		//Message Thread
    		} else if (QfvCommTools.isBlockType(blockTypeVersionByte, 5)) {
        		Log.v(TAG, "Message thread detected, bypassing");
        		if(QfvCommTools.isBlockVersion(blockTypeVersionByte, 1)){
            		// Version 1 message thread: the type/version byte is followed by 20 bytes.
            		increaseBuffer = 20;
        		} else {
        			Log.w(TAG, "Problem while bypassing message thread, will stop processing complete packet");
        			processingDataComplete = false;
        			increaseBuffer = 0;
        		}
        	//Unknown block type, stop processing and return the blocks parsed so far
    		} else {
    			Log.w(TAG, "Block not supported, will stop processing complete packet");
    			processingDataComplete = false;
    			increaseBuffer = 0;
    		}
    		// The skip is applied only while the new position stays within sourceData; otherwise
    		// processing stops.
    		if (byteBuffer.position() + increaseBuffer <= sourceData.length) {
        		byteBuffer.position(byteBuffer.position() + increaseBuffer);
    		} else {
    			Log.w(TAG, "Truncated block, will stop processing complete packet");
    			processingDataComplete = false;
    		}
    	}
        return returnBlocks;
	}
}
