package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Each named record store holds one record (id 1) with the whole value.
 */
public final class RecordStorage {
	private RecordStorage() {
	}

	/** Null when the store is missing, empty or unreadable. */
	public static byte[] read(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			if (store.getNumRecords() == 0) return null;
			return store.getRecord(1);
		} catch (RecordStoreException e) {
			return null;
		} finally {
			close(store);
		}
	}

	/** Replaces record 1, or adds it to a new store. */
	public static void write(String name, byte[] data) throws IOException {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
			else store.setRecord(1, data, 0, data.length);
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		} finally {
			close(store);
		}
	}

	/** A missing store is ignored. */
	public static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	private static void close(RecordStore store) {
		if (store == null) return;
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
}
