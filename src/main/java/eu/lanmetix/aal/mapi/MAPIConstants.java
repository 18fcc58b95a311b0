/*
 * Holds the short element and attribute names of the XML exchanged with the platform, plus enums
 * giving results, responses, error codes and file kinds fixed values. The request classes build
 * their XML by appending these names between angle brackets and quotes, so an Activation starts as
 * <A followed by C, H, CO and CI attributes. FileType and ContentType carry explicit integer codes
 * that File.toXML writes into attributes, and fromInt maps such a code back.
 */
package eu.lanmetix.aal.mapi;

/**
 * Constants for the Message API implementations.
 *
 */
@SuppressWarnings("javadoc")
public class MAPIConstants {

	/**
	 * Defined message exchange protocol versions.
	 *
	 */
	public enum Version {
		V1
	}

	/**
	 * Attribute names for the application, device and firmware values that each request is
	 * constructed with.
	 */
	static final String REQUEST_APP_ATT = "A";
	static final String REQUEST_DEVICE_ATT = "D";
	static final String REQUEST_FIRMWARE_ATT = "F";

	/**
	 * Attribute names are scoped by the element they sit on, so one letter can mean different
	 * things under different tags, as "I" does under packets, results and files.
	 */
	static final String SEND_DATA_TAG = "S";
	static final String SEND_DATA_RSP_TAG = "SR";
	static final String SEND_DATA_RSP_STATUS_ATT = "ST";
	static final String SEND_DATA_RSP_MT_ATT = "T";
	static final String SEND_DATA_RSP_SUCCESS_ATT = "SC";
	static final String SEND_DATA_RSP_ERROR_ATT = "E";

	static final String GET_DATA_TAG = "G";
	static final String GET_DATA_RSP_TAG = "GR";
	static final String GET_DATA_RSP_MT_ATT = "T";
	static final String PACKET_TAG = "P";
	static final String PACKET_ID_ATT = "I";
	static final String PACKET_COMPANY_ATT = "C";
	static final String PACKET_PRIORITY_ATT = "PR";
	static final String PACKET_SEQUENCE_ATT = "S";
	/**
	 * GetDataACK.toXML wraps the toXML output of every added result between an opening and a
	 * closing tag of this name.
	 */
	static final String GET_DATA_ACK_TAG = "GA";

	static final String RESULT_OK_TAG = "O";
	static final String RESULT_RETRY_TAG = "R";
	static final String RESULT_FAIL_TAG = "F";
	static final String RESULT_ID_ATT = "I";
	static final String RESULT_ERROR_ATT = "E";

	static final String SESSION_TAG = "SS";
	static final String SESSION_RSP_TAG = "SSR";
	static final String SESSION_COMMID_ATT = "C";
	static final String SESSION_RSP_KEY_ATT = "K";
	static final String SESSION_RSP_EXPIRATION_ATT = "X";

	/**
	 * Unlike the other names here, this one is public and so can be read outside the package.
	 */
	public static final String ACTIVATION_TAG = "A";
	static final String ACTIVATION_COMMID_ATT = "C";
	static final String ACTIVATION_HOST_ATT = "H";
	static final String ACTIVATION_COMPANY_ATT = "CO";
	static final String ACTIVATION_CID_ATT = "CI";
	static final String ACTIVATION_RSP_TAG = "AR";
	static final String ACTIVATION_RSP_ERROR_ATT = "E";
	static final String ACTIVATION_RSP_STATUS_ATT = "ST";
	static final String ACTIVATION_RSP_KEY_ATT = "K";
	static final String ACTIVATION_RSP_EXPIRATION_ATT = "X";

	/**
	 * Deactivation.toXML writes the host message id, a long, under the M attribute.
	 */
	static final String DEACTIVATION_TAG = "DA";
	static final String DEACTIVATION_COMMID_ATT = "C";
	static final String DEACTIVATION_COMPANY_ATT = "CO";
	static final String DEACTIVATION_CID_ATT = "CI";
	static final String DEACTIVATION_MESSAGE_ATT = "M";
	static final String DEACTIVATION_RSP_TAG = "DAR";
	static final String DEACTIVATION_RSP_ERROR_ATT = "E";
	static final String DEACTIVATION_RSP_STATUS_ATT = "ST";

	static final String PUSHINFO_TAG = "P";
	static final String PUSHINFO_RSP_TAG = "PR";
	static final String PUSHINFO_RSP_STATUS_ATT = "ST";
	static final String PUSHINFO_RSP_ERROR_ATT = "E";
	static final String PUSHINFO_GCM_ATT = "G";
	static final String PUSHINFO_PUSHY_ATT = "P";
	static final String PUSHINFO_FIREBASE_ATT = "FT";

	static final String CHECK_PLATFORM_TAG = "C";
	static final String CHECKPLATFORM_RSP_TAG = "CR";
	static final String CHECKPLATFORM_RSP_STATUS_ATT = "ST";
	static final String CHECKPLATFORM_RSP_ERROR_ATT = "E";

	/**
	 * A complete empty element rather than a tag name.
	 */
	static final String NOT_AUTHORIZED_RSP = "<NA/>";

	static final String FILE_TAG = "FL";
	static final String FILE_ID_ATT = "I";
	static final String FILE_COMPANY_ATT = "C";
	static final String FILE_SEQUENCE_ATT = "S";
	static final String FILE_CONTENT_TYPE_ATT = "CT";
	/**
	 * File.toXML writes FileType.toInt() under this name and ContentType.toInt() under CT, so both
	 * go out as numbers rather than enum names.
	 */
	static final String FILE_TYPE_ATT = "FT";

	/**
	 * Defined types of results.
	 *
	 */
	public enum ResultType {
		OK, RETRY, FAIL
	}

	/**
	 * Defined types of responses.
	 *
	 */
	public enum ResponseType {
		/**
		 * Each response class returns one fixed entry from getResponseType, for example
		 * ACTIVATION_RESPONSE from ActivationResponse.
		 */
		NONE, NOT_AUTHORIZED_RESPONSE, GET_DATA_RESPONSE, SEND_DATA_RESPONSE, SESSION_RESPONSE, ACTIVATION_RESPONSE, DEACTIVATION_RESPONSE, PUSH_INFO_RESPONSE, CHECK_PLATFORM_RESPONSE
	}

	/**
	 * Defined error codes for activation responses.
	 *
	 */
	public enum ActivationErrorCode {
		NONE, INTERNAL, UNKNOWN_COMPANY, UNKNOWN_HOST, OTHER_COMPANY
	}

	/**
	 * Defined error codes for deactivation responses.
	 *
	 */
	public enum DeactivationErrorCode {
		NONE, INTERNAL, INVALID_COMM_ID, UNKNOWN_DEVICE, OTHER_COMPANY
	}

	/**
	 * File types.
	 *
	 */
	public enum FileType {
		/**
		 * Each constant returns a fixed code from its own toInt body rather than its ordinal, so
		 * reordering or inserting constants leaves the written numbers unchanged.
		 */
		BIN {
			@Override
			public int toInt() {
				return 0;
			}
		},
		TIF {
			@Override
			public int toInt() {
				return 1;
			}
		},
		PNG {
			@Override
			public int toInt() {
				return 2;
			}
		},
		JPG {
			@Override
			public int toInt() {
				return 3;
			}
		},
		GIF {
			@Override
			public int toInt() {
				return 4;
			}
		},
		XLS {
			@Override
			public int toInt() {
				return 5;
			}
		},
		DOC {
			@Override
			public int toInt() {
				return 6;
			}
		},
		PDF {
			@Override
			public int toInt() {
				return 7;
			}
		},
		HTML {
			@Override
			public int toInt() {
				return 8;
			}
		},
		XML {
			@Override
			public int toInt() {
				return 9;
			}
		},
		CSV {
			@Override
			public int toInt() {
				return 10;
			}
		},
		TXT {
			@Override
			public int toInt() {
				return 11;
			}
		},
		RTF {
			@Override
			public int toInt() {
				return 12;
			}
		},
		ZIP {
			@Override
			public int toInt() {
				return 13;
			}
		},
		ZLIB {
			@Override
			public int toInt() {
				return 14;
			}
		};
		public abstract int toInt();

		/**
		 * Returns the enum entry for the specified int.
		 *
		 * @param val the int value
		 * @return the enum entry, or null if none matches
		 */
		public static FileType fromInt(final int val) {
			// Linear scan over all constants. For example, fromInt(14) returns ZLIB, while
			// fromInt(15) or any negative value matches nothing.
			for (final FileType e : FileType.values()) {
				if (e.toInt() == val)
					return e;
			}
			// Unknown codes yield null instead of an exception, so callers must check the result.
			return null;
		}
	}

	/**
	 * Content types.
	 *
	 */
	public enum ContentType {
		/**
		 * Codes 0 to 2 go into the CT attribute of a file element.
		 */
		NORMAL {
			@Override
			public int toInt() {
				return 0;
			}
		},
		OXE_LOG {
			@Override
			public int toInt() {
				return 1;
			}
		},
		UI_LOG {
			@Override
			public int toInt() {
				return 2;
			}
		};
		public abstract int toInt();

		/**
		 * Returns the enum entry for the specified int.
		 *
		 * @param val the int value
		 * @return the enum entry, or null if none matches
		 */
		public static ContentType fromInt(final int val) {
			// Same lookup as FileType.fromInt: for example, 2 gives UI_LOG and 3 falls through to
			// null.
			for (final ContentType e : ContentType.values()) {
				if (e.toInt() == val)
					return e;
			}
			return null;
		}
	}

}
