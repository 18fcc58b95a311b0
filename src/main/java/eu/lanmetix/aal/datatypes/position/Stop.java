/*
 * A named stop with a StandardPosition. Externalizable writes the name as UTF followed by the
 * coordinates as an object, and Parcelable writes the name as a string followed by the coordinates
 * as a nested parcelable. equals and hashCode both use the name and the coordinates, and both
 * treat null fields as matching only null.
 */
package eu.lanmetix.aal.datatypes.position;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Stop implements Externalizable, Parcelable{

	private static final long serialVersionUID = 1L;
	private String mName;
	private StandardPosition mCoordinates;

	public Stop(String name, StandardPosition coordinates) {
		this.mName = name;
		this.mCoordinates = coordinates;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public StandardPosition getCoordinates() {
		return mCoordinates;
	}

	public void setCoordinates(StandardPosition mCoordinates) {
		this.mCoordinates = mCoordinates;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		Stop stop = (Stop) o;
		
		// The name is compared null-safely: two null names match, and a null name never equals a
		// non-null one.
		if(mName != null ? !mName.equals(stop.mName) : stop.mName != null) return false;
		
		return (mCoordinates != null ? mCoordinates.equals(stop.mCoordinates) : stop.mCoordinates == (StandardPosition) null);
		
	}
	
	@Override
	public int hashCode() {
		// A null field contributes 0, so a stop with a null name and null coordinates hashes to 0.
		int result = (mName != null ? mName.hashCode() : 0);
		result = (31 * result) + (mCoordinates != null ? mCoordinates.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString() {
		return "Stop{" +
				"mName='" + mName + '\'' +
				", mCoordinates=" + mCoordinates +
				'}';
	}
	
	/**
	 * Reads the name and then the coordinates, in writeExternal's order; both IOException and
	 * ClassNotFoundException are wrapped in RuntimeException.
	 */
	@Override
	public void readExternal(ObjectInput input) throws RuntimeException {
		try {
			mName = input.readUTF();
			mCoordinates = (StandardPosition)input.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw  new RuntimeException(e);
		}
	}
	
	@Override
	public void writeExternal(ObjectOutput output) throws RuntimeException {
		try {
			// writeUTF needs a non-null name whose encoded form fits in 65535 bytes; writeObject,
			// by contrast, accepts null coordinates.
			output.writeUTF(mName);
			output.writeObject(mCoordinates);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}



	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Public no-arg constructor required by Externalizable deserialization; both fields stay null
	 * until readExternal sets them.
	 */
	public Stop() {
		
	}

	/**
	 * readString returns null for a null name written by writeString; readParcelable rebuilds the
	 * coordinates with StandardPosition's class loader.
	 */
	private Stop(Parcel in) {
		mName = in.readString();
		mCoordinates = in.readParcelable(StandardPosition.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeParcelable(mCoordinates, flags);

	}

	public static final Parcelable.Creator<Stop> CREATOR = new Parcelable.Creator<Stop>() {
		@Override
		public Stop[] newArray(int size) {
			return new Stop[size];
		}

		@Override
		public Stop createFromParcel(Parcel source) {
			return new Stop(source);
		}
	};

}
