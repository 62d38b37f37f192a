/*
 * Saves and loads byte arrays as numbered records in one named RMS store. Each call opens the
 * store, works on it and closes it again, so no store stays open between calls.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper {

    private RecordStore store;
    String storeName;

    public RecordStoreHelper(String storeNameParam) {
        this.storeName = storeNameParam;
    }

    /**
     * Records are numbered from 1. An index above the current count appends a new record; an index
     * from 1 to the count overwrites that record; with 2 records, index 3 appends and index 2
     * overwrites. An index of 0 or less writes nothing. True means the store opened, since a write
     * error is caught and true is still returned.
     */
    public boolean saveRecord(int recordIndex, byte[] dataToSave) {
        // A store left from an earlier call must not pass for this call's open.
        this.store = null;
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (RecordStoreException e) {
        }
        if (store == null) {
            return false;
        }
        try {
            if (recordIndex > this.store.getNumRecords()) {
                this.store.addRecord(dataToSave, 0, dataToSave.length);
            } else {
                for (int recordId = 1; recordId <= this.store.getNumRecords(); recordId++) {
                    if (recordId == recordIndex) {
                        this.store.setRecord(recordId, dataToSave, 0,
                                dataToSave.length);
                    }
                }
            }
        } catch (RecordStoreException e) {
        }
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (RecordStoreException rsException) {
            rsException.printStackTrace();
        }
        return true;
    }

    /**
     * Opens without creating, so a missing store gives null. Null also comes back when recordIndex
     * is outside 1 to the record count or the read fails.
     */
    public byte[] loadRecord(int recordIndex) {

        boolean recordFound = false;
        this.store = null;
        try {
            this.store = RecordStore.openRecordStore(this.storeName, false);
        } catch (RecordStoreException e) {
        }
        if (this.store == null) {
            return null;
        }
        byte[] recordData = null;
        try {
            for (int recordId = 1; recordId <= this.store.getNumRecords(); recordId++) {
                if (recordId == recordIndex) {
                    recordData = this.store.getRecord(recordId);
                    recordFound = true;
                }
            }
        } catch (RecordStoreException e) {
        }
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (RecordStoreException rsException) {
            rsException.printStackTrace();
        }
        if (recordFound) {
            return recordData;
        }
        return null;
    }
}
