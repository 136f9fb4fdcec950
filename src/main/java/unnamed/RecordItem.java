package unnamed;

import java.io.File;
import java.io.Serializable;

/**
 * Items compare equal by path alone, and hash by path, so hashed collections honour this equality.
 */
public class RecordItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private File file;//原始文件
    private int duration;//时长
    private String path;//路径+文件名
    private String description;//描述

    private String displayName;
    private String createdDate;

    public RecordItem() {

    }

    public RecordItem(File raw) {
        this.file = raw;
        // Keeps path and file in step; setPath rebuilds the File for the same reason.
        this.path = raw.getPath();
    }

    /**
     * 获取音频文件
     *
     * @return
     */
    public File getFile() {
        return file;
    }

    /**
     * 获取音频长度
     *
     * @return
     */
    public int getDuration() {
        return duration;
    }

    /**
     * 设置音频长度
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * 获取路径
     *
     * @return
     */
    public String getPath() {
        return path;
    }

    /**
     * 设置路径
     *
     * @param path
     */
    public void setPath(String path) {
        this.path = path;
        file = new File(path);
    }

    /**
     * 获取描述
     *
     * @return
     */
    public String getDescription() {
        // Never returns null; a missing description becomes the empty string and is stored.
        if (description == null) {
            description = "";
        }
        return description;
    }

    /**
     * 设置描述
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 获取显示名称
     *
     * @return
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCreatedDate() {
        if (createdDate == null) {
            // A missing date is stored and returned as the literal text "null", not a null
            // reference.
            createdDate = "null";
        }
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj.getClass() == getClass()) {
            RecordItem other = (RecordItem) obj;
            // An item with no path yet (the no-argument constructor) equals only another one.
            if (this.getPath() == null ? other.getPath() == null : this.getPath().equals(other.getPath())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

}
