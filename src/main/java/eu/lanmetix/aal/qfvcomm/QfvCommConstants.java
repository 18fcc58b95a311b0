/*
 * Defines the numeric codes used on the QFV wire: plain int constants for validation results,
 * ignition state and block numbers, and enums that pair each constant with a wire integer. Every
 * enum except TextDefinitionElementType and ReplyBlockType declares an abstract toInt that each
 * constant overrides, plus a static fromInt that turns a received integer back into a constant.
 * Most fromInt methods scan values() and return the first constant whose toInt equals the input,
 * and Priority instead maps by ranges. What fromInt returns for an unrecognised integer differs
 * from enum to enum: a default constant in some, null in others. Everything is static and
 * immutable, so there is no shared state and no call order.
 */
package eu.lanmetix.aal.qfvcomm;

/*
 * Constants for the QFV protocol.
 */
public class QfvCommConstants {

	


	// Validation results
	public static final int VALIDATION_ERROR_OK = 0;
	/**
	 * Result codes for validating a received message; only VALIDATION_ERROR_OK is zero, so a
	 * caller can test for success against zero.
	 */
	public static final int VALIDATION_ERROR_INCORRECT_DATA = 1;
	public static final int VALIDATION_ERROR_WRONG_CRC = 2;
	public static final int VALIDATION_ERROR_WRONG_PROTOCOL = 3;

	// Ignition status
	public static final int IGNITION_STATUS_OFF = 0;
	/**
	 * IGNITION_STATUS_UNKNOWN is -1, outside the 0 and 1 of the real states.
	 */
	public static final int IGNITION_STATUS_ON = 1;
	public static final int IGNITION_STATUS_UNKNOWN = -1;

	// ***********************************
	// Forward blocks

	public static final int FORWARD_CONFIG_HARDWARE_PSET_BLOCK = 1;
	/**
	 * Forward config block numbers are not contiguous: 0 is the single request, 1 to 8 follow, and
	 * the status request and service setting jump to 11 and 12.
	 */
	public static final int FORWARD_CONFIG_FUEL_PSET_BLOCK = 2;
	public static final int FORWARD_CONFIG_FUNCTIONS_PSET_BLOCK = 3;
	public static final int FORWARD_CONFIG_MACRO_TEXT_DEFINITION_BLOCK = 4;
	public static final int FORWARD_CONFIG_MACRO_FIELD_DEFINITION_BLOCK = 5;
	public static final int FORWARD_CONFIG_MACRO_DELETION_BLOCK = 6;
	public static final int FORWARD_CONFIG_MACRO_PREFILLED_DEFINITION_BLOCK = 7;
	public static final int FORWARD_CONFIG_DEVICE_DEACTIVATION_BLOCK = 8;
	public static final int FORWARD_CONFIG_SINGLE_REQUEST_BLOCK = 0;
	public static final int FORWARD_CONFIG_SERVICE_SETTING = 12;
	public static final int FORWARD_CONFIG_STATUS_REQUEST_BLOCK = 11;

	/**
	 * Messaging block numbers reuse the same small integers as the config and workflow groups, so
	 * a block number alone does not say which group it came from.
	 */
	public static final int FORWARD_MESSAGING_TEXT_BLOCK = 1;
	public static final int FORWARD_MESSAGING_ID_BLOCK = 2;
	public static final int FORWARD_MESSAGING_MACRO_BLOCK = 3;
	public static final int FORWARD_MESSAGING_ROUTE_BLOCK = 4;
	public static final int FORWARD_MESSAGING_THREAD_BLOCK = 5;

	/**
	 * Workflow forward blocks run 1 to 4 and overlap the messaging and config numbers.
	 */
	public static final int FORWARD_WORKFLOW_MACRO_DATA_BLOCK = 1;
	public static final int FORWARD_WORKFLOW_MESSAGE_ID_BLOCK = 2;
	public static final int FORWARD_WORKFLOW_ROUTE_BLOCK = 3;
	public static final int FORWARD_WORKFLOW_TRIPFLOW_BLOCK = 4;


	// ***********************************
	// Return blocks

	public static final int RETURN_CONFIG_MACRO_STATUS_REPLY_BLOCK = 5;
	/**
	 * Return config numbers are listed out of order and have gaps; 12 matches
	 * FORWARD_CONFIG_SERVICE_SETTING, pairing the service setting request with its response.
	 */
	public static final int RETURN_CONFIG_MACRO_DEFINITION_STATUS_BLOCK = 4;
	public static final int RETURN_CONFIG_MACRO_PREFILL_STATUS_BLOCK = 6;
	public static final int RETURN_CONFIG_MOBILE_ACTIVATION_STATUS_BLOCK = 7;
	public static final int RETURN_CONFIG_MOBILE_VERSION_BLOCK = 8;
	public static final int RETURN_CONFIG_CURRENT_MOBILE_FEATURES_SUPPORTED_BLOCK = 14;
	public static final int RETURN_CONFIG_SERVICE_SETTING_RESPONSE_BLOCK = 12;


	public static final int RETURN_MESSAGING_TEXT_BLOCK = 1;
	public static final int RETURN_MESSAGING_TEXT_WITH_POSITION_BLOCK = 2;
	/**
	 * Number 3 is not used among the return messaging blocks.
	 */
	public static final int RETURN_MESSAGING_STATUS_BLOCK = 4;

	public static final int RETURN_WORKFLOW_MACRO_DATA_BLOCK = 1;
	public static final int RETURN_WORKFLOW_MACRO_DATA_WITH_POSITION_BLOCK = 2;
	/**
	 * Return workflow blocks use 1, 2, 4 and 5, leaving 3 unused as in the messaging group.
	 */
	public static final int RETURN_WORKFLOW_STATUS_BLOCK = 4;
	public static final int RETURN_WORKFLOW_MESSAGEID_BLOCK = 5;


	/**
	 * Each constant overrides the abstract toInt in its own body, so a new constant without an
	 * override fails to compile. The codes run 0 to 12 and then jump to 15, with NONE at -1.
	 */
	public enum ApplicationId {
		NONE {
			@Override
			public int toInt() {
				return -1;
			}
		},

		CONFIGURATION {
			@Override
			public int toInt() {
				return 0;
			}
		},

		HOURTRACS {
			@Override
			public int toInt() {
				return 1;
			}
		},

		ONTRACS {
			@Override
			public int toInt() {
				return 2;
			}
		},

		DIAGNOSE {

			@Override
			public int toInt() {
				return 3;
			}

		},

		LOGIN {

			@Override
			public int toInt() {
				return 4;
			}

		},

		DRIVERCARD {

			@Override
			public int toInt() {
				return 5;
			}

		},

		MESSAGING {

			@Override
			public int toInt() {
				return 6;
			}

		},

		POSITIONS {

			@Override
			public int toInt() {
				return 7;
			}

		},

		TRAILERTRACS {

			@Override
			public int toInt() {
				return 8;
			}

		},

		SENSORTRACS {

			@Override
			public int toInt() {
				return 9;
			}

		},

		RDTCO {

			@Override
			public int toInt() {
				return 10;
			}

		},

		KPI {

			@Override
			public int toInt() {
				return 11;
			}

		},

		WORKFLOW {

			@Override
			public int toInt() {
				return 12;
			}

		},

		ASSEMBLER {

			@Override
			public int toInt() {
				return 15;
			}

		};

		public abstract int toInt();

		/**
		 * Returns NONE for any value without a constant, for example 13, 14 or 99; an input of -1
		 * also reaches NONE, but through an actual match.
		 */
		public static ApplicationId fromInt(int value) {
			for (ApplicationId t : ApplicationId.values()) {
				if (t.toInt() == value)
					return t;
			}
			return ApplicationId.NONE;
		}
	}


	/**
	 * Codes 0 to 3 and 5 are used, 4 is skipped, and DELETED is 0xFF (255), so a code outside 0 to
	 * 255 never matches.
	 */
	public enum MacroPrefillStatus {

		OK {
			@Override
			public int toInt() {
				return 0;
			}
		},
		ALREADY_EXISTS {
			@Override
			public int toInt() {
				return 1;
			}
		},
		MISSING_FORWARD_MACRO {
			@Override
			public int toInt() {
				return 2;
			}
		},
		MISSING_RETURN_MACRO {
			@Override
			public int toInt() {
				return 3;
			}
		},
		GENERIC_FAILURE {
			@Override
			public int toInt() {
				return 5;
			}
		},
		DELETED {
			@Override
			public int toInt() {
				return 0xFF;
			}
		};

		public abstract int toInt();

		/**
		 * Any value without a constant becomes GENERIC_FAILURE; for example 4 comes back as code
		 * 5, so a caller cannot tell a reported generic failure from an unrecognised code.
		 */
		public static MacroPrefillStatus fromInt(int value) {

			for(MacroPrefillStatus ds: MacroPrefillStatus.values())
				if(ds.toInt() == value)
					return ds;

			return MacroPrefillStatus.GENERIC_FAILURE;
		}
	}


	/**
	 * Codes 0 to 5 are contiguous, with DELETED at 0xFF (255).
	 */
	public enum MacroDefinitionStatus {

		OK {
			@Override
			public int toInt() {
				return 0;
			}
		},
		ALREADY_EXISTS {
			@Override
			public int toInt() {
				return 1;
			}
		},
		MISSING_FIELD_DEFINITIONS {
			@Override
			public int toInt() {
				return 2;
			}
		},
		MISSING_TEXT_DEFINITIONS {
			@Override
			public int toInt() {
				return 3;
			}
		},
		MISSING_PREFILLS {
			@Override
			public int toInt() {
				return 4;
			}
		},
		GENERIC_FAILURE {
			@Override
			public int toInt() {
				return 5;
			}
		},
		DELETED {
			@Override
			public int toInt() {
				return 0xFF;
			}
		};

		public abstract int toInt();

		/**
		 * Unmatched values such as 6 or 254 fall back to GENERIC_FAILURE, which hides the original
		 * number.
		 */
		public static MacroDefinitionStatus fromInt(int value) {

			for(MacroDefinitionStatus ds: MacroDefinitionStatus.values())
				if(ds.toInt() == value)
					return ds;

			return MacroDefinitionStatus.GENERIC_FAILURE;
		}
	}


	/**
	 * Codes 0 to 17 are all used, with SPARE at 16 also serving as the fallback in fromInt.
	 */
	public enum ServiceSetting {

		GET_DEVICE_INSTALLATION_SETTINGS {
			@Override
			public int toInt() {
				return 0;
			}
		},
		SET_DEVICE_INSTALLATION_SETTINGS {
			@Override
			public int toInt() {
				return 1;
			}
		},
		DEVICE_INSTALLATION_SETTINGS {
			@Override
			public int toInt() {
				return 2;
			}
		},
		VEHICLE_SETTINGS {
			@Override
			public int toInt() {
				return 3;
			}
		},
		TRAILER_SETTINGS {
			@Override
			public int toInt() {
				return 4;
			}
		},
		DRIVERHOURS_DRIVER_SETTINGS {
			@Override
			public int toInt() {
				return 5;
			}
		},
		DRIVERHOURS_SERVICE_SETTINGS {
			@Override
			public int toInt() {
				return 6;
			}
		},
		DRIVERCOACH_DRIVER_SETTINGS {
			@Override
			public int toInt() {
				return 7;
			}
		},
		DRIVERCOACH_SERVICE_SETTINGS {
			@Override
			public int toInt() {
				return 8;
			}
		},
		KPI_SERVICE_SETTINGS {
			@Override
			public int toInt() {
				return 9;
			}
		},
		SFSP_SERVICE_SETTINGS {
			@Override
			public int toInt() {
				return 10;
			}
		},
		DSE_SERVICE_SETTINGS {
			@Override
			public int toInt() {
				return 11;
			}
		},
		SA_SERVICE_SETTINGS {
			@Override
			public int toInt() {
				return 12;
			}
		},
		FP_SERVICE_SETTINGS {
			@Override
			public int toInt() {
				return 13;
			}
		},
		LANDMARKS_SERVICE_SETTINGS {
			@Override
			public int toInt() {
				return 14;
			}
		},
		TOLL_POSITIONS_SERVICE_SETTINGS {
			@Override
			public int toInt() {
				return 15;
			}
		},
		SPARE { // fallback for unknown values
			@Override
			public int toInt() {
				return 16;
			}
		},
		WORKFLOW_SERVICE_SETTINGS {
			@Override
			public int toInt() {
				return 17;
			}
		},;
		public abstract int toInt();

		/**
		 * An unmatched value becomes SPARE; for example 18 maps to SPARE, whose toInt is 16, so a
		 * round trip does not keep the received number.
		 */
		public static ServiceSetting fromInt(int value) {

			for(ServiceSetting s: ServiceSetting.values())
				if(s.toInt() == value)
					return s;

			return ServiceSetting.SPARE;
		}
	}


	// type of field
	public enum FieldDefinitionType {

		/**
		 * UNKNOWN carries -1; the real field types run 1 to 12, and 0 has no constant.
		 */
		UNKNOWN {
			@Override
			public int toInt() {
				return -1;
			}
		},
		NUMERIC {
			@Override
			public int toInt() {
				return 1;
			}
		},
		TEXT {
			@Override
			public int toInt() {
				return 2;
			}
		},
		DIGITS {
			@Override
			public int toInt() {
				return 3;
			}
		},
		DATE {
			@Override
			public int toInt() {
				return 4;
			}
		},
		DURATION {
			@Override
			public int toInt() {
				return 5;
			}
		},
		DATETIME {
			@Override
			public int toInt() {
				return 6;
			}
		},
		MASKED_TEXT {
			@Override
			public int toInt() {
				return 7;
			}
		},
		SELECTION {
			@Override
			public int toInt() {
				return 8;
			}
		},
		CHECKLIST {
			@Override
			public int toInt() {
				return 9;
			}
		},
		CHECKBOX {
			@Override
			public int toInt() {
				return 10;
			}
		},
		FILE_ATTACHMENT {
			@Override
			public int toInt() {
				return 11;
			}
		},
		BINARY_DATA {
			@Override
			public int toInt() {
				return 12;
			}
		}
		;

		public abstract int toInt();

		/**
		 * Returns null, not UNKNOWN, for anything outside -1 and 1 to 12 (for example 0 or 13), so
		 * callers must handle null themselves.
		 */
		public static FieldDefinitionType fromInt(int value) {

			for(FieldDefinitionType bdt: FieldDefinitionType.values())
				if(bdt.toInt() == value)
					return bdt;

			return null;
		}
	}

	// type of binary data field
	public enum BinaryDataFieldType {

		TEST {
			@Override
			public int toInt() {
				return 0;
			}
		},
		ROUTE_CONTAINER {
			@Override
			public int toInt() {
				return 1;
			}
		},
		LINK_TO_ROUTE {
			@Override
			public int toInt() {
				return 2;
			}
		};

		public abstract int toInt();

		/**
		 * Returns null for any value other than 0, 1 or 2.
		 */
		public static BinaryDataFieldType fromInt(int value) {

			for(BinaryDataFieldType bdt: BinaryDataFieldType.values())
				if(bdt.toInt() == value)
					return bdt;

			return null;
		}
	}


	/**
	 * Modes are contiguous from 0 to 3.
	 */
	public enum FieldDefinitionMode {

		EDITABLE {
			@Override
			public int toInt() {
				return 0;
			}
		},
		PASSWORD {
			@Override
			public int toInt() {
				return 1;
			}
		},
		READ_ONLY {
			@Override
			public int toInt() {
				return 2;
			}
		},
		HIDE {
			@Override
			public int toInt() {
				return 3;
			}
		};


		public abstract int toInt();

		/**
		 * Returns null for values outside 0 to 3.
		 */
		public static FieldDefinitionMode fromInt(int value) {

			for(FieldDefinitionMode tdl: FieldDefinitionMode.values())
				if(tdl.toInt() == value)
					return tdl;

			return null;
		}
	}

	/**
	 * Language codes run contiguously from 0 (DEFAULT) to 18.
	 */
	public enum TextDefinitionLanguage {

		DEFAULT {
			@Override
			public int toInt() {
				return 0;
			}
		},
		ENGLISH {
			@Override
			public int toInt() {
				return 1;
			}
		},
		FRENCH {
			@Override
			public int toInt() {
				return 2;
			}
		},
		GERMAN {
			@Override
			public int toInt() {
				return 3;
			}
		},
		DUTCH {
			@Override
			public int toInt() {
				return 4;
			}
		},
		SPANISH {
			@Override
			public int toInt() {
				return 5;
			}
		},
		ITALIAN {
			@Override
			public int toInt() {
				return 6;
			}
		},
		POLISH {
			@Override
			public int toInt() {
				return 7;
			}
		},
		PORTUGUESE {
			@Override
			public int toInt() {
				return 8;
			}
		},
		HUNGARIAN {
			@Override
			public int toInt() {
				return 9;
			}
		},
		ROMANIAN {
			@Override
			public int toInt() {
				return 10;
			}
		},
		CZECH {
			@Override
			public int toInt() {
				return 11;
			}
		},
		RUSSIAN {
			@Override
			public int toInt() {
				return 12;
			}
		},
		TURKISH {
			@Override
			public int toInt() {
				return 13;
			}
		},
		SLOVENIAN {
			@Override
			public int toInt() {
				return 14;
			}
		},
		SERBO_CROATIAN {
			@Override
			public int toInt() {
				return 15;
			}
		},
		SLOVAK {
			@Override
			public int toInt() {
				return 16;
			}
		},
		BULGARIAN {
			@Override
			public int toInt() {
				return 17;
			}
		},
		CROATIAN {
			@Override
			public int toInt() {
				return 18;
			}
		};

		public abstract int toInt();

		/**
		 * Unmatched values fall back to DEFAULT, the same constant as code 0; for example 19 and 0
		 * both yield DEFAULT.
		 */
		public static TextDefinitionLanguage fromInt(int value) {

			for(TextDefinitionLanguage tdl: TextDefinitionLanguage.values())
				if(tdl.toInt() == value)
					return tdl;

			return DEFAULT;
		}
	}

	/**
	 * Alignment codes are 0 to 2.
	 */
	public enum TextAlignment {

		LEFT {
			@Override
			public int toInt() {
				return 0;
			}
		},
		MIDDLE {
			@Override
			public int toInt() {
				return 1;
			}
		},
		RIGHT {
			@Override
			public int toInt() {
				return 2;
			}
		};
	
		public abstract int toInt();

		/**
		 * Any unmatched value becomes LEFT, so 5 is read the same as 0.
		 */
		public static TextAlignment fromInt(int value) {

			for(TextAlignment tdl: TextAlignment.values())
				if(tdl.toInt() == value)
					return tdl;

			return LEFT;
		}
	}



	// type of text definition element
	public enum TextDefinitionElementType {
		/**
		 * Unlike most enums here, this one has no integer code and no fromInt.
		 */
		LABEL,
		FIELD,
		CR,
	}

	/**
	 * Codes 0 to 2, with NONE as code 0.
	 */
	public enum HtFieldType {

		NONE {
			@Override
			public int toInt() {
				return 0;
			}
		},
		TEXT {
			@Override
			public int toInt() {
				return 1;
			}
		},
		NATIVE {
			@Override
			public int toInt() {
				return 2;
			}
		};


		public abstract int toInt();

		/**
		 * Unmatched values become NONE, the same constant as code 0.
		 */
		public static HtFieldType fromInt(int value) {

			for(HtFieldType tdl: HtFieldType.values())
				if(tdl.toInt() == value)
					return tdl;

			return NONE;
		}
	}


	/**
	 * Autofill sources are numbered 0 to 9 without gaps.
	 */
	public enum SourceAutofillType {

		NONE {
			@Override
			public int toInt() {
				return 0;
			}
		},
		MINIMUM {
			@Override
			public int toInt() {
				return 1;
			}
		},
		MAXIMUM {
			@Override
			public int toInt() {
				return 2;
			}
		},
		UTC {
			@Override
			public int toInt() {
				return 3;
			}
		},
		ODOMETER {
			@Override
			public int toInt() {
				return 4;
			}
		},
		FUEL {
			@Override
			public int toInt() {
				return 5;
			}
		},
		TRAILER1_ID {
			@Override
			public int toInt() {
				return 6;
			}
		},
		TRAILER2_ID {
			@Override
			public int toInt() {
				return 7;
			}
		},
		REEFER1_RETURN_TEMPERATURE {
			@Override
			public int toInt() {
				return 8;
			}
		},
		REEFER2_RETURN_TEMPERATURE {
			@Override
			public int toInt() {
				return 9;
			}
		};


		public abstract int toInt();

		/**
		 * Any value outside 0 to 9 falls back to NONE, the same constant as code 0.
		 */
		public static SourceAutofillType fromInt(int value) {

			for(SourceAutofillType tdl: SourceAutofillType.values())
				if(tdl.toInt() == value)
					return tdl;

			return NONE;
		}
	}


	// Defines how strict route command execution is.
	public enum RouteStrictness {
		/**
		 * Strictness rises with the code, from 0 for NONE to 3 for HIGH.
		 */
		NONE {
			@Override
			public int toInt() {
				return 0;
			}
		},
		LOW {
			@Override
			public int toInt() {
				return 1;
			}
		},
		MEDIUM {
			@Override
			public int toInt() {
				return 2;
			}
		},
		HIGH {
			@Override
			public int toInt() {
				return 3;
			}
		}
		;
		
		public abstract int toInt();

		public static RouteStrictness fromInt(int value) {

			for(RouteStrictness rs: RouteStrictness.values())
				if(rs.toInt() == value)
					return rs;

			// Returns null for any value outside 0 to 3.
			return null;
		}
	}

	/**
	 * Codes are 0, 1, 4 and 8, not contiguous, so fromInt maps by ranges instead of exact match.
	 */
	public enum Priority {
		
		UNKNOWN {
			@Override
			public int toInt() {
				return 0;
			}
		},
		LOW {
			@Override
			public int toInt() {
				return 1;
			}
		},
		NORMAL {
			@Override
			public int toInt() {
				return 4;
			}
		},
		HIGH {
			@Override
			public int toInt() {
				return 8;
			}
		};
		
		public abstract int toInt();

		/**
		 * Maps ranges, not exact codes: above 4 gives HIGH, exactly 4 gives NORMAL, 1 to 3 give
		 * LOW, and 0 or negatives give UNKNOWN. For example 6 becomes HIGH, whose toInt is 8, and
		 * 2 becomes LOW, whose toInt is 1.
		 */
		public static Priority fromInt(int value) {
			if(value > 4)
				return HIGH;
			else if(value == 4)
				return NORMAL;
			else if(value > 0)
				return LOW;
			
			return UNKNOWN;
		}
	};

	/**
	 * This enum has no integer codes and no fromInt.
	 */
	public enum ReplyBlockType {
		MACRO_DEFINITION,
		ReplyBlockType,
		PREFILL_DEFINITION
	}
	
	/**
	 * Config status request codes are declared as byte, unlike the int block numbers above, with
	 * values 0 to 2.
	 */
	public static final byte CONFIG_STATUS_REQUEST_SERVICES = 0;
	public static final byte CONFIG_STATUS_REQUEST_PSETS = 1;
	public static final byte CONFIG_STATUS_REQUEST_MACROS = 2;
	
	/**
	 * The only positioning block number defined here, declared apart from the return block groups
	 * above.
	 */
	public static final int RETURN_POSITIONING_MAX_BLOCK = 1;
}
