/*
 * A latitude/longitude pair of doubles. The Externalizable and Parcelable forms both write
 * latitude first, then longitude, and the readers must use the same order. equals and hashCode
 * compare the raw bit patterns of the doubles, not numeric values, so the two stay consistent with
 * each other.
 */
package eu.lanmetix.aal.datatypes.position;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StandardPosition implements Externalizable, Parcelable {
	private static final long serialVersionUID = 1L;

	private double mLatitude;
	private double mLongitude;

	public StandardPosition(double latitude, double longitude) {
		this.mLatitude = latitude;
		this.mLongitude = longitude;
	}
	
	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
	}

	@Override
	public String toString() {
		return "Position [mLatitude=" + mLatitude + ", mLongitude=" + mLongitude
				+ "]";
	}
	
	/**
	 * Each double's 64-bit pattern is folded to 32 bits by XOR of its high and low halves; 0.0 has
	 * all-zero bits, so (0.0, 0.0) hashes to 31·31 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(mLatitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mLongitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StandardPosition other = (StandardPosition) obj;
		// Comparing bit patterns instead of using == makes NaN equal to NaN and 0.0 unequal to
		// -0.0, which matches hashCode.
		if (Double.doubleToLongBits(mLatitude) != Double.doubleToLongBits(other.mLatitude))
			return false;
		if (Double.doubleToLongBits(mLongitude) != Double.doubleToLongBits(other.mLongitude))
			return false;
		return true;
	}

	/**
	 * Reads latitude then longitude, mirroring writeExternal; an IOException becomes a
	 * RuntimeException.
	 */
	@Override
    public void readExternal(ObjectInput input) throws RuntimeException {
    	try {
			mLatitude = input.readDouble();
			mLongitude = input.readDouble();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void writeExternal(ObjectOutput output) throws RuntimeException {
		try {
			output.writeDouble(mLatitude);
			output.writeDouble(mLongitude);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<StandardPosition> CREATOR = new Parcelable.Creator<StandardPosition>() {
		@Override
		public StandardPosition[] newArray(int size) {
			return new StandardPosition[size];
		}

		@Override
		public StandardPosition createFromParcel(Parcel source) {
			return new StandardPosition(source);
		}
	};

	/**
	 * Needed by Externalizable deserialization; both coordinates stay 0.0 until readExternal fills
	 * them.
	 */
	public StandardPosition() {
		
	}

	/**
	 * Reads in writeToParcel's order: latitude, then longitude.
	 */
	private StandardPosition(Parcel in) {
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
	}
}
