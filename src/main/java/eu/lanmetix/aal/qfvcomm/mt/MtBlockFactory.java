/*
 * Static entry points that turn a received buffer into a typed block. Each buffer-based method
 * creates a fresh parser object and lets it read from the buffer through parseData. The object is
 * returned only if that call yields true; otherwise the method returns null. The caller picks the
 * method that matches the expected block type, because no method inspects the data to choose one.
 * Exceptions raised while parsing are not caught and reach the caller unchanged. One method
 * instead builds a text definition directly from values that are already known.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

import java.nio.ByteBuffer;

public class MtBlockFactory {


	public static IMtBlock getMtMessagingTextMessageBlock(
			ByteBuffer mtBlock) {
		// A new instance is created on each call, so returned blocks never share parsed state.
		final MtMessagingTextMessageBlock dataBlock = 
				new MtMessagingTextMessageBlock();
		if (dataBlock.parseData(mtBlock)) {
			return dataBlock;
		} else
			return null;
	}


	public static IMtBlock getMtConfigMacroFieldDefinitionBlock(
			ByteBuffer mtBlock) {
		final MtMacroFieldDefinitionBlock dataBlock = 
				new MtMacroFieldDefinitionBlock();
		if (dataBlock.parseData(mtBlock)) {
			return dataBlock;
		} else
			return null;
	}

	/**
	 * Creates a new text definition block from the given values.
	 * @param textDefinitionBytes byte array containing all text elements
	 */
	public static IMtMacroTextDefinitionBlock getNewMtMacroTextDefinitionBlock(int macrodId, int fieldDefVersion,
			int textDefVersion, QfvCommConstants.TextDefinitionLanguage language,
			String macroName, byte[] fieldSpecsBytes,
			byte[] fieldPositionsBytes, byte[] textDefinitionBytes) {
		// Nothing is parsed or validated here, so this method never returns null; the values go
		// straight to the constructor.
		return new MtMacroTextDefinitionBlock(macrodId, fieldDefVersion, textDefVersion, language,
				macroName, fieldSpecsBytes, fieldPositionsBytes,
				textDefinitionBytes);
	}

	public static IMtBlock getMtConfigMacroTextDefinitionBlock(
			ByteBuffer mtBlock) {
		final MtMacroTextDefinitionBlock dataBlock = 
				new MtMacroTextDefinitionBlock();
		if (dataBlock.parseData(mtBlock)) {
			return dataBlock;
		} else
			return null;
	}


	/**
	 * Returns null when the header is not type 7 version 4, or when reading or parsing the fill
	 * fields throws.
	 */
	public static IMtBlock getMtConfigMacroPrefilledDefinitionBlock(
			ByteBuffer mtBlock) {
		final MtMacroPrefilledDefinitionBlock dataBlock = 
				new MtMacroPrefilledDefinitionBlock();
		if (dataBlock.parseData(mtBlock)) {
			return dataBlock;
		} else
			return null;
	}


	public static IMtBlock getMtWorkflowMacroDataBlock(
			ByteBuffer mtBlock) {
		final MtWorkflowMacroDataBlock dataBlock = 
				new MtWorkflowMacroDataBlock();
		if (dataBlock.parseData(mtBlock)) {
			return dataBlock;
		} else
			return null;
	}


	public static IMtBlock getMtConfigMacroDeletionBlock(
			ByteBuffer mtBlock) {
		final MtMacroDeletionBlock dataBlock = 
				new MtMacroDeletionBlock();
		if (dataBlock.parseData(mtBlock)) {
			return dataBlock;
		} else
			return null;
	}


	public static IMtBlock getMtConfigStatusRequestBlock(
			ByteBuffer mtBlock) {
		final MtStatusRequestBlock dataBlock = 
				new MtStatusRequestBlock();
		if (dataBlock.parseData(mtBlock)) {
			return dataBlock;
		} else
			return null;
	}


	/**
	 * Returns null on a header mismatch, but a buffer too short for the two 4-byte ids throws
	 * instead.
	 */
	public static IMtBlock getMtConfigDeactivationRequestBlock(
			ByteBuffer mtBlock) {
		final MtConfigDeactivationRequestBlock dataBlock = 
				new MtConfigDeactivationRequestBlock();
		if (dataBlock.parseData(mtBlock)) {
			return dataBlock;
		} else
			return null;
	}


	public static IMtBlock getMtConfigServiceSettingBlock(
			ByteBuffer mtBlock) {
		final MtConfigServiceSettingBlock dataBlock = 
				new MtConfigServiceSettingBlock();
		if (dataBlock.parseData(mtBlock)) {
			return dataBlock;
		} else
			return null;
	}
}
