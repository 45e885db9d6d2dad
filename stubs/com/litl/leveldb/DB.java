/*
 * Stand-in for com.litl.leveldb.DB, the LevelDB JNI wrapper that no reachable registry serves.
 * Only the members the app calls are here; the storing is done by org.iq80.leveldb (a pure Java
 * LevelDB): keys in byte order, data kept on disk across restarts.
 */
package com.litl.leveldb;

import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

import java.io.File;
import java.io.IOException;

public class DB {

    private final File path;
    private org.iq80.leveldb.DB db;

    public DB(File path) {
        this.path = path;
    }

    public void open() {
        try {
            db = Iq80DBFactory.factory.open(path, new Options().createIfMissing(true));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open LevelDB at " + path, e);
        }
    }

    public void close() {
        if (db != null) {
            try {
                db.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            db = null;
        }
    }

    public void put(byte[] key, byte[] value) {
        db.put(key, value);
    }

    /** Null when the key is absent. */
    public byte[] get(byte[] key) {
        return db.get(key);
    }

    public void delete(byte[] key) {
        db.delete(key);
    }

    public Iterator iterator() {
        return new Iterator(db.iterator());
    }
}
