/*
 * An immutable status record for a macro: two IDs, a version and a prefill status, all set once in
 * the constructor and only read back through getters.
 */
package eu.lanmetix.aal.qfvcomm;

public class MacroPrefillStatus implements IMacroStatus {
	public MacroPrefillStatus(int macro_id, int number, int version, QfvCommConstants.MacroPrefillStatus status) {
		super();
		mMoId = macro_id;
		// The argument named number is stored as the MT ID, so getMtId returns it.
		mMtId = number;
		mVersion = version;
		mStatus = status;
	}
	
	public int getMoId() {
		return mMoId;
	}

	public int getMtId() {
		return mMtId;
	}

	public int getVersion() {
		return mVersion;
	}

	public QfvCommConstants.MacroPrefillStatus getStatus() {
		return mStatus;
	}


	private final int mMoId;
	private final int mMtId;
	private final int mVersion;
	private final QfvCommConstants.MacroPrefillStatus mStatus;
}
