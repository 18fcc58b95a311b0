/*
 * A value key naming a response macro by id, macro version and prefill version; equals and
 * hashCode both use all three fields, so equal keys match in hash collections.
 */
package eu.lanmetix.aal.datatypes.macro;

public class ResponseId {

	public short macroId;
	public short macroVersion;
	public short prefillVersion;
	public ResponseId(short id, short macroVersion, short prefillVersion) {
		this.macroId = id;
		this.macroVersion = macroVersion;
		this.prefillVersion = prefillVersion;
	}
	@Override
	public String toString() {
		return "ResponseId [macroId=" + macroId + ", macroVersion=" + macroVersion + ", prefillVersion="
				+ prefillVersion + "]";
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because getClass is compared, an instance of a subclass is never equal to a ResponseId.
		if (getClass() != obj.getClass())
			return false;
		ResponseId other = (ResponseId) obj;
		if (macroId != other.macroId)
			return false;
		if (macroVersion != other.macroVersion)
			return false;
		if (prefillVersion != other.prefillVersion)
			return false;
		return true;
	}
	@Override
	public int hashCode() {
		// Each short widens to int and is folded in with 31: (1,2,3) gives 31+1=32, 32·31+2=994,
		// 994·31+3=30817.
		final int prime = 31;
		int result = 1;
		result = prime * result + macroId;
		result = prime * result + macroVersion;
		result = prime * result + prefillVersion;
		return result;
	}
	
	
}
