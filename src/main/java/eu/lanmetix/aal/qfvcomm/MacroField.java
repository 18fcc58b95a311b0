package eu.lanmetix.aal.qfvcomm;

import eu.lanmetix.aal.utils.DateUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One macro field: its definition (options, length, source, type, format, minimum, maximum) is
 * fixed at construction, while its data bytes can be replaced. Each typed accessor checks mType
 * and throws UnsupportedOperationException for any other type.
 */
class MacroField
	implements IMacroField, IMacroFieldDefinition
{
	@Override
	public int getId() {
		return mId;
	}
	
	/**
	 * Get options
	 * @return field option flags
	 */
	@Override
	public int getOptions() {
		return mOptions;
	}
	
	@Override
	public int getLength() {
		return mLength;
	}
	
	@Override
	public QfvCommConstants.SourceAutofillType getSource() {
		return mSource;
	}
	
	@Override
	public QfvCommConstants.FieldDefinitionType getType() {
		return mType;
	}
	
	/**
	 * Get binary data field type
	 * @return binary data field type
	 */
	@Override
	public QfvCommConstants.BinaryDataFieldType getBinaryDataType() {
		if (mType != QfvCommConstants.FieldDefinitionType.BINARY_DATA)
			throw new UnsupportedOperationException("invalid parameter type");
		// For binary data fields the whole options value is the binary data type, not a bit field.
		return QfvCommConstants.BinaryDataFieldType.fromInt(mOptions);
	}
	
	@Override
	public int getFormat() {
		return mFormat;
	}
	
	/**
	 * Get field data
	 * @return data or null if not filled-in
	 */
	@Override
	public byte[] getData() {
		return mData;
	}
	
	/**
	 * Set field data
	 * @param data data or null
	 */
	public void setData(byte[] data) {
		mData = data;
	}
	
	/**
	 *  Get maximum value
	 * @return maximum value bytes or null for no maximum
	 */
	@Override
	public byte[] getMaximum() {
		return mMaximum;
	}
	
	/**
	 *  Get minimum value
	 * @return minimum value bytes or null for no minimum
	 */
	@Override
	public byte[] getMinimum() {
		return mMinimum;
	}
	
	@Override
	public QfvCommConstants.FieldDefinitionMode getMode() {
		// Mode is bits 2–3 of the low options byte. The final mask drops the sign extension from
		// the byte cast, so options 0x84 gives mode 1.
		return QfvCommConstants.FieldDefinitionMode.fromInt(((byte) mOptions >>> 2) & 3);
	}
	
	@Override
	public boolean isRequired() {
		return QfvCommTools.getBit((byte) mOptions, 4);
	}
	
	@Override
	public QfvCommConstants.TextAlignment getTextAlignment() {
		// Alignment is bits 0–1 of the low options byte.
		return QfvCommConstants.TextAlignment.fromInt((byte) mOptions & 3);
	}
	
	@Override
	public QfvCommConstants.HtFieldType getHtFieldType() {
		return QfvCommConstants.HtFieldType.fromInt((((byte) mOptions) >> 6) & 3);
	}
	
	@Override
	public IMacroField clone(int id, boolean withData) {
		// Minimum, maximum and data arrays are shared with this field, not copied. The typed
		// setters assign a new array rather than writing into the old one, so a later set on one
		// field leaves the other unchanged.
		MacroField f = new MacroField(id, mOptions, mLength, mSource, mType, mFormat, mMinimum, mMaximum);
		if (withData)
			f.setData(mData);
		return f;
	}
	
	/**
	 * Get numeric value
	 * @return numeric value
	 * @throws UnsupportedOperationException if the field is not a numeric field
	 */
	@Override
	public double getNumericValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.NUMERIC)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mData == null)
			throw new RuntimeException("invalid data");
		// Stored as a little-endian int scaled by 10^format. With format 2, a stored 1234 reads as
		// 12.34. A zero or negative format means no scaling.
		int v = QfvCommTools.leByteArrayToInt(mData);
		if (mFormat > 0)
			return ((double) v / Math.pow(10, mFormat)) * 1.0;
		else
			return v * 1.0;
	}
	
	/**
	 * Set numeric value
	 * @param value numeric value or null
	 * @throws UnsupportedOperationException if the field is not a numeric field
	 */
	@Override
	public void setNumericValue(Double value) {
		if (mType != QfvCommConstants.FieldDefinitionType.NUMERIC)
			throw new UnsupportedOperationException("invalid parameter type");
		if (value != null) {
			int v;
			if (mFormat > 0)
				v = (int) (Math.round(value * Math.pow(10, mFormat)));
			else
				v = (int) Math.floor(value);
			mData = QfvCommTools.intToLeByteArray(v);
		} else
			mData = null;
	}
	
	/**
	 * Get minimum numeric value
	 * @return minimum numeric value
	 * @throws UnsupportedOperationException if the field is not a numeric field
	 */
	@Override
	public double getMinimumNumericValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.NUMERIC)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mMinimum == null)
			throw new RuntimeException("invalid minimum");
		int v = QfvCommTools.leByteArrayToInt(mMinimum);
		if (mFormat > 0)
			return ((double) v / Math.pow(10, mFormat)) * 1.0;
		else
			return v * 1.0;
	}

	/**
	 * Get maximum numeric value
	 * @return maximum numeric value
	 * @throws UnsupportedOperationException if the field is not a numeric field
	 */
	@Override
	public double getMaximumNumericValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.NUMERIC)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mMaximum == null)
			throw new RuntimeException("invalid maximum");
		int v = QfvCommTools.leByteArrayToInt(mMaximum);
		if (mFormat > 0)
			return ((double) v / Math.pow(10, mFormat)) * 1.0;
		else
			return v * 1.0;
	}

	/**
	 * Get numeric format
	 * @return numeric format, zero number of decimal points, otherwise number of decimal points
	 * @throws UnsupportedOperationException if the field is not a numeric field
	 */
	@Override
	public int getNumericFormat() {
		if (mType != QfvCommConstants.FieldDefinitionType.NUMERIC)
			throw new UnsupportedOperationException("invalid parameter type");
		// A negative format is reported as 0, matching the unscaled reads above.
		if (mFormat >= 0)
			return mFormat;
		else
			return 0;
	}

	/**
	 * Get string value
	 * @return string value, never null
	 * @throws UnsupportedOperationException if the field is not a text field
	 */
	@Override
	public String getTextValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.TEXT)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mData == null)
			return "";
		try {
			// Data is UTF-8 followed by one terminator byte, which is dropped here. The array must
			// hold at least that byte.
			byte[] d = new byte[mData.length - 1];
			System.arraycopy(mData, 0, d, 0, d.length);
			return new String(d, "UTF-8");
		}
		catch(UnsupportedEncodingException exc) {
			throw new RuntimeException("Error parsing text parameter: " + exc.getMessage(), exc);
		}
	}
	
	/**
	 * Set string value
	 * @param value string value or null
	 * @throws UnsupportedOperationException if the field is not a text field
	 */
	@Override
	public void setTextValue(String value) {
		if (mType != QfvCommConstants.FieldDefinitionType.TEXT)
			throw new UnsupportedOperationException("invalid parameter type");
		if (value != null) {
			// Carriage returns are changed before trailing newlines are stripped. CRLF must go
			// first, or each CRLF would become two newlines.
			value = value.replace("\r\n", "\n");
			value = value.replace('\r', '\n');
			value = value.replaceAll("\\n+$", "");
			try {
				byte[] d = value.getBytes("UTF-8");
				mData = new byte[d.length + 1];
				System.arraycopy(d, 0, mData, 0, d.length);
				// Terminator byte, which getTextValue removes again.
				mData[mData.length-1] = (byte) 0;
			}
			catch(UnsupportedEncodingException exc) {
				throw new RuntimeException("Error creating text parameter: " + exc.getMessage(), exc);
			}
		} else
			mData = null;
	}
	
	/**
	 * Get minimum length value
	 * @return minimum length value
	 * @throws UnsupportedOperationException if the field is not a text field
	 */
	@Override
	public int getMinimumLengthValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.TEXT)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mMinimum == null)
			throw new RuntimeException("invalid minimum");
		// Length limits are a single unsigned byte, 0 to 255.
		return QfvCommTools.unsignedByteToInt(mMinimum[0]);
	}

	/**
	 * Get maximum length value
	 * @return maximum length value
	 * @throws UnsupportedOperationException if the field is not a text field
	 */
	@Override
	public int getMaximumLengthValue() throws UnsupportedOperationException {
		if (mType != QfvCommConstants.FieldDefinitionType.TEXT)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mMaximum == null)
			throw new RuntimeException("invalid maximum");
		return QfvCommTools.unsignedByteToInt(mMaximum[0]);
	}

	@Override
	public Object getMaximimValue() {
		// Only duration and numeric fields give a bound here. Other types give null, and a missing
		// bound throws.
		switch (mType) {
		case DURATION:
			return getMaximumDurationValue(); 
		case NUMERIC:
			return getMaximumNumericValue(); 
		default:
			return null;
		}
	}

	@Override
	public Object getMinimumValue() {
		switch (mType) {
		case DURATION:
			return getMinimumDurationValue(); 
		case NUMERIC:
			return getMinimumNumericValue(); 
		default:
			return null;
		}
	}

	/**
	 * Get date value
	 * @return UTC timestamp
	 * @throws UnsupportedOperationException if the field is not a date field
	 */
	@Override
	public long getDateValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.DATE)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mData == null)
			throw new RuntimeException("invalid data");
		// Date data is two bytes, zero-padded to eight for the converter.
		byte[] d = new byte[8];
		d[2] = d[3] = d[4] = d[5] = d[6] = d[7] = 0;
		System.arraycopy(mData, 0, d, 0, 2);
		return QfvCommTools.days16ToTimeStamp(d);
	}
	
	/**
	 * Set date value
	 * @param value UTC timestamp or NULL
	 * @throws UnsupportedOperationException if the field is not a date field
	 */
	@Override
	public void setDateValue(Long value) {
		if (mType != QfvCommConstants.FieldDefinitionType.DATE)
			throw new UnsupportedOperationException("invalid parameter type");
		if (value != null) {
			mData = new byte[2];
			byte[] d = QfvCommTools.timestampToDays16(value);
			mData[0] = d[0];
			mData[1] = d[1];
		}
		else
			mData = null;
	}
	
	/**
	 * Get date time value
	 * @return UTC timestamp
	 * @throws UnsupportedOperationException if the field is not a date time field
	 */
	@Override
	public long getDateTimeValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.DATETIME)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mData == null)
			throw new RuntimeException("invalid data");
		// Date-time data is four bytes of seconds plus a fifth time-zone byte, so at least five
		// bytes are read.
		byte[] d = new byte[8];
		d[4] = d[5] = d[6] = d[7] = 0;
		System.arraycopy(mData, 0, d, 0, 4);
		long time = QfvCommTools.seconds32ToTimeStamp(d);
		// Only the marker value 128 in the time-zone byte makes the default zone's offset at that
		// time get added. Any other value returns the stored time unchanged.
		if ((mData[4] & 0xff) == 128)
			return time + TimeZone.getDefault().getOffset(time);
		else
			return time;
	}
	
	/**
	 * Set date time value
	 * @param value UTC timestamp or NULL
	 * @throws UnsupportedOperationException if the field is not a date time field
	 */
	@Override
	public void setDateTimeValue(Long value) {
		if (mType != QfvCommConstants.FieldDefinitionType.DATETIME)
			throw new UnsupportedOperationException("invalid parameter type");
		if (value != null) {
			// Fifth byte records the default zone as it was at the stored time.
			mData = new byte[5];
			byte[] d = QfvCommTools.timestampToSeconds32(value);
			mData[0] = d[0];
			mData[1] = d[1];
			mData[2] = d[2];
			mData[3] = d[3];
			mData[4] = timeZoneByte(value, TimeZone.getDefault());
		}
		else
			mData = null;
	}
	
	/**
	 * Encodes offsets in half-hours: the zone offset is shifted left two bits and the DST offset
	 * fills bits 0–1, so DST can only be 0 to 3 half-hours. Example: zone offset 2 half-hours and
	 * DST 2 half-hours give (2 << 2) | 2 = 10.
	 */
	public byte timeZoneByte(long time, TimeZone time_zone) {
		byte time_zone_time =
			(byte) ((DateUtils.getZoneOffset(time, time_zone)/1000/60/30));
		byte daylight_saving_time =
			(byte) ((DateUtils.getDstOffset(time, time_zone)/1000/60/30));
		return (byte) ((time_zone_time << 2) | daylight_saving_time);
	}

	/**
	 * Get date format
	 * @return date format
	 * @throws UnsupportedOperationException if the field is not a date field
	 */
	@Override
	public SimpleDateFormat getDateFormat() {
		if (mType != QfvCommConstants.FieldDefinitionType.DATE)
			throw new UnsupportedOperationException("invalid parameter type");
		SimpleDateFormat sdf;
		// Codes 1–3 pick a short layout. Any other value, including 0 and negatives, uses
		// dd-MM-yy.
		if (mFormat == 1)
			sdf = new SimpleDateFormat("dd-MM", Locale.getDefault());
		else if (mFormat == 2)
			sdf = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
		else if (mFormat == 3)
			sdf = new SimpleDateFormat("MM/dd", Locale.getDefault());
		else
			sdf = new SimpleDateFormat("dd-MM-yy", Locale.getDefault());
		// Dates are formatted in the default time zone.
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf;
	}
	
	/**
	 * Get date time format
	 * @return date time format
	 * @throws UnsupportedOperationException if the field is not a date time field
	 */
	@Override
	public SimpleDateFormat getDateTimeFormat() {
		if (mType != QfvCommConstants.FieldDefinitionType.DATETIME)
			throw new UnsupportedOperationException("invalid parameter type");
		SimpleDateFormat sdf;
		// Codes 1–9 pick a layout. Any other value uses the full dd-MM-yy HH:mm:ss.
		if (mFormat == 1)
			sdf = new SimpleDateFormat("dd-MM HH:mm", Locale.getDefault());
		else if (mFormat == 2)
			sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.getDefault());
		else if (mFormat == 3)
			sdf = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
		else if (mFormat == 4)
			sdf = new SimpleDateFormat("dd-MM-yy", Locale.getDefault());
		else if (mFormat == 5)
			sdf = new SimpleDateFormat("dd-MM", Locale.getDefault());
		else if (mFormat == 6)
			sdf = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
		else if (mFormat == 7)
			sdf = new SimpleDateFormat("MM/dd", Locale.getDefault());
		else if (mFormat == 8)
			sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		else if (mFormat == 9)
			sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		else
			sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.getDefault());
		// Date-times are formatted in UTC, unlike getDateFormat, which uses the default zone.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}

	/**
	 * Get selection value. The return value is one according to the
	 * minimum field value (startTextIndex).
	 * @return selection value
	 * @throws UnsupportedOperationException if the field is not a selection field
	 */
	@Override
	public int getSelectionValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.SELECTION)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mData == null)
			throw new RuntimeException("invalid data");
		// Selection value is one unsigned byte, 0 to 255.
		return QfvCommTools.unsignedByteToInt(mData[0]);
	}
	
	/**
	 * Set selection value
	 * @param value selection value according to the
	 * minimum field value (startTextIndex) or NULL.
	 * @throws UnsupportedOperationException if the field is not a selection field
	 */
	@Override
	public void setSelectionValue(Integer value) {
		if (mType != QfvCommConstants.FieldDefinitionType.SELECTION)
			throw new UnsupportedOperationException("invalid parameter type");
		// Unlike the other setters, null stores 0 rather than clearing the data. Only the low 8
		// bits are kept, so 256 stores 0.
		mData = new byte[1];
		if (value == null)
			mData[0] = (byte) 0;
		else
			mData[0] = (byte) (value.intValue());
	}

	/**
	 * Get start text index
	 * @return selection start index
	 * @throws UnsupportedOperationException if the field is not a selection field
	 */
	@Override
	public int getStartTextIndex() {
		if (mType != QfvCommConstants.FieldDefinitionType.SELECTION)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mMinimum == null)
			throw new RuntimeException("invalid minimum");
		return QfvCommTools.unsignedByteToInt(mMinimum[0]);
	}
	
	/**
	 * Get selection text number
	 * @return selection text number
	 * @throws UnsupportedOperationException if the field is not a selection field
	 */
	@Override
	public int getSelectionTextNumber() {
		if (mType != QfvCommConstants.FieldDefinitionType.SELECTION)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mMaximum == null)
			throw new RuntimeException("invalid maximum");
		return QfvCommTools.unsignedByteToInt(mMaximum[0]);
	}
	
	/**
	 * Get minimum duration value
	 * @return duration value in milliseconds
	 * @throws UnsupportedOperationException if the field is not a duration field
	 */
	@Override
	public long getMinimumDurationValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.DURATION)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mMinimum == null)
			throw new RuntimeException("invalid minimum");
		// Bounds are four little-endian bytes of seconds, returned in milliseconds.
		byte[] d = new byte[8];
		d[4] = d[5] = d[6] = d[7] = 0;
		System.arraycopy(mMinimum, 0, d, 0, 4);
		long duration = QfvCommTools.leByteArrayToLong(d);
		return duration * 1000;
	}

	/**
	 * Get maximum duration value
	 * @return duration value in milliseconds
	 * @throws UnsupportedOperationException if the field is not a duration field
	 */
	@Override
	public long getMaximumDurationValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.DURATION)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mMaximum == null)
			throw new RuntimeException("invalid maximum");
		byte[] d = new byte[8];
		d[4] = d[5] = d[6] = d[7] = 0;
		System.arraycopy(mMaximum, 0, d, 0, 4);
		long duration = QfvCommTools.leByteArrayToLong(d);
		return duration * 1000;
	}

	/**
	 * Get duration value
	 * @return duration value in milliseconds
	 * @throws UnsupportedOperationException if the field is not a duration field
	 */
	@Override
	public long getDurationValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.DURATION)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mData == null)
			throw new RuntimeException("invalid data");
		// The value itself is only three bytes of seconds, at most 16,777,215 s.
		byte[] d = new byte[8];
		d[3] = d[4] = d[5] = d[6] = d[7] = 0;
		System.arraycopy(mData, 0, d, 0, 3);
		long duration = QfvCommTools.leByteArrayToLong(d);
		return duration * 1000;
	}

	/**
	 * Set duration value
	 * @param duration duration in milliseconds or null
	 * @throws UnsupportedOperationException if the field is not a duration field
	 */
	@Override
	public void setDurationValue(Long duration) {
		if (mType != QfvCommConstants.FieldDefinitionType.DURATION)
			throw new UnsupportedOperationException("invalid parameter type");
		if (duration != null) {
			mData = new byte[3];
			// Milliseconds are truncated to whole seconds and only the low three bytes are kept.
			// For example, 1,500 ms reads back as 1,000 ms.
			byte[] d = QfvCommTools.longToLeByteArray(duration / 1000);
			mData[0] = d[0];
			mData[1] = d[1];
			mData[2] = d[2];
		}
		else
			mData = null;
	}

	/**
	 * Get checkbox value
	 * @return checkbox value
	 * @throws UnsupportedOperationException if the field is not a checkbox field
	 */
	@Override
	public boolean getCheckboxValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.CHECKBOX)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mData == null)
			throw new RuntimeException("invalid data");
		// Only the byte 1 reads as true. Any other byte reads as false.
		return mData[0] == (byte) 1;
	}

	/**
	 * Set checkbox value
	 * @param value checkbox value or null
	 * @throws UnsupportedOperationException if the field is not a checkbox field
	 */
	@Override
	public void setCheckboxValue(Boolean value) {
		if (mType != QfvCommConstants.FieldDefinitionType.CHECKBOX)
			throw new UnsupportedOperationException("invalid parameter type");
		if (value != null) {
			mData = new byte[1];
			if (value.booleanValue())
				mData[0] = (byte) 1;
			else
				mData[0] = (byte) 0;
		}
		else
			mData = null;
	}

	/**
	 * Get minimum number of files for the file attachment field
	 * @return minimum number of files
	 * @throws UnsupportedOperationException if the field is not a file attachment field
	 */
	@Override
	public int getMinimumFileAttachmentNumberOfFiles() {
		if (mType != QfvCommConstants.FieldDefinitionType.FILE_ATTACHMENT)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mMinimum == null)
			throw new RuntimeException("invalid minimum");
		return QfvCommTools.unsignedByteToInt(mMinimum[0]);
	}
	
	/**
	 * Get maximum number of files for the file attachment field
	 * @return maximum number of files
	 * @throws UnsupportedOperationException if the field is not a file attachment field
	 */
	@Override
	public int getMaximumFileAttachmentNumberOfFiles() {
		if (mType != QfvCommConstants.FieldDefinitionType.FILE_ATTACHMENT)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mMaximum == null)
			throw new RuntimeException("invalid maximum");
		return QfvCommTools.unsignedByteToInt(mMaximum[0]);
	}

	/**
	 * Get file attachment number value
	 * @return number of files value
	 * @throws UnsupportedOperationException if the field is not a file attachment field
	 */
	@Override
	public int getFileAttachmentNumberValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.FILE_ATTACHMENT)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mData == null)
			throw new RuntimeException("invalid data");
		return QfvCommTools.unsignedByteToInt(mData[0]);
	}

	/**
	 * Set file attachment number value
	 * @param value number of files value or null
	 * @throws UnsupportedOperationException if the field is not a file attachment field
	 */
	@Override
	public void setFileAttachmentNumberValue(Integer value) {
		if (mType != QfvCommConstants.FieldDefinitionType.FILE_ATTACHMENT)
			throw new UnsupportedOperationException("invalid parameter type");
		if (value != null) {
			mData = new byte[1];
			// Only the low 8 bits are kept and the value is read back unsigned, so 300 reads back
			// as 44.
			mData[0] = value.byteValue();
		}
		else
			mData = null;
	}

	@Override
	public Object getValue() {
		// Returns the boxed typed value. Missing data throws for every type except text, which
		// gives an empty string.
		switch (mType) {
		case DURATION:
			return getDurationValue(); 
		case NUMERIC:
			return getNumericValue(); 
		case CHECKBOX:
			return getCheckboxValue(); 
		case DATE:
			return getDateValue(); 
		case DATETIME:
			return getDateTimeValue(); 
		case FILE_ATTACHMENT:
			return getFileAttachmentNumberValue(); 
		case SELECTION:
			return getSelectionValue(); 
		case TEXT:
			return getTextValue(); 
		case BINARY_DATA:
			return getBinaryDataValue();
		default:
			return null;
		}
	}
	
	@Override
	public void setValue(Object value) {
		// The value's class must match the field type (Long for duration, date and date-time;
		// Double for numeric), or the cast throws ClassCastException.
		switch (mType) {
		case DURATION:
			setDurationValue((Long) value); 
			break;
		case NUMERIC:
			setNumericValue((Double) value); 
			break;
		case CHECKBOX:
			setCheckboxValue((Boolean) value); 
			break;
		case DATE:
			setDateValue((Long) value); 
			break;
		case DATETIME:
			setDateTimeValue((Long) value); 
			break;
		case SELECTION:
			setSelectionValue((Integer) value); 
			break;
		case TEXT:
			setTextValue((String) value); 
			break;
		case FILE_ATTACHMENT:
			setFileAttachmentNumberValue((Integer) value);
			break;
		case BINARY_DATA:
			setBinaryDataValue((byte[]) value);
		default:
		}
	}

	/**
	 * Get binary data value
	 * @return binary data
	 * @throws UnsupportedOperationException if the field is not a binary field
	 */
	@Override
	public byte[] getBinaryDataValue() {
		if (mType != QfvCommConstants.FieldDefinitionType.BINARY_DATA)
			throw new UnsupportedOperationException("invalid parameter type");
		if (mData == null)
			throw new RuntimeException("invalid data");
		// Returns the stored array itself, so changes made by the caller change this field.
		return mData;
	}

	@Override
	public void setBinaryDataValue(byte[] value) {
		if (mType != QfvCommConstants.FieldDefinitionType.BINARY_DATA)
			throw new UnsupportedOperationException("invalid parameter type");
		// Stored by reference. Null clears the data.
		mData = value;
	}

	/**
	 * Constructor
	 * @param id field ID
	 * @param options field option flags
	 * @param length used length
	 * @param source source of automatic filling in
	 * @param type field type
	 * @param format numeric format or date/time format
	 * @param minimum minimum value
	 * @param maximum maximum value
	 */
	public MacroField(
			int id,
			int options,
			int length,
			QfvCommConstants.SourceAutofillType source,
			QfvCommConstants.FieldDefinitionType type,
			int format,
			byte[] minimum,
			byte[] maximum
	) {
		// Minimum and maximum arrays are kept by reference.
		mId = id;
		mOptions = options;
		mLength = length;
		mSource = source;
		mType = type;
	
		mFormat = format;
		mMinimum = minimum;
		mMaximum = maximum;
	}
	
	/**
	 * Type
	 */
	private final QfvCommConstants.FieldDefinitionType mType;
	/**
	 * Field bytes
	 */
	private byte[] mData;
	/**
	 * Field ID
	 */
	private final int mId;
	/**
	 * Options
	 */
	private final int mOptions;
	/**
	 * Length
	 */
	private final int mLength;
	/**
	 * Source
	 */
	private final QfvCommConstants.SourceAutofillType mSource;
	/**
	 * Format
	 */
	private final int mFormat;
	/**
	 * Minimum value or null
	 */
	private final byte[] mMinimum;
	/**
	 * Maximum value or null
	 */
	private final byte[] mMaximum;

	@Override
	public String toString() {
		return "MacroField [mId=" + mId + ", mOptions=" + mOptions
				+ ", mLength=" + mLength + ", mSource=" + mSource
				+ ", mFormat=" + mFormat + ", mMinimum="
				+ Arrays.toString(mMinimum) + ", mMaximum="
				+ Arrays.toString(mMaximum) + ", mType=" + mType + ", mData="
				+ Arrays.toString(mData) + "]";
	}
}
