package com.lanvalix.cust.tools;

import com.lanvalix.cust.util.BeanPathUtils;
import com.lanvalix.fsc.core.k12.beans.FolderFile;
import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanTablePath;
import com.lanvalix.fsc.core.k12.business.OrganizationManager;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.x2dev.utils.types.PlainDate;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

/**
 * A class to hold some library methods as utility methods for the
 * {@link DataPublisher} class.
 */
public class DataPublisherUtils {

    /**
     * Set a byte[] column of the bean to the published data. An exception
     * will be thrown if the column does not belong to the bean or does not
     * refer to a byte[] value.
     *
     * @param publisherConfiguration DataPublisherConfiguration<D>
     * @param data List<Map<String,Object>>
     * @param bean X2BaseBean
     * @param column BeanColumnPath
     * @throws Exception exception
     */
    public static void setField(DataPublisherConfiguration publisherConfiguration,
                                List<Map<String, Object>> data,
                                X2BaseBean bean,
                                BeanColumnPath column)
            throws Exception {
        if (publisherConfiguration == null) {
            throw new NullPointerException();
        }
        if (data == null) {
            throw new NullPointerException();
        }
        if (bean == null) {
            throw new NullPointerException();
        }
        if (column == null) {
            throw new NullPointerException();
        }

        if (!column.getBeanType().isInstance(bean)) {
            throw new IllegalArgumentException("The column " + column.getBeanType().getSimpleName()
                    + "#" + column.getPath() + " does not relate to "
                    + bean.getClass().getName() + ".");
        }

        if (!column.getValueType().equals(byte[].class)) {
            throw new IllegalArgumentException("The column " + column.getBeanType().getSimpleName()
                    + "#" + column.getPath() + " does not refer to a byte[] ("
                    + column.getValueType().getName() + ")");
        }

        byte[] byteData;
        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream()) {
            try (DataPublisher publisher = publisherConfiguration.create(byteOut)) {
                @SuppressWarnings("unchecked")
                Map<String, Object>[] rows = data.toArray(new Map[data.size()]);
                publisher.publish(rows);
                byteData = byteOut.toByteArray();
            }
        }

        column.set(bean, byteData);
    }

    /**
     * Set a field of the bean with the output of the report to a byte[]. An
     * exception will be thrown if the resultant value does not refer to
     * a byte[] value.
     *
     * @param publisherConfiguration DataPublisherConfiguration<D>
     * @param data List<Map<String,Object>>
     * @param bean X2BaseBean
     * @param columnName String
     * @throws Exception exception
     */
    public static void setField(DataPublisherConfiguration publisherConfiguration,
                                List<Map<String, Object>> data,
                                X2BaseBean bean,
                                String columnName)
            throws Exception {
        BeanTablePath table = BeanTablePath.getTable(bean.getClass());
        BeanColumnPath column = BeanPathUtils.getColumn(table, columnName);
        setField(publisherConfiguration, data, bean, column);
    }

    /**
     * Write the data publisher results to a folder file.
     *
     * @param folderFile FolderFile
     * @param publisherConfiguration DataPublisherConfiguration<D>
     * @param data List<Map<String,Object>>
     * @param filename String
     * @throws Exception exception
     */
    @SuppressWarnings("unchecked")
    public static void write(FolderFile folderFile,
                             DataPublisherConfiguration publisherConfiguration,
                             List<Map<String, Object>> data,
                             String filename)
            throws Exception {
        if (folderFile == null) {
            throw new NullPointerException();
        }
        if (publisherConfiguration == null) {
            throw new NullPointerException();
        }
        if (data == null) {
            throw new NullPointerException();
        }

        byte[] byteData;
        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream()) {
            try (DataPublisher publisher = publisherConfiguration.create(byteOut)) {
                Map<String, Object>[] rows = data.toArray(new Map[data.size()]);
                publisher.publish(rows);
                byteData = byteOut.toByteArray();
            }
        }

        folderFile.setFile(byteData);
        folderFile.setFileExtension(publisherConfiguration.getFileExtension());

        if (filename != null) {
            folderFile.setFilename(filename);
        }
    }

    /**
     * Create a FolderFile containing the published data. The bean is not saved.
     *
     * @param broker X2Broker
     * @param publisherConfiguration DataPublisherConfiguration<D>
     * @param data List<Map<String,Object>>
     * @param filename String
     * @param description String
     * @param organization Organization
     * @param user User
     * @param expireDate PlainDate
     * @return FolderFile
     * @throws Exception exception
     */
    public static FolderFile createFolderFile(X2Broker broker,
                                              DataPublisherConfiguration publisherConfiguration,
                                              List<Map<String, Object>> data,
                                              String filename,
                                              String description,
                                              Organization organization,
                                              User user,
                                              PlainDate expireDate)
            throws Exception {
        if (broker == null) {
            throw new NullPointerException();
        }
        if (publisherConfiguration == null) {
            throw new NullPointerException();
        }
        if (data == null) {
            throw new NullPointerException();
        }

        FolderFile folderFile = (FolderFile) X2BaseBean.newInstance(FolderFile.class, broker.getPersistenceKey());

        folderFile.setCreationDate(new PlainDate());
        folderFile.setFileExtension(publisherConfiguration.getFileExtension());
        folderFile.setPublicIndicator(false);
        folderFile.setUploadTimestamp(System.currentTimeMillis());

        if (expireDate != null) {
            folderFile.setExpireDate(expireDate);
        }

        if (user != null) {
            folderFile.setUserCreatorOid(user.getOid());
        }

        if (organization != null) {
            folderFile.setOwnerOid(organization.getOid());
            folderFile.setOwnerType(1);
            OrganizationManager.setOrganizationOids(folderFile, organization);
        }

        if (description != null) {
            folderFile.setDescription(description);
        }

        write(folderFile, publisherConfiguration, data, filename);

        return folderFile;
    }

}
