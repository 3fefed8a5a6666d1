package com.jallato.iemaker2.webservice.data;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A material (handout): either a server item, filled by Gson, or a local one built by
 * StorageUtil from the material folder. A local material is a single image file or a folder of
 * page images.
 */
public class MaterialFile implements Serializable {
    private static final long serialVersionUID = 1L;

    // server fields
    private long id;
    private String name;
    private String fileURL;
    private String frontCoverUrl;
    /** Size in bytes. */
    private long fileSize;
    /** Page count. */
    private int fileCount;
    private String createdAt;

    // local-only fields, set by StorageUtil. The files go through Gson as plain paths: Gson
    // cannot reflect into java.io.File on newer JVMs.
    private boolean local;
    private boolean singleImage;
    private boolean listImage;
    @JsonAdapter(FileAdapter.class)
    private File localFile;
    @JsonAdapter(FileListAdapter.class)
    private List<File> localFileList;

    public long getId() {
        return id;
    }

    /**
     * Server items: the display name. Local items: the name on disk (file name with extension
     * for a single image, folder name for a list).
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileURL() {
        return fileURL;
    }

    public String getFrontCoverUrl() {
        return frontCoverUrl;
    }

    /**
     * Size in bytes: the size on disk for a local material, else the server's size.
     */
    public long getFileSize() {
        if (local) {
            return getLocalFileSize();
        }
        return fileSize;
    }

    public int getFileCount() {
        return fileCount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isSingleImage() {
        return singleImage;
    }

    public void setSingleImage(boolean singleImage) {
        this.singleImage = singleImage;
    }

    public boolean isListImage() {
        return listImage;
    }

    public void setListImage(boolean listImage) {
        this.listImage = listImage;
    }

    public File getLocalFile() {
        return localFile;
    }

    public void setLocalFile(File localFile) {
        this.localFile = localFile;
    }

    public List<File> getLocalFileList() {
        return localFileList;
    }

    public void setLocalFileList(List<File> localFileList) {
        this.localFileList = localFileList;
    }

    /**
     * Bytes on disk: the single image's length, or the sum over the page images.
     */
    public long getLocalFileSize() {
        long size = 0;
        if (localFile != null) {
            size = localFile.length();
        } else if (localFileList != null) {
            for (File file : localFileList) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Writes a File as its path string and reads it back (Gson handles nulls around it).
     */
    public static class FileAdapter extends TypeAdapter<File> {
        @Override
        public void write(JsonWriter out, File value) throws IOException {
            out.value(value.getPath());
        }

        @Override
        public File read(JsonReader in) throws IOException {
            return new File(in.nextString());
        }
    }

    /**
     * Writes a list of Files as an array of path strings and reads it back.
     */
    public static class FileListAdapter extends TypeAdapter<List<File>> {
        @Override
        public void write(JsonWriter out, List<File> value) throws IOException {
            out.beginArray();
            for (File file : value) {
                out.value(file.getPath());
            }
            out.endArray();
        }

        @Override
        public List<File> read(JsonReader in) throws IOException {
            List<File> files = new ArrayList<File>();
            in.beginArray();
            while (in.hasNext()) {
                files.add(new File(in.nextString()));
            }
            in.endArray();
            return files;
        }
    }
}
