/*
 * Maps each application kind to a fixed integer code and back; the codes run 1 to 12 and then jump
 * to 15, so 13 and 14 have no constant.
 */
package eu.lanmetix.aal.datatypes.macro;

public enum MacroAppId {

	HOUR_TRACS {
		@Override
		public int toInt() {
			return 1;
		}
	},
	ON_TRACS {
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
    DRIVER_CARD {
        @Override
        public int toInt() {
            return 5;
        }
    },
    MESSAGE {
        @Override
        public int toInt() {
            return 6;
        }
    },
    POSITION {
        @Override
        public int toInt() {
            return 7;
        }
    },
	TRAILER_TRACS {
		@Override
		public int toInt() {
			return 8;
		}
	},
    SENSOR_TRACS {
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
	 * Scans all constants in declaration order and returns the first whose code equals value. Any
	 * code without a constant, such as 0, 13 or 16, yields null, so callers must check the result.
	 */
	public static MacroAppId fromInt(int value) {
		for (MacroAppId appId : values()) {
			if (appId.toInt() == value) {
				return appId;
			}
		}
		return null;
	}
}
