/*
 * A point along a segment, made of coordinates and an int direction. The Externalizable form
 * writes the coordinates as an object and then the direction, and the Parcelable form writes them
 * as a nested parcelable and then an int. equals and hashCode both use the two fields, and null
 * coordinates match only null coordinates.
 */
package eu.lanmetix.aal.datatypes.position;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ViaPoint implements Externalizable, Parcelable {
	
	private static final long serialVersionUID = 1L;
	private StandardPosition mCoordinates;
	private int mDirection;

	public ViaPoint(StandardPosition coordinates, int direction) {
		mCoordinates = coordinates;
		mDirection = direction;
	}

	public StandardPosition getCoordinates() {
		return mCoordinates;
	}
	public void setCoordinates(StandardPosition mCoordinates) {
		this.mCoordinates = mCoordinates;
	}
	public int getDirection() {
		return mDirection;
	}
	public void setDirection(int mDirection) {
		this.mDirection = mDirection;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		ViaPoint viaPoint = (ViaPoint) o;

		// The cheaper int comparison runs first, so the coordinates are only compared when the
		// directions match.
		if(mDirection != viaPoint.mDirection) return false;

		return (mCoordinates != null ? mCoordinates.equals(viaPoint.mCoordinates) : viaPoint.mCoordinates == (StandardPosition) null);
		
	}
	
	@Override
	public int hashCode() {
		// Null coordinates contribute 0, so null coordinates with direction 90 hash to 0·31+90 =
		// 90.
		int result = (mCoordinates != null ? mCoordinates.hashCode() : 0);
		result = (31 * result) + mDirection;
		return result;
	}
	
	@Override
	public String toString() {
		return "ViaPoint{" +
				"mCoordinates=" + mCoordinates +
				", mDirection=" + mDirection +
				'}';
	}
	
	/**
	 * Reads the coordinates and then the direction, in writeExternal's order; a change to one
	 * order must be made in the other too.
	 */
	@Override
	public void readExternal(ObjectInput input) throws RuntimeException {
		try {
			mCoordinates = (StandardPosition)input.readObject();
			mDirection = input.readInt();
		} catch (IOException | ClassNotFoundException e) {
			throw  new RuntimeException(e);
		}
	}
	
	@Override
	public void writeExternal(ObjectOutput output) throws RuntimeException {
		try {
			output.writeObject(mCoordinates);
			output.writeInt(mDirection);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Public no-arg constructor required by Externalizable deserialization; the coordinates stay
	 * null and the direction stays 0 until readExternal runs.
	 */
	public ViaPoint() {
		
	}

	/**
	 * Reads in writeToParcel's order; readParcelable uses StandardPosition's class loader and
	 * returns null when null coordinates were written.
	 */
	private ViaPoint(Parcel in) {
		mCoordinates = in.readParcelable(StandardPosition.class.getClassLoader());
		mDirection = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mCoordinates, flags);
		dest.writeInt(mDirection);
	}

	public static final Parcelable.Creator<ViaPoint> CREATOR = new Parcelable.Creator<ViaPoint>() {
		@Override
		public ViaPoint[] newArray(int size) {
			return new ViaPoint[size];
		}

		@Override
		public ViaPoint createFromParcel(Parcel source) {
			return new ViaPoint(source);
		}
	};

}
