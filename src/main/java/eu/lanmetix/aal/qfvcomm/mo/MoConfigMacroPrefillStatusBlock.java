/*
 * Builds the macro prefill status block. It starts with a 2-byte header holding block type 6,
 * version 4 and the status count, and the base class then appends a 4-byte record per status. The
 * array is built once, on the first getData call.
 */
package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.IMacroStatus;
import eu.lanmetix.aal.qfvcomm.MacroPrefillStatus;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;

import java.util.List;

class MoConfigMacroPrefillStatusBlock extends MoConfigBaseBlock implements
		IMoBlock
{

	private final List<? extends IMacroStatus> mStatuses;

	private byte[] mData;

	public MoConfigMacroPrefillStatusBlock(List<MacroPrefillStatus> statuses)
	{
		// The base encoder reads the first element to choose its format, so an empty list has to
		// be rejected here.
		if (statuses == null || statuses.isEmpty())
			throw new IllegalArgumentException(
					"List with macro status structures cannot be empty or null");

		mStatuses = statuses;
	}

	@Override
	public byte[] getData()
	{
		if (mData == null)
		{
			mData = new byte[2];
			mData[0] = QfvCommTools.setBlockType((byte) 0, 6);
			mData[0] = QfvCommTools.setBlockVersion(mData[0], 4);
			mData[1] = (byte) mStatuses.size();
			mData = parseMacroStatuses(mData, mStatuses);
		}
		return mData;
	}

}
