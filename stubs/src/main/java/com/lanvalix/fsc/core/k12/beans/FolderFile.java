/* Stand-in for the host's FolderFile: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.beans;

import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.x2dev.utils.types.PlainDate;

/**
 * The bean of a file kept in a folder (table FOLDER_FILE).
 */
public class FolderFile extends X2BaseBean {
    private static final long serialVersionUID = 1L;

    private String m_filename;
    private String m_fileExtension;
    private String m_description;
    private byte[] m_file;
    private PlainDate m_creationDate;
    private PlainDate m_expireDate;
    private long m_uploadTimestamp;
    private boolean m_publicIndicator;
    private int m_ownerType;
    private String m_ownerOid;
    private String m_userCreatorOid;
    private String m_organization1Oid;

    /**
     * Creates a new bean.
     *
     * @param persistenceKey PersistenceKey
     */
    public FolderFile(PersistenceKey persistenceKey) {
        super(persistenceKey);
    }

    /**
     * Returns the filename.
     *
     * @return String
     */
    public String getFilename() {
        return m_filename;
    }

    /**
     * Sets the filename.
     *
     * @param filename String
     */
    public void setFilename(String filename) {
        m_filename = filename;
    }

    /**
     * Returns the file extension.
     *
     * @return String
     */
    public String getFileExtension() {
        return m_fileExtension;
    }

    /**
     * Sets the file extension.
     *
     * @param fileExtension String
     */
    public void setFileExtension(String fileExtension) {
        m_fileExtension = fileExtension;
    }

    /**
     * Returns the description.
     *
     * @return String
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Sets the description.
     *
     * @param description String
     */
    public void setDescription(String description) {
        m_description = description;
    }

    /**
     * Returns the file.
     *
     * @return byte[]
     */
    public byte[] getFile() {
        return m_file;
    }

    /**
     * Sets the file.
     *
     * @param file byte[]
     */
    public void setFile(byte[] file) {
        m_file = file;
    }

    /**
     * Returns the creation date.
     *
     * @return PlainDate
     */
    public PlainDate getCreationDate() {
        return m_creationDate;
    }

    /**
     * Sets the creation date.
     *
     * @param creationDate PlainDate
     */
    public void setCreationDate(PlainDate creationDate) {
        m_creationDate = creationDate;
    }

    /**
     * Returns the expire date.
     *
     * @return PlainDate
     */
    public PlainDate getExpireDate() {
        return m_expireDate;
    }

    /**
     * Sets the expire date.
     *
     * @param expireDate PlainDate
     */
    public void setExpireDate(PlainDate expireDate) {
        m_expireDate = expireDate;
    }

    /**
     * Returns the upload timestamp.
     *
     * @return long
     */
    public long getUploadTimestamp() {
        return m_uploadTimestamp;
    }

    /**
     * Sets the upload timestamp.
     *
     * @param uploadTimestamp long
     */
    public void setUploadTimestamp(long uploadTimestamp) {
        m_uploadTimestamp = uploadTimestamp;
    }

    /**
     * Returns the public indicator.
     *
     * @return boolean
     */
    public boolean getPublicIndicator() {
        return m_publicIndicator;
    }

    /**
     * Sets the public indicator.
     *
     * @param publicIndicator boolean
     */
    public void setPublicIndicator(boolean publicIndicator) {
        m_publicIndicator = publicIndicator;
    }

    /**
     * Returns the owner type.
     *
     * @return int
     */
    public int getOwnerType() {
        return m_ownerType;
    }

    /**
     * Sets the owner type.
     *
     * @param ownerType int
     */
    public void setOwnerType(int ownerType) {
        m_ownerType = ownerType;
    }

    /**
     * Returns the owner oid.
     *
     * @return String
     */
    public String getOwnerOid() {
        return m_ownerOid;
    }

    /**
     * Sets the owner oid.
     *
     * @param ownerOid String
     */
    public void setOwnerOid(String ownerOid) {
        m_ownerOid = ownerOid;
    }

    /**
     * Returns the user creator oid.
     *
     * @return String
     */
    public String getUserCreatorOid() {
        return m_userCreatorOid;
    }

    /**
     * Sets the user creator oid.
     *
     * @param userCreatorOid String
     */
    public void setUserCreatorOid(String userCreatorOid) {
        m_userCreatorOid = userCreatorOid;
    }

    /**
     * Returns the organization1 oid.
     *
     * @return String
     */
    public String getOrganization1Oid() {
        return m_organization1Oid;
    }

    /**
     * Sets the organization1 oid.
     *
     * @param organization1Oid String
     */
    public void setOrganization1Oid(String organization1Oid) {
        m_organization1Oid = organization1Oid;
    }
}
