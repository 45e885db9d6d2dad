/*
 * Stand-in for com.litl.leveldb.Iterator (see DB): walks the entries of an org.iq80.leveldb
 * database in key order.
 */
package com.litl.leveldb;

import org.iq80.leveldb.DBIterator;

import java.io.IOException;

public class Iterator {

    private final DBIterator iterator;

    Iterator(DBIterator iterator) {
        this.iterator = iterator;
    }

    public void seekToFirst() {
        iterator.seekToFirst();
    }

    /** True while the iterator stands on an entry. */
    public boolean isValid() {
        return iterator.hasNext();
    }

    public void next() {
        iterator.next();
    }

    public byte[] getKey() {
        return iterator.peekNext().getKey();
    }

    public byte[] getValue() {
        return iterator.peekNext().getValue();
    }

    /** Releases the iterator and the snapshot that it reads. */
    public void close() {
        try {
            iterator.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
