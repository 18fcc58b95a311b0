/*
 * A route segment made of an int id and a list of ViaPoints. It can be written in two forms: Java
 * Externalizable writes the id, a count, then each via point as an object, while Android
 * Parcelable writes the id, then the list. equals and hashCode both use the id and the list.
 */
package eu.lanmetix.aal.datatypes.position;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class Segment implements Externalizable, Parcelable{

	private static final long serialVersionUID = 1L;
	private int mSegmentId;
	private List<ViaPoint> mViaPoints;

	public Segment(int segmentId, List<ViaPoint> viaPoints) {
		mSegmentId = segmentId;
		mViaPoints = viaPoints;
	}

	public int getSegmentId() {
		return mSegmentId;
	}

	public void setSegmentId(int mSegmentId) {
		this.mSegmentId = mSegmentId;
	}

	public List<ViaPoint> getViaPoints() {
		return mViaPoints;
	}

	public void setViaPoints(List<ViaPoint> mViaPoints) {
		this.mViaPoints = mViaPoints;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		Segment segment = (Segment) o;
			
		if(mSegmentId != segment.mSegmentId) return false;
		// Two null lists count as equal; otherwise List.equals compares the elements in order
		// using ViaPoint.equals.
		return (mViaPoints != null ? mViaPoints.equals(segment.mViaPoints) : segment.mViaPoints == (List) null);

	}
	
	@Override
	public int hashCode() {
		int result = mSegmentId;
		result = 31 * result + (mViaPoints != null ? mViaPoints.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString() {
		return "Segment{" +
				"mSegmentId=" + mSegmentId +
				", mViaPoints=" + mViaPoints +
				'}';
	}
	
	/**
	 * Reads in writeExternal's order: id, count, then that many objects. The list is always
	 * replaced by a new ArrayList, so a count of 0 gives an empty list, never null. Checked
	 * exceptions are wrapped in RuntimeException.
	 */
	@Override
	public void readExternal(ObjectInput input) throws RuntimeException {
		try{
			mSegmentId = input.readInt();
			int numberViaPoints = input.readInt();
			mViaPoints = new ArrayList<ViaPoint>();
			for(int i=0; i<numberViaPoints; i++) {
				ViaPoint viaPoint = (ViaPoint)input.readObject();
				mViaPoints.add(viaPoint);
			}
		}catch(IOException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void writeExternal(ObjectOutput output) throws RuntimeException {
		try {
			output.writeInt(mSegmentId);
			// The list must be non-null here, since size() is called on it; an instance made by
			// the no-arg constructor and never filled has a null list.
			output.writeInt(mViaPoints.size());
			for(int i=0; i<mViaPoints.size(); i++){
				output.writeObject(mViaPoints.get(i));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Externalizable deserialization needs this public no-arg constructor: it creates the instance
	 * first and then calls readExternal to fill it.
	 */
	public Segment() {
		
	}

	/**
	 * Reads the id and then the list, in writeToParcel's order; readList appends into a fresh list
	 * and uses ViaPoint's class loader to rebuild the elements.
	 */
	private Segment(Parcel in) {
		mSegmentId = in.readInt();
		mViaPoints = new ArrayList<ViaPoint>();
		in.readList(mViaPoints, ViaPoint.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mSegmentId);
		dest.writeList(mViaPoints);
	}

	public static final Parcelable.Creator<Segment> CREATOR = new Creator<Segment>() {
		@Override
		public Segment[] newArray(int size) {
			return new Segment[size];
		}

		@Override
		public Segment createFromParcel(Parcel source) {
			return new Segment(source);
		}
	};

}
