/*
 * Holds a text message's id, status, priority, timestamp, body and optional guid, with integer
 * codes for status and priority. Each factory starts from the no-argument constructor and
 * overwrites its defaults, either through the null-checking setters or by writing fields directly.
 * When no id is given, newIdForMessage derives one from text and timestamp, so equal text and
 * timestamp give equal ids. equals and hashCode cover the same six fields, so a message works as a
 * hash key only while they stay unchanged.
 */
package eu.lanmetix.dta.datatypes;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.utils.DateUtils;

import java.util.Date;

public class Message {

    private static final int EXTERNALIZABLE_VERSION = 0;

    public static final int MAX_MESSAGE_LENGTH = 1000;

    /**
     * Each constant returns its own code from toInt, and fromInt searches values() for a match, so
     * a new constant needs only a code no other constant uses.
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
                return 2;
            }
        },

        HIGH {
            @Override
            public int toInt() {
                return 3;
            }
        };

        public abstract int toInt();

        public static Priority fromInt(int value) {
            for (Priority priority : Priority.values()) {
                if (priority.toInt() == value) {
                    return priority;
                }
            }
            // Codes with no match, such as 7 or -1, fall back to UNKNOWN instead of throwing.
            return UNKNOWN;
        }

        /**
         * Any QfvCommConstants.Priority result other than LOW, NORMAL or HIGH maps to UNKNOWN.
         */
        public static Priority fromQfvPriority(int qfvPriority) {
            QfvCommConstants.Priority priority = QfvCommConstants.Priority.fromInt(qfvPriority);
            if(priority == QfvCommConstants.Priority.LOW) {
                return LOW;
            } else if(priority == QfvCommConstants.Priority.NORMAL) {
                return NORMAL;
            } else if(priority == QfvCommConstants.Priority.HIGH) {
                return HIGH;
            }
            return UNKNOWN;
        }
    }

    /**
     * The codes do not follow declaration order (READ is 2 but is declared before UNREAD at 1), so
     * ordinal() cannot stand in for toInt(), and reordering constants leaves the codes unchanged.
     */
    public enum Status {

        UNKNOWN {
            @Override
            public int toInt() {
                return 0;
            }
        },
        READ {
            @Override
            public int toInt() {
                return 2;
            }
        },
        UNREAD {
            @Override
            public int toInt() {
                return 1;
            }
        },
        SENT {
            @Override
            public int toInt() {
                return 5;
            }
        },
        PENDING {
            @Override
            public int toInt() {
                return 4;
            }
        },
        FAILED {
            @Override
            public int toInt() {
                return 6;
            }
        },
        DRAFT {
            @Override
            public int toInt() {
                return 3;
            }
        },
        DELETED {
            @Override
            public int toInt() {
                return 7;
            }
        };

        public abstract int toInt();

        public static Status fromInt(int value) {
            for (Status status : Status.values()) {
                if (status.toInt() == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    private long mId;

    private Status mStatus;

    private Priority mPriority;

    private long mTimestamp;

    private String mData;

    private String mGuid;

    /**
     * Defaults are UNKNOWN status and priority, the current time in whole seconds as converted by
     * DateUtils, empty text and an id derived from these. The guid stays null, so
     * requiresReadReceipt returns false.
     */
    public Message() {
        mStatus = Status.UNKNOWN;
        mPriority = Priority.UNKNOWN;
        mTimestamp = DateUtils.getSecondsFromLanmetixEpochToDate(new Date());
        mData = "";
        mId = newIdForMessage(mData, mTimestamp);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        if (status == null) {
            throw new NullPointerException("null status");
        }
        mStatus = status;
    }

    public Priority getPriority() {
        return mPriority;
    }

    public void setPriority(Priority priority) {
        if (priority == null) {
            throw new NullPointerException("null priority");
        }
        mPriority = priority;
    }

    public boolean requiresReadReceipt() {
        return mGuid != null && !mGuid.isEmpty();
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getData() {
        return mData;
    }

    /**
     * Rejecting null keeps mData non-null, which equals and hashCode rely on.
     */
    public void setData(String data) {
        if (data == null) {
            throw new NullPointerException("null data");
        }
        mData = data;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getGuid() {
        return mGuid;
    }

    /**
     * All values go through the setters, so a null status, priority or data throws
     * NullPointerException, but a null guid is accepted. setId runs last and replaces the id the
     * constructor derived from empty text.
     */
    public static Message newMessage(long id, Status status, Priority priority, String guid,
            long timestamp, String data) {
        Message newMessage = new Message();
        newMessage.setStatus(status);
        newMessage.setPriority(priority);
        newMessage.setGuid(guid);
        newMessage.setTimestamp(timestamp);
        newMessage.setData(data);
        newMessage.setId(id);
        return newMessage;
    }

    public static Message newMessage(Status status, Priority priority, String guid, long timestamp,
            String data) {
        // The id is derived before any null check, so null data fails here, in the hashCode call.
        long id = newIdForMessage(data, timestamp);
        return newMessage(id, status, priority, guid, timestamp, data);
    }

    /**
     * Writes fields directly and gives the message PENDING status, NORMAL priority, a fresh
     * timestamp and the caller's id. The guid stays null.
     */
    public static Message newMessage(long id, String data) {
        if (data == null) {
            throw new NullPointerException("null data");
        }
        Message newMessage = new Message();
        newMessage.mId = id;
        newMessage.mStatus = Status.PENDING;
        newMessage.mPriority = Priority.NORMAL;
        newMessage.mTimestamp = DateUtils.getSecondsFromLanmetixEpochToDate(new Date());
        newMessage.mData = data;
        return newMessage;
    }

    public static Message newMessage(String data) {
        if (data == null) {
            throw new NullPointerException("null data");
        }
        Message newMessage = new Message();
        newMessage.mStatus = Status.PENDING;
        newMessage.mPriority = Priority.NORMAL;
        newMessage.mTimestamp = DateUtils.getSecondsFromLanmetixEpochToDate(new Date());
        newMessage.mData = data;
        // The id is recomputed after the timestamp is set, so it matches this text and time rather
        // than the constructor's empty text.
        newMessage.mId = newIdForMessage(data, newMessage.mTimestamp);
        return newMessage;
    }

    /**
     * XORs the text's hashCode with the timestamp's Long hash and keeps the low 32 bits, so ids
     * range from 0 to 4294967295. For example, text hashing to -1 with timestamp 5 gives -1 ^ 5 =
     * -6, which the mask turns into 4294967290.
     */
    private static long newIdForMessage(String data, long timestamp) {
        long id = (data.hashCode() ^ Long.valueOf(timestamp).hashCode()) & 0xffffffffL;
        return id;
    }

    /**
     * Enum fields are compared by identity and the guid null-safely. The text is compared last and
     * is assumed to be non-null.
     */
    @Override
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        Message message = (Message) object;

        if (mId != message.mId) {
            return false;
        }
        if (mTimestamp != message.mTimestamp) {
            return false;
        }
        if (mStatus != message.mStatus) {
            return false;
        }
        if (mPriority != message.mPriority) {
            return false;
        }
        if (mGuid != null ? !mGuid.equals(message.mGuid) : message.mGuid != null) {
            return false;
        }
        return mData.equals(message.mData);
    }

    /**
     * Mixes the same fields as equals with multiply-by-31, folding each long into an int by XORing
     * its high and low halves.
     */
    @Override
    public int hashCode() {
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (mStatus != null ? mStatus.hashCode() : 0);
        result = 31 * result + (mPriority != null ? mPriority.hashCode() : 0);
        result = 31 * result + (mGuid != null ? mGuid.hashCode() : 0);
        result = 31 * result + (int) (mTimestamp ^ (mTimestamp >>> 32));
        result = 31 * result + mData.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Message{" + "mId=" + mId + ", mStatus=" + mStatus + ", mPriority=" + mPriority +
                ", mGuid='" + mGuid + '\'' + ", mTimestamp=" + mTimestamp + ", mData='" + mData +
                '\'' + '}';
    }

    public enum ErrorCode {
        OK,
        ID_NOT_FOUND,
        FAILED,
        ID_ALREADY_EXISTS,
        INVALID_STATUS,
        UNKNOWN
    }
}
