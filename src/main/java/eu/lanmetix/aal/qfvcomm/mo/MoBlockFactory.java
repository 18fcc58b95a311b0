/*
 * Gives callers one static entry point per kind of mobile-originated block, and each returns the
 * new block typed as IMoBlock. Argument checks, where a block has any, live in the block
 * constructors, so invalid values throw IllegalArgumentException from these methods. No bytes are
 * produced here: encoding happens only when getData is later called on the returned block.
 */
package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.IMacroStatus;
import eu.lanmetix.aal.qfvcomm.IServiceSetting;
import eu.lanmetix.aal.qfvcomm.MacroDefinitionStatus;
import eu.lanmetix.aal.qfvcomm.MacroPrefillStatus;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

/**
 * A factory class for creating specific MO <strong>IMoBlock</strong>s
 */
public class MoBlockFactory
{

	/**
	 * The operation id and each version part must be non-negative, and only the low byte of each
	 * version part ends up in the block.
	 */
	public static IMoBlock createMoConfigDeviceActivationConfirmationBlock(
			boolean activation, long operationId, int major, int minor, int build)
	{
		return new MoConfigDeviceActivationConfirmationBlock(activation,
				operationId, major, minor, build);
	}

	public static IMoBlock createMoConfigCurrentMobileFeaturesSupportedBlock(
			int major, int minor, int build)
	{
		return new MoConfigCurrentMobileFeaturesSupportedBlock(major, minor,
				build);
	}

	public static IMoBlock createMoConfigVersionBlock(long currentTime,
			int major, int minor, int build)
	{
		return new MoConfigVersionBlock(currentTime, major, minor, build);
	}

	public static IMoBlock createMoPositionMaximumPositionBlock(
			long operationId, double latitude, double longitude, int height,
			int heightAccuracy, int horizontalAccuracy, int velocity)
	{
		return new MoPositionMaximumPositionBlock(operationId, latitude, longitude,
				height, heightAccuracy, horizontalAccuracy, velocity);
	}

	/**
	 * Declares UnsupportedEncodingException, so callers must handle it whenever they create a text
	 * message block.
	 */
	public static IMoBlock createMoMessagingTextMessageBlock(
			long timestamp, String text, double latitude, double longitude,
			boolean valid) throws UnsupportedEncodingException
	{
		return new MoMessagingTextMessageBlock(timestamp, text, latitude,
				longitude, valid);
	}
	
	/**
	 * hasArrived is passed as the block's isReadReceipt flag, so true writes 0 in the block's last
	 * byte and false writes 1.
	 */
	public static IMoBlock createMoMessagingMessageStatusBlock(long timestamp, String guid, boolean hasArrived)
	{
		return new MoMessagingMessageStatusBlock(timestamp, guid, hasArrived);
	}

	/**
	 * The list must be non-null and non-empty, otherwise the constructor throws
	 * IllegalArgumentException.
	 */
	public static IMoBlock createMoMacroDefinitionStatusBlock(
			List<MacroDefinitionStatus> statuses)
	{
		return new MoConfigMacroDefinitionStatusBlock(statuses);
	}
	
	/**
	 * Same rule as the definition variant: a null or empty list throws IllegalArgumentException.
	 */
	public static IMoBlock createMoMacroPrefillStatusBlock(
			List<MacroPrefillStatus> statuses)
	{
		return new MoConfigMacroPrefillStatusBlock(statuses);
	}
	
	/**
	 * The reply block sorts the given list in place in its constructor, so the caller sees the new
	 * order afterwards. An empty list is accepted and yields a 4-byte block.
	 */
	public static IMoBlock createMoMacroStatusReplyBlock(
			List<IMacroStatus> statuses, QfvCommConstants.ReplyBlockType type, int lowestId, int highestId)
	{
		return new MoConfigMacroStatusReplyBlock(statuses, type, lowestId, highestId);
	}

	public static IMoBlock createMoWorkflowMacroDataBlock(long timestamp,
			byte[] macrodata, int changeIndex, int macroId, String macroVersion,
			double latitude, double longitude, boolean valid)
	{
		return new MoWorkflowMacroDataBlock(timestamp, macrodata, changeIndex,
				macroId, macroVersion, latitude, longitude, valid);
	}
	
	public static IMoBlock createMoWorkflowMessageStatusBlock(long timestamp, String guid, boolean hasArrived)
	{
		return new MoWorkflowMessageStatusBlock(timestamp, guid, hasArrived);
	}

	/**
	 * The setting is not checked here, and the block only produces bytes for workflow settings.
	 */
	public static IMoBlock createMoConfigServiceSettingResponseBlock(IServiceSetting setting, long timestamp)
	{
		return new MoConfigServiceSettingResponseBlock(setting, timestamp);
	}

	public static IMoBlock createMoWorkflowMessageIdBlock(UUID UUID)
	{
		return new MoWorkflowMessageIdBlock(UUID);
	}



}
