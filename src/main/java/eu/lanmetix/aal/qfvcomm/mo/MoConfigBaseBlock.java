/*
 * Shared base for configuration MO blocks: it supplies the CONFIGURATION application id and
 * appends encoded macro status records to a block header. Subclasses build their fixed header,
 * then pass it with their status list to parseMacroStatuses. That method picks the definition or
 * prefill encoder from the runtime type of the first list element and returns a new, longer array.
 * The list must be non-empty and all of one kind, because every element is cast to the type of the
 * first.
 */
package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.IMacroStatus;
import eu.lanmetix.aal.qfvcomm.MacroDefinitionStatus;
import eu.lanmetix.aal.qfvcomm.MacroPrefillStatus;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

import java.util.List;
import java.util.Map;

/**
 * The base block of all Config MO Blocks
 */
class MoConfigBaseBlock
{

	/**
	 * Subclasses that implement IMoBlock inherit this method as their getApplicationId.
	 */
	@SuppressWarnings("static-method")
	public QfvCommConstants.ApplicationId getApplicationId()
	{
		return QfvCommConstants.ApplicationId.CONFIGURATION;
	}

	/**
	 * Creates the byte array from a list of statuses given
	 */
	protected byte[] parseMacroStatuses(byte[] data,
			List<? extends IMacroStatus> statuses)
	{
		byte[] extendedData;
		// get(0) throws on an empty list, so callers must guard against it. A mixed list fails
		// with ClassCastException inside the chosen encoder.
		if (statuses.get(0) instanceof MacroDefinitionStatus)
		{
			extendedData = parseMacroDefinitionStatuses(data, statuses);
		}
		else
		{
			extendedData = parseMacroPrefillStatuses(data, statuses);
		}
		return extendedData;
	}

	private byte[] parseMacroDefinitionStatuses(byte[] data,
			List<? extends IMacroStatus> statuses)
	{
		int index;
		for (IMacroStatus statusAsImacro : statuses)
		{
			MacroDefinitionStatus status = (MacroDefinitionStatus) statusAsImacro;
			// Each record takes 4 fixed bytes plus 2 per language entry. For example, a 2-byte
			// header and one status with 2 languages give 2 + 4 + 4 = 10 bytes. The array is
			// regrown and copied once per status.
			byte[] extendedData = new byte[data.length
					+ 4 + (2 * status.getLanguageAndVersion().size())];
			System.arraycopy(data, 0, extendedData, 0, data.length);
			index = data.length;
			// Each value is cast to byte, which keeps only its low 8 bits; a macro id of 300, for
			// example, becomes 44.
			extendedData[index++] = (byte) status.getMacroId();
			extendedData[index++] = (byte) status.getVersion();
			extendedData[index++] = (byte) status.getStatus().toInt();
			extendedData[index++] = (byte) status.getLanguageAndVersion()
					.size();
			// The pairs of language code and version follow in the map's iteration order.
			for (Map.Entry<QfvCommConstants.TextDefinitionLanguage, Integer> entry : status
					.getLanguageAndVersion().entrySet())
			{
				extendedData[index++] = (byte) entry.getKey().toInt();
				extendedData[index++] = (byte) entry.getValue().intValue();
			}
			data = extendedData;
		}
		return data;
	}

	private byte[] parseMacroPrefillStatuses(byte[] data,
			List<? extends IMacroStatus> statuses)
	{

		int index;
		for (IMacroStatus statusAsImacro : statuses)
		{
			MacroPrefillStatus status = (MacroPrefillStatus) statusAsImacro;
			// Prefill records are a fixed 4 bytes (MT id, MO id, version, status), so three
			// statuses after a 2-byte header give 14 bytes.
			byte[] extendedData = new byte[data.length
					+ 4];
			System.arraycopy(data, 0, extendedData, 0, data.length);
			index = data.length;
			extendedData[index++] = (byte) status.getMtId();
			extendedData[index++] = (byte) status.getMoId();
			extendedData[index++] = (byte) status.getVersion();
			extendedData[index++] = (byte) status.getStatus().toInt();
			data = extendedData;
		}
		return data;
	}

}
