package eu.lanmetix.aal.qfvcomm.mt;

import eu.lanmetix.aal.qfvcomm.ITextDefinitionElement;
import eu.lanmetix.aal.qfvcomm.ITextDefinitionFieldPosition;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

/**
 * One element of a text definition. Only LABEL elements hold text and only FIELD elements hold a
 * field position.
 */
class TextDefinitionElement implements ITextDefinitionElement{
	
	/**
	 * The type of element
	 */
	private final QfvCommConstants.TextDefinitionElementType mType;
	
	/**
	 * The text shown in this block 
	 */
	private String mText;
	
	/**
	 * The field position
	 */
	private ITextDefinitionFieldPosition mFieldPosition;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public QfvCommConstants.TextDefinitionElementType getElementType() {
		return mType;
	}

	/**
	 * Gets the text
	 * @return the text
	 */
	@Override
	public String getText() {
		return mText;
	}
	
	/**
	 * The field position
	 */
	@Override
	public ITextDefinitionFieldPosition getFieldPosition(){
		return mFieldPosition;
	}

	/**
	 * Constructor
	 * @param type the element type
	 */
	public TextDefinitionElement(QfvCommConstants.TextDefinitionElementType type) {
		mType = type;
		// CR and FIELD start with null text and LABEL with an empty string. Any other type also
		// leaves the text null.
		if (mType == QfvCommConstants.TextDefinitionElementType.CR || mType == QfvCommConstants.TextDefinitionElementType.FIELD) {
			mText = null;
		} else if (mType == QfvCommConstants.TextDefinitionElementType.LABEL) {
			mText = "";
		}
		mFieldPosition = null;
	}

	/**
	 * We add some text to a previous definition
	 * @param text the text
	 * @return true if added
	 */
	public boolean setText(String text) {
		// Replaces the text rather than appending to it. Null is accepted. Non-LABEL elements are
		// left unchanged.
		if (mType != QfvCommConstants.TextDefinitionElementType.LABEL)
			return false;
		mText = text;
		return true;
	}
	
	/**
	 * Sets the field position of a field definition
	 * @param fieldPosition the field position
	 * @return true if set
	 */
	@Override
	public boolean setFieldPosition(ITextDefinitionFieldPosition fieldPosition) {
		// Only FIELD elements accept a position. All other types keep null.
		if (mType != QfvCommConstants.TextDefinitionElementType.FIELD)
			return false;
		mFieldPosition = fieldPosition;
		return true;
	}
	
	@Override
	public String toString() {
		return "TextDefinitionElement [mType=" + mType + ", mText=" + mText + ", mFieldPosition=" + mFieldPosition + "]";
	}

}
