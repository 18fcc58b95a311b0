package eu.lanmetix.aal.qfvcomm;

/**
 * Immutable pair of an MO field ID and an MT field ID, fixed at construction.
 */
class MacroPrefillField implements IMacroPrefillField {
	@Override
	public int getMoFieldId() {
		return mMoFieldId;
	}

	@Override
	public int getMtFieldId() {
		return mMtFieldId;
	}

	/**
	 * Constructor 
	 * @param mo_field_id MO field ID
	 * @param mt_field_id MT field ID
	 */
	public MacroPrefillField(int mo_field_id, int mt_field_id) {
		mMoFieldId = mo_field_id;
		mMtFieldId = mt_field_id;
	}
	
	/**
	 * MO field ID
	 */
	private final int mMoFieldId;
	/**
	 * MT field ID
	 */
	private final int mMtFieldId;
}
