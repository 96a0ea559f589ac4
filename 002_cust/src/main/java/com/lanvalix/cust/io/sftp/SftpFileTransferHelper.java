package com.lanvalix.cust.io.sftp;

import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.web.AppGlobals;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.x2dev.utils.FolderDoesNotExistException;
import com.x2dev.utils.FolderUtils;
import com.x2dev.utils.KeyValuePair;
import com.x2dev.utils.StringUtils;
import com.x2dev.utils.UniqueFolderNotCreatedException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Transfer files to and from an SFTP server.
 *
 */
public class SftpFileTransferHelper implements AutoCloseable {

    /** The Constant DIRECTION_SEND. */
    public static final int DIRECTION_SEND = 0;

    /** The Constant DIRECTION_RECEIVE. */
    public static final int DIRECTION_RECEIVE = 1;

    /** The Constant PARAM_PASSWORD. */
    public static final String PARAM_PASSWORD = "password";

    /** The Constant PARAM_PORT. */
    public static final String PARAM_PORT = "port";

    /** The Constant PARAM_SERVER. */
    public static final String PARAM_SERVER = "server";

    /** The Constant PARAM_USERID. */
    public static final String PARAM_USERID = "userId";

    private List<String> m_messages;
    private Collection<File> m_foldersToDelete;

    /**
     * Instantiates a new sftp file transfer helper.
     *
     * @param messages List<String> Messages
     */
    public SftpFileTransferHelper(List<String> messages) {
        if (messages == null) {
            m_messages = new ArrayList<String>();
        } else {
            m_messages = messages;
        }
        m_foldersToDelete = new ArrayList<File>();
    }

    /**
     * Gets the error message.
     *
     * @param exception the exception
     * @param message the message
     * @return String
     */
    protected String getErrorMessage(Exception exception, String message) {
        StringBuilder buffer = new StringBuilder(1024);
        buffer.append(message);
        buffer.append("\n");
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        exception.printStackTrace(printWriter);

        printWriter.flush();
        printWriter.close();

        buffer.append(stringWriter.getBuffer().toString());

        return buffer.toString();
    }

    /**
     * Gets the secure directory path.
     *
     * @param org Organization
     * @return String
     */
    protected static String getSecureDirectoryPath(Organization org) {
        String absolutePath = "";
        String deploymentId = org.getPersistenceKey().getDeploymentId();
        File secureRootDirectory = AppGlobals.getSecureRootDirectory(org, deploymentId);

        if (secureRootDirectory != null && secureRootDirectory.isDirectory()) {
            absolutePath = secureRootDirectory.getAbsolutePath() + File.separator;
        }

        return absolutePath;
    }

    /**
     * Returns True if the directory part of <code>path</code> points to a valid directory. The path
     * is written in the local file system format, for example:
     *
     * "user\log\nonexisting"
     *
     * For a remote directory, the path is split on backslashes and each sub-directory is navigated
     * to. For a local directory, File.isDirectory() is used.
     *
     * @param sftpClient ChannelSftp
     * @param path String
     * @param isRemote boolean, true if validating remote path, false if validating local path
     * @return boolean
     */
    protected boolean isValidDirectory(ChannelSftp sftpClient, String path, boolean isRemote) {
        boolean valid = false;
        String directoryPath = null;
        if (path != null) {
            KeyValuePair<String, String> pathElements = FolderUtils.getPathElements(path);
            directoryPath = pathElements.getKey();
            if (directoryPath != null) {
                File localDir = new File(directoryPath);

                /*
                 * Remote directory validation - The path is structured like a local directory. In
                 * order to check if valid path it must be split by "\" and attempted to navigate to
                 * each sub-directory.
                 */
                if (isRemote) {
                    try {
                        String newPath = localDir.getPath();
                        String[] directories = newPath.split("\\\\");
                        String originalDir = sftpClient.pwd();

                        // going to each folder of directory path
                        for (String dir : directories) {
                            sftpClient.cd(dir);
                        }

                        // returns to the original working directory
                        sftpClient.cd(originalDir);

                        valid = true;
                    } catch (SftpException sfe) {
                        // failed to navigate to directory path
                        m_messages.add(getErrorMessage(sfe, "Failed to navigate to " + directoryPath + "."));
                    }
                } else {
                    /*
                     * Local directory validation - Uses File.isDirectory() to check if valid path
                     */
                    try {
                        valid = (new File(directoryPath)).isDirectory();
                    } catch (SecurityException se) {
                        // cannot access local directory
                        m_messages.add(getErrorMessage(se, "Cannot access '" + directoryPath + "'. Read privilege missing."));
                    }
                }

            } else {
                // Assume valid when the path has no directory part
                valid = true;
            }
        }

        if (valid == false) {
            m_messages.add("Invalid " + (isRemote ? "remote" : "local") + " directory: " + directoryPath);
        }

        return valid;
    }

    /**
     * Returns True if <code>path</code> points to a file rather than a directory.
     *
     * @param sftpChannel Channel
     * @param path String
     * @param isRemote boolean, true if validating remote path, false if validating local path
     * @return boolean
     */
    protected boolean isValidFile(ChannelSftp sftpChannel, String path, boolean isRemote) {
        boolean valid = false;
        if (path != null) {
            if (isRemote) {
                try {
                    if (sftpChannel != null) {
                        SftpATTRS fileAttributes = sftpChannel.lstat(path);
                        if (fileAttributes != null && fileAttributes.isDir() == false) {
                            // file is valid if attributes not null & isDir() false
                            valid = true;
                        }
                    }
                } catch (SftpException sfe) {
                    // failed to retrieve file information
                    m_messages.add(getErrorMessage(sfe, "Failed to retrieve file attributes " + path + "."));
                }
            } else {
                // Opening file as local file
                try {
                    valid = (new File(path)).isFile();
                } catch (SecurityException se) {
                    // cannot access local file
                    m_messages.add(getErrorMessage(se, "Cannot access '" + path + "'. Read privilege missing."));
                }
            }
        }

        if (valid == false) {
            m_messages.add("Invalid " + (isRemote ? "remote" : "local") + " file: " + path);
        }

        return valid;
    }

    /**
     * Receive or send files over the SFTP connection.
     *
     * @param sftpClient - connected SFTP client
     * @param localFilePath - full path to the local file.
     * @param remoteFilePath - full path to the remote file.
     * @param direction - DIRECTION_SEND or DIRECTION_RECEIVE
     * @param org Organization
     * @return Size of the file transferred in bytes.
     * @throws IOException
     * @throws SftpException
     */
    public long transferFile(ChannelSftp sftpClient,
                             String localFilePath,
                             String remoteFilePath,
                             int direction,
                             Organization org)
            throws IOException,
            SftpException {
        if (direction == DIRECTION_SEND) {
            File file = new File(localFilePath);
            if (!file.exists()) {
                throw new IllegalArgumentException("The file \"" + localFilePath + "\" does not exist.");
            }
            // Remote file path represents a path up to and including a remote
            // destination
            // directory and an optional file name. To build the remote file path:
            // 1. If the remote file path is empty, use the local file name; else
            // 2. Use what is given.
            m_messages.add("Transfer mode: Send");

            // get local file name for use as remote file path
            String localFileName = FolderUtils.getPathElements(localFilePath).getValue();

            if (StringUtils.isEmpty(remoteFilePath)) {
                if (StringUtils.isEmpty(localFileName)) {
                    throw new IOException("No local or remote file name was provided.");
                }
                remoteFilePath = localFileName;
            }

            m_messages.add("Local File Name: " + localFileName);

            // Verify Local file path is valid
            if (!isValidFile(sftpClient, localFilePath, false)) {
                throw new IOException("Could not validate 'Send' operation. Local file not found");
            }

            // Verify Remote file path is valid
            if (!isValidDirectory(sftpClient, remoteFilePath, true)) {
                throw new IOException("Could not validate 'Send' operation. Unable to find or create remote file path "
                        + remoteFilePath);
            }

            m_messages.add("Remote File Path: " + remoteFilePath);

            sftpClient.put(localFilePath, remoteFilePath);
        } else if (direction == DIRECTION_RECEIVE) {
            // Local file path represents a path up to and including a local
            // destination
            // directory and an optional file name. To build the local file path:
            // 1. If the local file path is an existing directory, append the remote file name; else
            // 2. Use what is given.
            m_messages.add("Transfer mode: Receive");

            String fileName = null;
            if (new File(localFilePath).isDirectory()) {
                // get remote file name for appending to local file path
                fileName = FolderUtils.getPathElements(remoteFilePath).getValue();

                localFilePath = new File(localFilePath, fileName).getPath();
            } else {
                fileName = FolderUtils.getPathElements(localFilePath).getValue();
            }

            m_messages.add("Remote File Path: " + remoteFilePath);
            m_messages.add("Local File Name: " + fileName);

            // Verify Remote file path is valid
            if (!isValidFile(sftpClient, remoteFilePath, true)) {
                throw new IOException("Could not validate 'Receive' operation. File or path not found at remote location");
            }

            sftpClient.get(remoteFilePath, localFilePath);
        }

        return new File(localFilePath).length();
    }

    /**
     * Pulls files from an SFTP site.
     *
     * @param host Host name
     * @param userName User name
     * @param password Password
     * @param port Port
     * @param remoteFilePaths this is the array of remote file paths to transfer
     * @param org Organization
     * @return Array of File
     * @throws FolderDoesNotExistException exception
     * @throws UniqueFolderNotCreatedException exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public File[] pullFiles(String host,
                            String userName,
                            String password,
                            int port,
                            String[] remoteFilePaths,
                            Organization org)
            throws FolderDoesNotExistException,
            UniqueFolderNotCreatedException,
            IOException {
        List<File> returnValue = new ArrayList<>();
        Session session = null;
        Channel channel = null;

        try {
            JSch ssh = new JSch();

            session = ssh.getSession(userName, host, port);
            session.setPassword(password);

            // Open channel session
            m_messages.add("Opening SSH connection...");
            session.connect();
            if (session.isConnected()) {
                channel = session.openChannel("sftp");
                channel.connect();

                ChannelSftp sftp = (ChannelSftp) channel;

                String baseImportDir = "";
                File baseImportDirFile = null;

                if (AppGlobals.getSchedulerUseSecure()) {
                    baseImportDir = getSecureDirectoryPath(org);
                }

                if (!StringUtils.isEmpty(baseImportDir)) {
                    baseImportDirFile = new File(baseImportDir);
                }

                File tempDir = FolderUtils.createUniqueFolder(baseImportDirFile);
                m_foldersToDelete.add(tempDir);

                for (String remoteFilePath : remoteFilePaths) {
                    m_messages.add("Starting file transfer \"" + remoteFilePath + "\"...");

                    String fileName = remoteFilePath;
                    if (remoteFilePath.contains("/")) {
                        fileName = remoteFilePath.substring(remoteFilePath.lastIndexOf('/') + 1);
                    }
                    File file = new File(tempDir, fileName);

                    long fileSize = transferFile(sftp, file.getAbsolutePath(), remoteFilePath, DIRECTION_RECEIVE, org);
                    returnValue.add(file);
                    m_messages.add("File transfer completed. Transfered " + fileSize + " bytes.");
                }
            }
        } catch (SftpException | JSchException e) {
            m_messages.add(getErrorMessage(e, "Failed to connect "));
        } finally {
            // Disconnect channel and session
            try {
                if (channel != null) {
                    channel.disconnect();
                }
            } catch (Exception e) {
                m_messages.add(getErrorMessage(e, "Failed to disconnect channel."));
            }
            try {
                if (session != null) {
                    session.disconnect();
                }
            } catch (Exception e) {
                m_messages.add(getErrorMessage(e, "Failed to disconnect session."));
            }
        }

        return returnValue.toArray(new File[returnValue.size()]);
    }

    /**
     * Open a connection to an SFTP server with supplied parameters.
     *
     * @param parameters Map<String,Object>
     * @param ssh JSch
     * @return Session
     * @throws JSchException exception
     */
    public Session createSession(Map<String, Object> parameters, JSch ssh) throws JSchException {
        String userName = (String) parameters.get(PARAM_USERID);

        String host = (String) parameters.get(PARAM_SERVER);

        String password = (String) parameters.get(PARAM_PASSWORD);

        int port = ((Integer) parameters.get(PARAM_PORT)).intValue();
        Session session = ssh.getSession(userName, host, port);
        session.setPassword(password);

        // Open channel session
        m_messages.add("Opening SSH connection...");
        session.connect();
        return session;
    }

    @Override
    public void close() throws IOException {
        for (File folderToDelete : m_foldersToDelete) {
            FileUtils.deleteDirectory(folderToDelete);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        this.close();
    }

}
