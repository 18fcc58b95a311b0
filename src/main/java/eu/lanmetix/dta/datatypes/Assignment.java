/*
 * Holds one workflow item and carries it across Java Externalizable streams and Android Parcels.
 * It can also be compared through equals, hashCode and differsOnlyInStatus. Instances come from
 * AssignmentBuilder, which requires id, job status, time, macro and version, or from the Parcel
 * constructor or readExternal. The status enums map to and from fixed integer codes, which are the
 * values written to streams. For each encoding, the write method and the read method must handle
 * fields in the same order. The externalizable stream begins with a version number that decides
 * which fields are read.
 */
package eu.lanmetix.dta.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Representation of a workflow item
 */
public class Assignment implements Externalizable, Parcelable {
	private static final long serialVersionUID = 1L;
	/**
	 * The stream version written is VERSION_CODE_TRIP (2). readExternal reads the base fields for
	 * any version of 0 or more, and reads mTrip only for version 2 or more.
	 */
	static private final int VERSION_CODE_BASE = 0;
	static private final int VERSION_CODE_TRIP = 2;
	static private final int EXTERNALIZABLE_VERSION = VERSION_CODE_TRIP;

	public static final long ASSIGNMENT_ID_UNSOLICITED_REPLY = 0xc000000;

	/**
	 * Rebuilds an Assignment through the private Parcel constructor, which reads values in the
	 * order writeToParcel writes them.
	 */
	public static final Creator<Assignment> CREATOR = new Creator<Assignment>() {
		@Override
		public Assignment[] newArray(int size) {
			return new Assignment[size];
		}

		@Override
		public Assignment createFromParcel(Parcel in) {
			return new Assignment(in);
		}
	};
	/**
	 * Boxed types let the builder tell unset fields (null) apart from zero values.
	 */
	private Long mId;
	private JobStatus mJobStatus;
	private ReplyStatus mReplyStatus;
	private Long mTime;
	private String mReply;
	private Short mMacro;
	private Short mVersion;
	private byte[] mFields;
	private String mTrip;

	/**
	 * Needed for implementation of Externalizable
	 */
	public Assignment() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes. mId and mTime are primitive longs. Nullable
	 * fields go through readValue, which returns null when null was written.
	 */
	private Assignment(Parcel in) {
		mId = in.readLong();
		mJobStatus = (JobStatus) in.readValue(JobStatus.class.getClassLoader());
		mReplyStatus = (ReplyStatus) in.readValue(ReplyStatus.class.getClassLoader());
		mTime = in.readLong();
		mReply = in.readString();
		mMacro = (Short) in.readValue(null);
		mVersion = (Short) in.readValue(null);
		mFields = (byte[]) in.readValue(null);
		mTrip = in.readString();
	}

	/**
	 * Gets the id of this assignment.
	 * @return the id of this assignment.
	 */
	public long getId() {
		// Unboxing throws NullPointerException when mId is null. That can happen on an instance
		// made with the public constructor before readExternal fills it. The same applies to
		// getTime, getMacro and getVersion.
		return mId;
	}

	/**
	 * Gets the status of this assignment.
	 * @return the status of this assignment.
	 */
	public JobStatus getJobStatus() {
		return mJobStatus;
	}

	/**
	 * Gets the replying status of this assignment.
	 * @return the replying status of this assignment.
	 */
	public ReplyStatus getReplyStatus() {
		return mReplyStatus;
	}

	/**
	 * Gets timestamp of this assignment.
	 * @return timestamp of this assignment.
	 */
	public long getTime() {
		return mTime;
	}

	/**
	 * Gets reply of this assignment.
	 * @return reply of this assignment.
	 */
	public String getReply() {
		return mReply;
	}

	/**
	 * Gets macro of this assignment.
	 * @return macro of this assignment.
	 */
	public short getMacro() {
		return mMacro;
	}

	/**
	 * Gets version of this assignment
	 * @return version of this assignment.
	 */
	public short getVersion() {
		return mVersion;
	}

	/**
	 * Gets serialized fields
	 * @return serialized fields
	 */
	public byte[] getFields() {
		return mFields;
	}

	/**
	 * Gets trip ID
	 * @return trip ID
	 */
	public String getTrip() {
		return mTrip;
	}

	/**
	 * Get an AssignmentBuilder from this class
	 * @return an AssignmentBuilder
	 */
	public static AssignmentBuilder newAssignmentBuilder() {
		return new AssignmentBuilder();
	}

	/**
	 * Returns true only when every field except job status is equal and the job statuses differ.
	 * For example, two copies that match except for UNREAD against READ give true; identical
	 * copies give false. Boxed fields and the trip are compared null-safely, fields by array
	 * content, and enums by identity. A null argument throws NullPointerException.
	 */
	public boolean differsOnlyInStatus(Assignment assignment) {
		if (this.mId != null ? !this.mId.equals(assignment.mId) : assignment.mId != null) return false;
		if (this.mReplyStatus != assignment.mReplyStatus) return false;
		if (this.mTime != null ? !this.mTime.equals(assignment.mTime) : assignment.mTime != null) return false;
		if (this.mReply != null ? !this.mReply.equals(assignment.mReply) : assignment.mReply != null) return false;
		if (this.mMacro != null ? !this.mMacro.equals(assignment.mMacro) : assignment.mMacro != null) return false;
		if (this.mVersion != null ? !this.mVersion.equals(assignment.mVersion) : assignment.mVersion != null)
			return false;
		if (!Arrays.equals(this.mFields, assignment.mFields)) return false;
		if (this.mTrip != null ? !this.mTrip.equals(assignment.mTrip) : assignment.mTrip != null) return false;
		return this.mJobStatus != assignment.mJobStatus;
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Assignment that = (Assignment) o;

        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        if (this.mJobStatus != that.mJobStatus) return false;
        if (this.mReplyStatus != that.mReplyStatus) return false;
        if (mTime != null ? !mTime.equals(that.mTime) : that.mTime != null) return false;
        if (mReply != null ? !mReply.equals(that.mReply) : that.mReply != null) return false;
        if (mMacro != null ? !mMacro.equals(that.mMacro) : that.mMacro != null) return false;
        if (mVersion != null ? !mVersion.equals(that.mVersion) : that.mVersion != null) return false;
        if (!Arrays.equals(mFields, that.mFields)) return false;
        return !(mTrip != null ? !mTrip.equals(that.mTrip) : that.mTrip != null);

    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using Arrays.hashCode for the bytes, so
        // equal objects get equal hashes.
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mJobStatus!= null ? mJobStatus.hashCode(): 0);
        result = 31 * result + (mReplyStatus != null ? mReplyStatus.hashCode(): 0);
        result = 31 * result + (mTime != null ? mTime.hashCode() : 0);
        result = 31 * result + (mReply != null ? mReply.hashCode() : 0);
        result = 31 * result + (mMacro != null ? mMacro.hashCode() : 0);
        result = 31 * result + (mVersion != null ? mVersion.hashCode() : 0);
        result = 31 * result + (mFields != null ? Arrays.hashCode(mFields) : 0);
        result = 31 * result + (mTrip != null ? mTrip.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Assignment" +
                "{" +
                "mId=" + mId +
                ", mJobStatus=" + mJobStatus +
                ", mReplyStatus=" + mReplyStatus +
				", mTime=" + mTime +
                ", mReply='" + mReply + '\'' +
                ", mMacro=" + mMacro +
                ", mVersion=" + mVersion +
                ", mFields=" + Arrays.toString(mFields) +
				", mTrip='" + mTrip + '\'' +
                '}';
    }

    @Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The leading int is the stream version. An unknown status code becomes UNKNOWN through
		// fromInt. A byte count of 0 yields an empty array rather than null, and a negative count
		// throws NegativeArraySizeException. For a version-0 stream, mTrip stays null.
		int version = in.readInt();
		if (version >= VERSION_CODE_BASE) {
			mId = in.readLong();
			mJobStatus = JobStatus.fromInt(in.readInt());
			mReplyStatus = ReplyStatus.fromInt(in.readInt());
			mTime = in.readLong();
			mReply = (String) in.readObject();
			mMacro = in.readShort();
			mVersion = in.readShort();
			int count = in.readInt();
			mFields = new byte[count];
			if (mFields.length > 0) {
				in.readFully(mFields);
			}
		}
		if (version >= VERSION_CODE_TRIP) {
			mTrip = (String) in.readObject();
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Field order must match readExternal. A null job status or null boxed id, time, macro or
		// version throws NullPointerException, which build() rules out. A null reply status is
		// written as UNKNOWN's code 0.
		out.writeInt(EXTERNALIZABLE_VERSION);
		out.writeLong(mId);
		out.writeInt(mJobStatus.toInt());
		out.writeInt(mReplyStatus != null ? mReplyStatus.toInt() : ReplyStatus.UNKNOWN.toInt());
		out.writeLong(mTime);
		out.writeObject(mReply);
		out.writeShort(mMacro);
		out.writeShort(mVersion);
		// A null or empty array is written as count 0, so after a round trip it comes back as an
		// empty array. An original null mFields therefore no longer equals the copy that
		// readExternal produces.
		if (mFields != null && mFields.length > 0) {
			out.writeInt(mFields.length);
			out.write(mFields);
		} else {
			out.writeInt(0);
		}
		out.writeObject(mTrip);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor. mId and mTime are written as primitive longs.
		// The other fields go through writeValue, which accepts null.
		dest.writeLong(mId);
		dest.writeValue(mJobStatus);
		dest.writeValue(mReplyStatus);
		dest.writeLong(mTime);
		dest.writeString(mReply);
		dest.writeValue(mMacro);
		dest.writeValue(mVersion);
		dest.writeValue(mFields);
		dest.writeString(mTrip);
	}

	/**
	 * Assignment errors returned from WF side
	 */
	public enum AssignmentErrorCode {
		// Success
		OK {
			public int toInt() {
				return 0;
			}
		},
		// Requested workflow item was not found
		ID_NOT_FOUND {
			public int toInt() {
				return 1;
			}
		},
		// Unspecified error
		FAILED {
			public int toInt() {
				return 2;
			}
		},
		// The workflow item was not in a state where an answer could be received
		INVALID_STATUS {
			public int toInt() {
				return 3;
			}
		};

		/**
		 * Scans every constant for a matching code. An unmatched value such as 9 returns null
		 * here, whereas JobStatus and ReplyStatus fall back to UNKNOWN.
		 */
		public static AssignmentErrorCode fromInt(final int value) {
			for (AssignmentErrorCode code : AssignmentErrorCode.values()) {
				if (code.toInt() == value) {
					return code;
				}
			}
			return null;
		}

		/**
		 * Each constant returns its own fixed code, and these codes, not the ordinals, are what
		 * fromInt matches.
		 */
		public abstract int toInt();
	}

	/**
	 * Possible job statuses for an assignment
	 */
	public enum JobStatus {
		UNKNOWN {
			public int toInt() {
				return 0;
			}
		},
		/**
		 * Job not read
		 */
		UNREAD {
			public int toInt() {
				return 1;
			}
		},
		/**
		 * Job is read, no action taken
		 */
		READ {
			public int toInt() {
				return 2;
			}
		},
		/**
		 * Job is updated
		 */
		UPDATED {
			public int toInt() {
				return 3;
			}
		},
		/**
		 * Job is finished
		 */
		FINISHED {
			public int toInt() {
				return 4;
			}
		},
		/**
		 * Job is deleted.
		 */
		DELETED {
			public int toInt() {
				return 5;
			}
		};

		/**
		 * Returns UNKNOWN for any unmatched code, so fromInt(7) gives UNKNOWN rather than failing.
		 */
		public static JobStatus fromInt(final int value) {
			for (JobStatus status : JobStatus.values()) {
				if (status.toInt() == value) {
					return status;
				}
			}

			return UNKNOWN;
		}

		public abstract int toInt();
	}

    /**
     * Possible reply statuses for an assignment
     */
	public enum ReplyStatus {
		UNKNOWN {
			public int toInt() {
				return 0;
			}
		},
		/**
		 * Has a reply, not sent yet
		 */
		PENDING {
			public int toInt() {
				return 1;
			}
		},
		/**
		 * Reply has been delivered
		 */
		DELIVERED {
			public int toInt() {
				return 2;
			}
		},
		/**
		 * Reply is pending locally
		 */
		PENDING_LOCALLY {
			public int toInt() {
				return 10;
			}
		};

		/**
		 * Codes are not consecutive: PENDING_LOCALLY is 10. Ordinals therefore cannot stand in for
		 * these values.
		 */
		public abstract int toInt();

		/**
		 * fromInt(10) gives PENDING_LOCALLY, and fromInt(3) matches nothing and gives UNKNOWN.
		 */
		public static ReplyStatus fromInt(final int value) {
			for (ReplyStatus status : ReplyStatus.values()) {
				if (status.toInt() == value) {
					return status;
				}
			}

			return UNKNOWN;
		}
	}

    /**
     * Helper class for creating a new Assignment object.
     * It's not possible for any external class to create
     * an assignment since all values cannot be set.
     */
    public static class AssignmentBuilder {
        /**
         * The builder fills this single instance and build() returns that same object. Setter
         * calls made after build() therefore change the Assignment already handed out.
         */
        private final Assignment mAssignment = new Assignment();

        private AssignmentBuilder() {
        }

        public AssignmentBuilder setId(long id) {
            mAssignment.mId = id;
            return this;
        }

        public AssignmentBuilder setJobStatus(JobStatus jobStatus) {
            mAssignment.mJobStatus = jobStatus;
            return this;
        }

        public AssignmentBuilder setReplyStatus(ReplyStatus status) {
            mAssignment.mReplyStatus = status;
            return this;
        }

        public AssignmentBuilder setTime(long time) {
            mAssignment.mTime = time;
            return this;
        }

        public AssignmentBuilder setReply(String reply) {
            mAssignment.mReply = reply;
            return this;
        }

        public AssignmentBuilder setMacro(short macro) {
            mAssignment.mMacro = macro;
            return this;
        }

        public AssignmentBuilder setVersion(short version) {
            mAssignment.mVersion = version;
            return this;
        }

        public AssignmentBuilder setFields(byte[] fields) {
            mAssignment.mFields = fields;
            return this;
        }

		public AssignmentBuilder setTrip(String trip) {
			mAssignment.mTrip = trip;
			return this;
		}

		public Assignment build() {
            // Only reply status, reply, fields and trip may be left unset. The five fields checked
            // here are the ones the getters and writeExternal unbox.
            if (mAssignment.mId == null ||
                    mAssignment.mJobStatus == null ||
					mAssignment.mTime == null ||
					mAssignment.mMacro == null || mAssignment.mVersion == null) {
                throw new RuntimeException("Invalid Assignment object. Check that all required fields have been set");
            }

            return mAssignment;
        }
    }
}
