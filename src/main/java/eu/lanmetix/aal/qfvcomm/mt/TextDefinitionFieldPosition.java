package eu.lanmetix.aal.qfvcomm.mt;

import eu.lanmetix.aal.qfvcomm.ITextDefinitionFieldPosition;

/**
 * Immutable placement of one field: its id, starting line, starting character within that line,
 * and width.
 */
class TextDefinitionFieldPosition implements ITextDefinitionFieldPosition{
	
	/**
	 * The field id
	 */
	private final int mId;
	
	/**
	 * The Starting line
	 */
	private final int mStartingLine;
	
	/**
	 * The Starting character
	 */
	private final int mStartingCharacter;
	
	/**
	 * The field width
	 */
	private final int mWidth;

	/**
	 * Gets the field Id
	 * @return the field id
	 */
	@Override
	public int getFieldId() {
		return mId;
	}

	/**
	 * Gets the starting line
	 * @return the starting line 
	 */
	@Override
	public int getStartingLine() {
		return mStartingLine;
	}

	/**
	 * Gets the starting character (inside line)
	 * @return the starting character
	 */
	@Override
	public int getStartingCharacter() {
		return mStartingCharacter;
	}

	/**
	 * Gets the field width
	 * @return the width
	 */
	@Override
	public int getWidth() {
		return mWidth;
	}

	
	/**
	 * Constructor
	 * @param id the field id
	 * @param startingLine the starting line
	 * @param startingCharacter the starting character
	 * @param width the field width
	 */
	public TextDefinitionFieldPosition(int id, int startingLine, int startingCharacter, int width) {
		// Values are stored as given, with no range check, so zero or negative values are kept.
		mId = id;
		mStartingLine = startingLine;
		mStartingCharacter = startingCharacter;
		mWidth = width;
	}
	
	@Override
	public String toString() {
		return "TextDefinitionFieldPosition [mId=" + mId + ", mStartingLine=" + mStartingLine + ", mStartingCharacter=" + mStartingCharacter + ", mWidth=" + mWidth + "]";
	}

}
