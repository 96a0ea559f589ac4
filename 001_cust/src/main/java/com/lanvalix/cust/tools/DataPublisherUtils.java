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
 * Helper methods for a data publisher.
 *
 */
public class DataPublisherUtils {
	/**
	 * Collects data and writes it to the given column.
	 * 
	 * @param publisherConfiguration DataPublisherConfiguration<?>
	 * @param data List<Map<String,Object>>
	 * @param bean X2BaseBean
	 * @param column BeanColumnPath
	 * @throws Exception exception
	 */
	public static void setField(DataPublisherConfiguration publisherConfiguration, List<Map<String, Object>> data,
			X2BaseBean bean,
			BeanColumnPath column) throws Exception {
		if (publisherConfiguration == null)
			throw new NullPointerException();
		if (data == null)
			throw new NullPointerException();
		if (bean == null)
			throw new NullPointerException();
		if (column == null)
			throw new NullPointerException();
		if (!column.getBeanType().isInstance(bean)) {
			throw new IllegalArgumentException("The column " + column.getBeanType().getSimpleName() + "#"
					+ column.getPath()
					+ " does not relate to "
					+ bean.getClass().getName() + ".");
		}
		if (!column.getValueType().equals(byte[].class)) {
			throw new IllegalArgumentException("The column " + column.getBeanType().getSimpleName() + "#"
					+ column.getPath()
					+ " does not refer to a byte[] (" + column.getValueType().getName() + ")");
		}

		byte[] byteData;
		try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream()) {
			try (DataPublisher publisher = publisherConfiguration.create(byteOut)) {
				publisher.publish(data.toArray(new Map[data.size()]));
			}
			// Read the bytes after the publisher is closed so that buffered output is included.
			byteData = byteOut.toByteArray();
		}

		column.set(bean, byteData);
	}

	/**
	 * Collects data and writes it to the byte column represented by the given column name. See
	 * {@link DataPublisherUtils#setField(DataPublisherConfiguration, List, X2BaseBean, BeanColumnPath)}
	 * 
	 * @param publisherConfiguration DataPublisherConfiguration<?>
	 * @param data List<Map<String,Object>>
	 * @param bean X2BaseBean
	 * @param column String
	 * @throws Exception exception
	 * @see DataPublisherUtils#setField(DataPublisherConfiguration, List, X2BaseBean, BeanColumnPath)
	 */
	public static void setField(DataPublisherConfiguration publisherConfiguration, List<Map<String, Object>> data,
			X2BaseBean bean,
			String column) throws Exception {
		BeanTablePath table = BeanTablePath.getTable(bean.getClass());
		BeanColumnPath beanColumnPath = BeanPathUtils.getColumn(table, column);
		setField(publisherConfiguration, data, bean, beanColumnPath);
	}

	/**
	 * Collects data and writes it to the
	 * {@link FolderFile#setFile(byte[])} byte column. This method causes the following to occur:
	 * <ul>
	 * <li>The given data is written to a byte array buffer</li>
	 * <li>The byte array buffer is written to FolderFile</li>
	 * <li>The FolderFile's file extension is set to the configuration's attached file extension</li>
	 * <li>The FolderFile's filename is set when one is given</li>
	 * </ul>
	 * 
	 * @param folderFile FolderFile
	 * @param publisherConfiguration DataPublisherConfiguration<?>
	 * @param data List<Map<String,Object>>
	 * @param filename String
	 * @throws Exception exception
	 */
	public static void write(FolderFile folderFile,
			DataPublisherConfiguration publisherConfiguration,
			List<Map<String, Object>> data,
			String filename) throws Exception {
		if (folderFile == null)
			throw new NullPointerException();
		if (publisherConfiguration == null)
			throw new NullPointerException();
		if (data == null)
			throw new NullPointerException();

		byte[] byteData;
		try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream()) {
			try (DataPublisher publisher = publisherConfiguration.create(byteOut)) {
				publisher.publish(data.toArray(new Map[data.size()]));
			}
			// Read the bytes after the publisher is closed so that buffered output is included.
			byteData = byteOut.toByteArray();
		}

		folderFile.setFile(byteData);
		folderFile.setFileExtension(publisherConfiguration.getFileExtension());
		if (filename != null) {
			folderFile.setFilename(filename);
		}
	}

	/**
	 * Return a new FolderFile instance derived from the given data.
	 * 
	 * @param broker X2Broker
	 * @param publisherConfiguration DataPublisherConfiguration<?>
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
			PlainDate expireDate) throws Exception {
		if (broker == null)
			throw new NullPointerException();
		if (publisherConfiguration == null)
			throw new NullPointerException();
		if (data == null)
			throw new NullPointerException();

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
