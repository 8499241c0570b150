/*
 * Holds one call's changing data. Only the id is fixed when the record is built. Every other field
 * starts at its Java default (null, 0 or false) until a setter runs. Records are shared through
 * CallRecordStore and changed in place.
 */
package callrecord;

/**
 * One call's data. The id is given by CallRecordStore; the rest is set while the call is screened,
 * looked up and ended.
 */
public class CallRecord {

    /**
     * The id comes from CallRecordStore's counter. The blocked-call test looks up the notification
     * under this id.
     */
    private final int mId;
    /**
     * CallRecordStore.save stores the record under this value. If it changes after a save, the
     * entry under the old key stays in the map.
     */
    private String mPhoneNumber;
    private long mTimestamp;
    private long mConnectedTime;
    /**
     * For an incoming call screened with lookup off, the tests expect 1 here.
     */
    private int mCallType;
    /**
     * Holds TelephonyManager EXTRA_STATE values. The tests expect RINGING after screening, and
     * CallRecordStore.onCallEnded sets IDLE.
     */
    private String mState;
    /**
     * CallRecordStore.onCallEnded sets this to true.
     */
    private boolean mProcessed;
    private String mBlockedNumber;
    private boolean mLookupRequested;
    private String mDisconnectCause;
    /**
     * LookupService sets this from the backend answer's category field, and only when the record
     * already exists.
     */
    private String mLookupCategory;

    public CallRecord(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public void setConnectedTime(long connectedTime) {
        this.mConnectedTime = connectedTime;
    }

    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int callType) {
        this.mCallType = callType;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        this.mState = state;
    }

    public boolean isProcessed() {
        return mProcessed;
    }

    public void setProcessed(boolean processed) {
        this.mProcessed = processed;
    }

    public String getBlockedNumber() {
        return mBlockedNumber;
    }

    public void setBlockedNumber(String blockedNumber) {
        this.mBlockedNumber = blockedNumber;
    }

    public boolean isLookupRequested() {
        return mLookupRequested;
    }

    public void setLookupRequested(boolean lookupRequested) {
        this.mLookupRequested = lookupRequested;
    }

    public String getDisconnectCause() {
        return mDisconnectCause;
    }

    public void setDisconnectCause(String disconnectCause) {
        this.mDisconnectCause = disconnectCause;
    }

    public String getLookupCategory() {
        return mLookupCategory;
    }

    public void setLookupCategory(String lookupCategory) {
        this.mLookupCategory = lookupCategory;
    }
}
