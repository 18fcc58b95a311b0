/*
 * Maps error results to integer codes; UNKNOWN has no code, so fromInt never matches it in the
 * loop and instead returns it for any unlisted value.
 */
package eu.lanmetix.aal.datatypes.macro;

public enum MacroErrorCode {
	OK {
		@Override
		public Integer toInt() {
			return 0x00000000;
		}
	},

	NOT_FOUND {
		@Override
		public Integer toInt() {
			return 0x00000001;
		}
	},

	UNKNOWN {
		@Override
		public Integer toInt() {
			return null;
		}
	};

	public abstract Integer toInt();

	/**
	 * Value must not be null: value.equals is called first, so a null argument throws
	 * NullPointerException instead of giving UNKNOWN.
	 */
	public static MacroErrorCode fromInt(Integer value) {
		for (MacroErrorCode errorCode : values()) {
			if (value.equals(errorCode.toInt())) {
				return errorCode;
			}
		}
		return UNKNOWN;
	}
}
