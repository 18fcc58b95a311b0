/*
 * Builds the macro status reply block, which carries either definition or prefill statuses
 * together with a macro id range. The constructor checks that every status matches the requested
 * reply type, then sorts the list in place with one of the two inner comparators. getData writes a
 * 4-byte header and, when the list is non-empty, lets the base class append one record per status.
 * Unlike the other status blocks, this one accepts an empty list.
 */
package eu.lanmetix.aal.qfvcomm.mo;

import eu.lanmetix.aal.qfvcomm.IMacroStatus;
import eu.lanmetix.aal.qfvcomm.MacroDefinitionStatus;
import eu.lanmetix.aal.qfvcomm.MacroPrefillStatus;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class MoConfigMacroStatusReplyBlock extends MoConfigBaseBlock implements
		IMoBlock
{

	private final List<IMacroStatus> mStatuses;
	private final QfvCommConstants.ReplyBlockType mType;
	private final int mMaximumId;
	private final int mMinimumId;
	private byte[] mData;

	public MoConfigMacroStatusReplyBlock(List<IMacroStatus> statuses,
			QfvCommConstants.ReplyBlockType type, int lowestMacroId, int highestMacroId)
	{
		if (statuses == null)
		{
			throw new IllegalArgumentException(
					"List with macro status structures cannot be null");
		}

		mType = type;
		// Checking every element against the type argument keeps the base-class dispatch, which
		// looks only at the first element, consistent with the prefill flag written into byte 3.
		confirmAllStatusesSameType(statuses, type);

		mMinimumId = lowestMacroId;
		mMaximumId = highestMacroId;

		// The caller's list is stored and sorted by reference rather than copied, so its order
		// changes as well.
		mStatuses = statuses;
		if (mType == QfvCommConstants.ReplyBlockType.MACRO_DEFINITION)
		{
			Collections.sort(mStatuses, new MacroDefinitionComparator());
		}
		else
		{
			Collections.sort(mStatuses, new MacroPrefillComparator());
		}
	}

	private void confirmAllStatusesSameType(List<IMacroStatus> statuses,
			QfvCommConstants.ReplyBlockType type)
	{
		for (IMacroStatus status : statuses)
		{
			if (type == QfvCommConstants.ReplyBlockType.MACRO_DEFINITION
					&& status instanceof MacroPrefillStatus)
			{
				throw new IllegalArgumentException(
						"First item in list was a MacroDefinitionStatus, found a MacroPrefillStatus later. All items have to be the same");
			}
			else if (type == QfvCommConstants.ReplyBlockType.PREFILL_DEFINITION
					&& status instanceof MacroDefinitionStatus)
			{
				throw new IllegalArgumentException(
						"First item in list was a MacroPrefillStatus, found a MacroDefinitionStatus later. All items have to be the same");
			}
		}
	}

	@Override
	public byte[] getData()
	{
		if (mData == null)
		{
			mData = new byte[4];
			mData[0] = QfvCommTools.setBlockType((byte) 0, 5);
			mData[0] = QfvCommTools.setBlockVersion(mData[0], 4);
			// Only the low byte of each range bound is written.
			mData[1] = (byte) mMinimumId;
			mData[2] = (byte) mMaximumId;
			int isPrefill = mType == QfvCommConstants.ReplyBlockType.MACRO_DEFINITION ? 0 : 1;
			// Shift binds tighter than the bitwise operators, so this puts the prefill flag in bit
			// 7 and the count's low seven bits below it. For example, a prefill reply with 3
			// statuses gives 0x80 | 3 = 0x83.
			mData[3] = (byte) (isPrefill << 7 | mStatuses.size() & 127);
			// This guard skips the base encoder, which would fail when reading the first element
			// of an empty list.
			if (mStatuses.size() > 0)
			{
				mData = parseMacroStatuses(mData, mStatuses);
			}
		}
		return mData;
	}

	/**
	 * Orders definition statuses by ascending macro id. The casts rely on the constructor having
	 * already verified that every status is a definition status.
	 */
	public class MacroDefinitionComparator implements Comparator<IMacroStatus>
	{

		@Override
		public int compare(IMacroStatus lhs, IMacroStatus rhs)
		{
			MacroDefinitionStatus lhsStatus = (MacroDefinitionStatus) lhs;
			MacroDefinitionStatus rhsStatus = (MacroDefinitionStatus) rhs;
			return Integer.valueOf(lhsStatus.getMacroId())
					.compareTo(Integer.valueOf(rhsStatus.getMacroId()));
		}

	}

	/**
	 * Orders prefill statuses by MT id, then by MO id. For example, (2,5) sorts after (2,3) and
	 * after (1,9).
	 */
	public class MacroPrefillComparator implements Comparator<IMacroStatus>
	{

		@Override
		public int compare(IMacroStatus lhs, IMacroStatus rhs)
		{
			MacroPrefillStatus lhsStatus = (MacroPrefillStatus) lhs;
			MacroPrefillStatus rhsStatus = (MacroPrefillStatus) rhs;
			if (lhsStatus.getMtId() != rhsStatus.getMtId())
			{
				return Integer.valueOf(lhsStatus.getMtId())
						.compareTo(Integer.valueOf(rhsStatus.getMtId()));
			}
			else
			{
				return Integer.valueOf(lhsStatus.getMoId())
						.compareTo(Integer.valueOf(rhsStatus.getMoId()));
			}

		}

	}

}
