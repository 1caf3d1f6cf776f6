/*
 * Saves game state in MIDP record stores. The constructor makes sure four level stores exist,
 * seeding each empty one with 4, 5, 5 or 12 one-byte records that hold 1. saveLevel later
 * overwrites one of those records by its zero-based index. A separate store keeps a single record
 * of four ints: saveProgress writes it and loadProgress reads it back in the same order. Every
 * method opens the store it needs and closes it before returning, so no handle stays open between
 * calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager {
    /**
     * Opened by openSaveStore at the start of each load or save, and closed before that call
     * returns.
     */
    public RecordStore saveStore;
    /**
     * Reused by each initLevel method in turn and left closed after each one.
     */
    public RecordStore levelStore;

    public SaveManager() {
        this.initLevel1();
        this.initLevel2();
        this.initLevel3();
        this.initLevel4();
    }

    /**
     * All steps share one try, so a failure in any delete, such as a store that does not exist,
     * silently skips the remaining deletes and all the re-seeding.
     */
    public final void resetStores() {
        try {
            RecordStore.deleteRecordStore("level_1");
            RecordStore.deleteRecordStore("level_2");
            RecordStore.deleteRecordStore("level_3");
            RecordStore.deleteRecordStore("level_4");
            this.initLevel1();
            this.initLevel2();
            this.initLevel3();
            this.initLevel4();
        } catch (Exception exception) {
            ;
        }
    }

    private void initLevel1() {
        // Each seeded record is this single byte. In a newly created store the records get IDs 1,
        // 2, 3 and 4.
        byte[] data = {1};

        try {
            this.levelStore = RecordStore.openRecordStore("level_1", true);
            // Seeds the store only when it is empty, so records already saved survive later
            // launches and constructor calls.
            if (this.levelStore.getNumRecords() == 0) {
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
            }

            this.levelStore.closeRecordStore();
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void initLevel2() {
        // Seeds five records, IDs 1 through 5.
        byte[] data = {1};

        try {
            this.levelStore = RecordStore.openRecordStore("level_2", true);
            if (this.levelStore.getNumRecords() == 0) {
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
            }

            this.levelStore.closeRecordStore();
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void initLevel3() {
        // Seeds five records, like level 2.
        byte[] data = {1};

        try {
            this.levelStore = RecordStore.openRecordStore("level_3", true);
            if (this.levelStore.getNumRecords() == 0) {
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
            }

            this.levelStore.closeRecordStore();
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void initLevel4() {
        // Seeds twelve records, IDs 1 through 12.
        byte[] data = {1};

        try {
            this.levelStore = RecordStore.openRecordStore("level_4", true);
            if (this.levelStore.getNumRecords() == 0) {
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
                this.levelStore.addRecord(data, 0, data.length);
            }

            this.levelStore.closeRecordStore();
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void openSaveStore() {
        try {
            this.saveStore = RecordStore.openRecordStore("XXXX", true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * index is zero-based but RMS record IDs start at 1. For example, level 2 with index 0
     * overwrites record 1 of "level_2". The store is opened without creating it, so only levels 1
     * to 4 seeded by the constructor can be written; any failure is only printed.
     */
    public static void saveLevel(int level, int index, byte[] data) {
        try {
            String storeName = "level_" + level;
            RecordStore recordStore = RecordStore.openRecordStore(storeName,
                    false);
            recordStore.setRecord(index + 1, data, 0, data.length);
            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Printed after the try, so it appears whether or not the write succeeded.
        System.out.println("\ufffd\ufffd\ufffd\u0333\u0279\ufffd" + level + "/" + index);
    }

    /**
     * Reads four ints in the same order saveProgress writes them: lives, health, chapter, level.
     * Any failure, such as no saved record, returns false, and the store is closed then too.
     */
    public final boolean loadProgress(Enemy enemy) {
        this.openSaveStore();
        try {
            // Record 1 is the only record writeRecord ever adds or overwrites.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(
                    this.saveStore.getRecord(1));
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            Enemy.lives = dataInputStream.readInt();
            enemy.health = dataInputStream.readInt();
            GameScreen.chapter = dataInputStream.readInt();
            GameScreen.level = dataInputStream.readInt();
            inputStream.close();
            dataInputStream.close();
            this.saveStore.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception exception) {
            this.closeSaveStore();
            return false;
        }
    }

    /**
     * Returns false, with the save store closed, if writing fails.
     */
    public final boolean saveProgress(Enemy enemy) {
        // Opens or creates the store before the streams collect the four ints in memory.
        this.openSaveStore();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        try {
            dataOutputStream.writeInt(Enemy.lives);
            dataOutputStream.writeInt(enemy.health);
            dataOutputStream.writeInt(GameScreen.chapter);
            dataOutputStream.writeInt(GameScreen.level);
            // Must run before the store is closed on the next lines.
            this.writeRecord(outputStream.toByteArray());
            outputStream.close();
            dataOutputStream.close();
            this.saveStore.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception exception) {
            this.closeSaveStore();
            return false;
        }
    }

    /**
     * Swallows every exception, including the one raised when saveStore is still null because
     * openSaveStore failed.
     */
    private void closeSaveStore() {
        try {
            this.saveStore.closeRecordStore();
        } catch (Exception exception) {
            ;
        }
    }

    /**
     * The first save adds the record, which gets ID 1 in a fresh store. Later saves overwrite ID
     * 1, so the store holds one record at most.
     */
    private void writeRecord(byte[] data) throws Exception {
        if (this.saveStore.getNumRecords() == 0) {
            this.saveStore.addRecord(data, 0, data.length);
        } else {
            this.saveStore.setRecord(1, data, 0, data.length);
        }
    }
}
