/*
 * Maps deleted, changed and new definition states to codes 0, 1 and 2; fromInt returns null for
 * any other code, e.g. 3.
 */
package eu.lanmetix.aal.datatypes.macro;

public enum MacroDefinitionStatus {
	DELETED {
		@Override
		public int toInt() {
			return 0;
		}
	},
	CHANGED {
		@Override
		public int toInt() {
			return 1;
		}
	},
	NEW {
		@Override
		public int toInt() {
			return 2;
		}
	};

	public abstract int toInt();

	public static MacroDefinitionStatus fromInt(int value) {
		for (MacroDefinitionStatus status : values()) {
			if (status.toInt() == value) {
				return status;
			}
		}
		return null;
	}
}
