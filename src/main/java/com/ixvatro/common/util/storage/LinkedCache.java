/*
 * Extends the tile cache with reference tracking: each stored file name maps to a '/'-separated
 * list of ids that hold it, and cleanCache deletes an eviction candidate only when its list is
 * empty. All link changes go through fileSystemLinks, a concurrent map, and most public mutators
 * then rewrite the whole map as its toString text to the "meta_data" file. Links saved earlier
 * come back only through setRootDirectory, which reads that file and parses it into the map.
 * Unlinking the last id of a file deletes the tile from its zoom, column and row directory.
 */
package com.ixvatro.common.util.storage;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class LinkedCache extends TilesCache {

    private static final String LOG_TAG = LinkedCache.class.getSimpleName();
    private static final String META_FILENAME = "meta_data";
    /**
     * File name to the ids holding it, joined by SEPARATOR, e.g. "250_1234_15" -> "7/9";
     * removeFile and removeAllFiles drop an entry once its last id is gone rather than keep it
     * empty.
     */
    MetaHashMap fileSystemLinks = new MetaHashMap();
    private final String SEPARATOR = "/";

    public LinkedCache(String parentDirPath) {
        // Same 30-day FIFO policy as the public TilesCache constructor, but built with owner 1
        // through the protected one.
        super(parentDirPath, new FiFoCachePolicy((long) 86400 * 1000 * 30), 1);
    }

    @Override
    public synchronized void cleanCache() {
        if (directory != null) {
            // The policy only proposes candidates; the loop skips any file that still has a linked
            // id, so linked tiles outlive the 30 days.
            List<File> filesToDelete = policy.filesToDelete(directory);
            Log.v(LOG_TAG, "##possible canditates: " + filesToDelete.size());
            int deletedFiles = 0;
            for (File file : filesToDelete) {
                String links = fileSystemLinks.get(file.getName());
                if (links == null || links.length() == 0) {
                    // no files are linked to this file, so it can be deleted
                    fileSystemLinks.remove(file.getName());
                    file.delete();
                    deletedFiles++;
                }
            }
            Log.v(LOG_TAG, "##deleted files: " + deletedFiles);
            try {
                // With an empty map the links file already on disk is left untouched.
                if (!fileSystemLinks.isEmpty()) {
                    byte[] byteRepresentation = fileSystemLinks.toString()
                            .getBytes();
                    super.writeFile(META_FILENAME, byteRepresentation);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void clear() {
        if (directory != null) {
            // Deletes the direct children of the root and empties the in-memory map without
            // rewriting the links file.
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            fileSystemLinks.clear();
        }
    }

    @Override
    public void forceCleanCache() {
    }

    public MetaHashMap getFileSystemLinks() {
        return fileSystemLinks;
    }

    public boolean hasLink(String filename, String id) {
        boolean isLinkedTo = false;
        String idsKey = fileSystemLinks.get(filename);
        if (idsKey != null) {
            // Exact match on each '/'-separated id, so with links "12/3" the id "1" is not linked
            // but "3" is.
            String[] ids = idsKey.split(SEPARATOR);
            for (String sid : ids) {
                if (sid.equals(id)) {
                    isLinkedTo = true;
                    break;
                }
            }
        }
        return isLinkedTo;
    }

    /**
     * Links the id to each of the given files and persists the meta data once.
     */
    public void increaseLinkCount(String id, Set<String> filenames)
            throws IOException {
        Log.d(LOG_TAG, "LinkedCache#increaseLinkCount...");
        long start = SystemClock.elapsedRealtime();
        // Each call only edits the map, so n files cost one links write instead of n.
        for (String filename : filenames) {
            increaseLinkCountNonPersistent(id, filename);
        }
        Log.v(LOG_TAG, "write meta file...");
        super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
        Log.v(LOG_TAG, "write meta file...");
        Log.d(
                "BENCHMARK",
                "LinkedMapTilesCache#increaseLinkCount(Set) took"
                        + (SystemClock.elapsedRealtime() - start) + "#set: "
                        + filenames.size());
        Log.d(LOG_TAG, "LinkedCache#increaseLinkCount done");

    }

    /**
     * Links one id and rewrites the whole links file at once.
     */
    public void increaseLinkCount(String id, String filename)
            throws IOException {
        Log.d(LOG_TAG, "Increasing link id: " + id + " filename: " + filename);
        increaseLinkCountNonPersistent(id, filename);
        super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
    }

    /**
     * Appends id only when absent: links "4/7" plus "9" become "4/7/9", plus "7" stay "4/7"; a new
     * file starts as just the id. Callers must persist the map themselves.
     */
    protected void increaseLinkCountNonPersistent(String id, String filename) {
        String links = fileSystemLinks.get(filename);
        if (links != null) {
            String[] idArray = links.split(SEPARATOR);
            boolean found = false;
            for (int i = 0; i < idArray.length; ++i) {
                if (idArray[i].equals(id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                links = links + SEPARATOR + id;
            }
        } else {
            links = id;
        }
        fileSystemLinks.put(filename, links);
    }

    /**
     * Unlinks id from every file, dropping each occurrence; a file left with no ids loses its
     * entry and its tile file. Putting and removing while iterating is allowed because
     * ConcurrentHashMap iterators are weakly consistent.
     */
    public void removeAllFiles(String id) throws IOException {
        long start = System.currentTimeMillis();
        Log.d(LOG_TAG, "Removing all files of id: " + id);
        StringBuffer newLinks = new StringBuffer();
        for (Map.Entry<String, String> entry : fileSystemLinks.entrySet()) {
            String linksStr = entry.getValue();
            String[] links = linksStr.split(SEPARATOR);
            for (int i = 0; i < links.length; ++i) {
                if (links[i].equals(id)) {
                    links[i] = null;
                }
            }
            // The buffer is reused for every entry, so it is emptied first.
            newLinks.delete(0, newLinks.length());
            for (String link : links) {
                if (link != null) {
                    newLinks.append(link).append(SEPARATOR);
                }
            }
            // Example: links "a/b/a" without "a" build "b/", trimmed to "b"; links "a" alone build
            // "" and take the removal branch.
            String linkStr = newLinks.toString();
            if (linkStr.length() > 0) {
                if (linkStr.endsWith(SEPARATOR)) {
                    linkStr = linkStr.substring(0, linkStr.length() - 1);
                }
                fileSystemLinks.put(entry.getKey(), linkStr);
            } else {
                fileSystemLinks.remove(entry.getKey());
                super.removeFile(entry.getKey());
                removeFileFromDirStructure(entry.getKey());
            }
        }
        // The links file is written once, after every entry has been processed.
        super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
        Log.d(
                "BENCHMARK",
                "LinkedMapTilesCache#removeAllFiles took: "
                        + (System.currentTimeMillis() - start));
    }

    /**
     * Unlinks every occurrence of id from one file. A file with no entry is deleted outright;
     * otherwise it is deleted only when no id remains, e.g. "5/8" minus "5" keeps the file linked
     * to "8".
     */
    public void removeFile(String id, String filename) throws IOException {
        String links = fileSystemLinks.get(filename);
        if (links == null) {
            removeFileFromDirStructure(filename);
        } else {
            String[] idArray = links.split(SEPARATOR);
            links = "";
            for (String linkId : idArray) {
                if (!linkId.equals(id)) {
                    links += linkId + SEPARATOR;
                }
            }
            if (links.endsWith(SEPARATOR)) {
                links = links.substring(0, links.length() - 1);
            }
            if (links.length() == 0) {
                removeFileFromDirStructure(filename);
                fileSystemLinks.remove(filename);
            } else {
                fileSystemLinks.put(filename, links);
            }
        }
        // Written in both branches, even when nothing changed.
        super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
    }

    @Override
    public void setRootDirectory(File rootDir) {
        super.setRootDirectory(rootDir);
        try {
            // Goes through TilesCache.loadFile; "meta_data" splits into non-numeric parts, so it
            // resolves to the root and is read in place.
            byte[] file = super.loadFile(META_FILENAME);
            if (file != null) {
                // Parsed entries are put on top of what the map already holds; nothing is cleared
                // first. An IOException leaves the map as it was.
                fileSystemLinks.fromString(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the data, then links id to it. Unlike increaseLinkCountNonPersistent it appends
     * without checking, so writing with "3" twice yields "3/3"; removeFile and removeAllFiles drop
     * every copy.
     */
    public void writeFile(String id, String filename, byte[] data)
            throws IOException {
        writeFile(filename, data);
        String links = fileSystemLinks.get(filename);
        if (links == null) {
            links = id;
        } else {
            links = links + SEPARATOR + id;
        }
        fileSystemLinks.put(filename, links);

        super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
    }

    @SuppressWarnings("serial")
    public class MetaHashMap extends ConcurrentHashMap<String, String> {
        public void fromByte(byte[] map) {
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(map);
                ObjectInputStream is = new ObjectInputStream(in);
                // Each pair is put as soon as it is read, so entries read before an exception stay
                // in the map.
                int numberElements = is.readInt();
                for (int i = 0; i < numberElements; ++i) {
                    String key = is.readUTF();
                    String val = is.readUTF();
                    put(key, val);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void fromString(byte[] mapping) {
            // Decoded with the platform default charset, matching the plain getBytes() used when
            // writing.
            String map = new String(mapping);
            // Splits ConcurrentHashMap's "{k1=v1, k2=v2}" text on runs of brace, equals, comma and
            // space: "{a=1/2, b=3}" gives "", "a", "1/2", "b", "3", so keys sit at odd indexes
            // with each value right after.
            Pattern pattern = Pattern.compile("[\\{\\}\\=\\, ]++");
            String[] params = pattern.split(map);
            for (int i = 1; i < params.length; i += 2) {
                put(params[i], params[i + 1]);
            }
        }

        public byte[] toByte() {
            // Stays empty if writing fails.
            byte[] data = new byte[0];
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeInt(size());
                for (Entry<String, String> entry : this.entrySet()) {
                    oos.writeUTF(entry.getKey());
                    oos.writeUTF(entry.getValue());
                }
                data = bos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }

    }

}
