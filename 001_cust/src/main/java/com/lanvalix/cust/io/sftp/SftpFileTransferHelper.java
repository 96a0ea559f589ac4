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
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Handles Sftp file transfer requests.
 *
 */
public class SftpFileTransferHelper implements AutoCloseable {

    /**
     * Send indicator.
     */
    public static final int DIRECTION_SEND = 0;

    /**
     * Receive indicator.
     */
    public static final int DIRECTION_RECEIVE = 1;

    /**
     * The Constant PARAM_PASSWORD.
     */
    public static final String PARAM_PASSWORD = "password";

    /**
     * The Constant PARAM_PORT.
     */
    public static final String PARAM_PORT = "port";

    /**
     * The Constant PARAM_SERVER.
     */
    public static final String PARAM_SERVER = "server";

    /**
     * The Constant PARAM_USERID.
     */
    public static final String PARAM_USERID = "userId";

    /**
     * Temp folders that have been created, but not yet deleted.
     */
    private Collection<File> m_foldersToDelete;

    /**
     * A place for informational messages to be placed in support of file transfer.
     */
    private List<String> m_messages;

    /**
     * Constructor that requires passing the messages list.
     *
     * @param messages List
     */
    public SftpFileTransferHelper(List<String> messages) {
        // A null list gets a private one; otherwise messages are appended to the caller's list,
        // which the caller can read after each call.
        if (messages == null) {
            m_messages = new ArrayList<String>();
        } else {
            m_messages = messages;
        }

        m_foldersToDelete = new ArrayList<File>();
    }

    /**
     * Returns a String representation of the supplied Exception.
     *
     * @param exception Exception
     * @param messagePrefix String
     * @return String
     */
    protected String getErrorMessage(Exception exception, String messagePrefix) {
        // The result is the prefix, a newline, then the full stack trace of the exception.
        StringBuilder buffer = new StringBuilder(1024);

        buffer.append(messagePrefix);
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
     * Gets the secure directory path for the provided organization
     *
     * @param org Organization
     * @return the secure directory path with a trailing separator, or an empty string
     */
    protected static String getSecureDirectoryPath(Organization org) {
        String currentJobDirectory = "";
        String deploymentId = org.getPersistenceKey().getDeploymentId();
        File secureFile = AppGlobals.getSecureRootDirectory(org, deploymentId);

        // An empty string is returned when no secure root exists or it is not a directory, so
        // callers test for empty rather than null.
        if ((secureFile != null) && secureFile.isDirectory()) {
            currentJobDirectory = secureFile.getAbsolutePath() + File.separator;
        }

        return currentJobDirectory;
    }

    /**
     * Tests whether the directory part of a path is accessible, either on the remote server or
     * locally.
     *
     * @param sftpClient ChannelSftp
     * @param path String
     * @param isRemote boolean
     * @return true if the path is valid
     */
    protected boolean isValidDirectory(ChannelSftp sftpClient, String path, boolean isRemote) {
        boolean valid = false;
        String directoryPath = null;

        if (path != null) {
            KeyValuePair<String, String> pathElements = FolderUtils.getPathElements(path);

            directoryPath = pathElements.getKey();
            if (directoryPath != null) {
                File localDir = new File(directoryPath);

                if (isRemote) {
                    /*
                     * Read remote file/directory
                     */
                    try {

                        // Every cd below changes the channel's working directory, so the starting
                        // directory is saved and restored in the finally block; later relative
                        // paths on the same channel would otherwise resolve from the probed
                        // directory.
                        String startDir = sftpClient.pwd();
                        String newPath = localDir.getPath();
                        String[] directories = newPath.split(Pattern.quote(File.separator));

                        // Walking one segment at a time proves each level exists and can be
                        // entered. A leading empty segment means an absolute path, so it goes to
                        // the root first; empty segments elsewhere, as from doubled separators,
                        // are skipped.
                        try {
                            for (int i = 0; i < directories.length; i++) {
                                if (!directories[i].isEmpty()) {
                                    sftpClient.cd(directories[i]);
                                } else if (i == 0) {
                                    sftpClient.cd("/");
                                }
                            }
                        } finally {
                            sftpClient.cd(startDir);
                        }

                        // Reached only when every cd and the restoring cd succeeded; a failure in
                        // either goes to the catch and leaves the path invalid.
                        valid = true;
                    } catch (SftpException sfe) {
                        m_messages.add(getErrorMessage(sfe, "Failed to navigate to " + directoryPath + "."));
                    }
                } else {
                    /*
                     * Read local file/directory
                     */
                    try {
                        valid = new File(directoryPath).isDirectory();
                    } catch (SecurityException se) {
                        m_messages.add(
                                getErrorMessage(se, "Cannot access '" + directoryPath + "'. Read privilege missing."));
                    }
                }
            } else {
                // A path with no directory part names something in the current remote or local
                // directory, which needs no check.
                valid = true;
            }

        }

        // A null path also ends here and is reported with a null directory.
        if (!valid) {
            m_messages.add("Invalid " + (isRemote ? "remote" : "local") + " directory: " + directoryPath);
        }

        return valid;
    }

    /**
     * Tests whether a path denotes an accessible regular file, either on the remote server or
     * locally.
     *
     * @param sftpChannel ChannelSftp
     * @param path String
     * @param isRemote boolean
     * @return true if the path is valid
     */
    protected boolean isValidFile(ChannelSftp sftpChannel, String path, boolean isRemote) {
        boolean valid = false;

        if (path != null) {
            if (isRemote) {
                /*
                 * Read remote file/directory
                 */
                try {
                    if (sftpChannel != null) {
                        // lstat does not follow symbolic links, so a link counts as a file here
                        // even when it points to a directory. A null channel leaves a remote path
                        // invalid.
                        SftpATTRS fileAttributes = sftpChannel.lstat(path);
                        if (fileAttributes != null && !fileAttributes.isDir()) {
                            valid = true;
                        }
                    }

                } catch (SftpException sfe) {
                    m_messages.add(getErrorMessage(sfe, "Failed to retrieve file attributes " + path + "."));
                }
            } else {
                /*
                 * Read local file/directory
                 */
                try {
                    valid = new File(path).isFile();
                } catch (SecurityException se) {
                    m_messages.add(getErrorMessage(se, "Cannot access '" + path + "'. Read privilege missing."));
                }
            }
        }

        if (!valid) {
            m_messages.add("Invalid " + (isRemote ? "remote" : "local") + " file: " + path);
        }

        return valid;
    }

    /**
     * Execute file transfer.
     *
     * @param sftpClient ChannelSftp
     * @param localFilePath String
     * @param remoteFilePath String
     * @param direction int
     * @param org Organization
     * @return long
     * @throws IOException I/O related exception
     * @throws SftpException Exception related to SFTP request
     */
    public long transferFile(ChannelSftp sftpClient,
                             String localFilePath,
                             String remoteFilePath,
                             int direction,
                             Organization org)
            throws IOException, SftpException {
        if (direction == DIRECTION_SEND) {
            File file = new File(localFilePath);
            if (!file.exists()) {
                throw new IllegalArgumentException("The file \"" + localFilePath + "\" does not exist.");
            }

            m_messages.add("Transfer mode: Send");

            String localFileName = FolderUtils.getPathElements(localFilePath).getValue();

            // With no remote path the file keeps its local name and goes to the remote working
            // directory, e.g. "/tmp/out/a.csv" is sent as "a.csv".
            if (StringUtils.isEmpty(remoteFilePath)) {
                if (StringUtils.isEmpty(localFileName)) {
                    throw new IOException("No local or remote file name was provided.");
                }

                remoteFilePath = localFileName;
            }

            m_messages.add("Local File Name: " + localFileName);

            if (!isValidFile(sftpClient, localFilePath, false)) {
                throw new IOException("Could not validate 'Send' operation. Local file not found");
            }

            if (!isValidDirectory(sftpClient, remoteFilePath, true)) {
                throw new IOException("Could not validate 'Send' operation. Unable to find or create remote file path "
                        + remoteFilePath);
            }

            m_messages.add("Remote File Path: " + remoteFilePath);
            sftpClient.put(localFilePath, remoteFilePath);
        } else if (direction == DIRECTION_RECEIVE) {
            m_messages.add("Transfer mode: Receive");

            String fileName = null;

            /*
             * If the only provided value is a directory, then append the file name to the path
             */
            if (new File(localFilePath).isDirectory()) {
                fileName = FolderUtils.getPathElements(remoteFilePath).getValue();

                localFilePath = new File(localFilePath, fileName).getPath();
            } else {
                fileName = FolderUtils.getPathElements(localFilePath).getValue();
            }

            m_messages.add("Remote File Path: " + remoteFilePath);
            m_messages.add("Local File Name: " + fileName);

            if (!isValidFile(sftpClient, remoteFilePath, true)) {
                throw new IOException(
                        "Could not validate 'Receive' operation. File or path not found at remote location");
            }

            sftpClient.get(remoteFilePath, localFilePath);
        }

        // The size is always read from the local copy: the sent file, or the file just received.
        // An unknown direction transfers nothing and returns the local file's length, which is 0
        // when it does not exist.
        return new File(localFilePath).length();
    }

    /**
     * Establish an SFTP connection and pull files from a remote server via SFTP
     * 
     * @param host String
     * @param userName String
     * @param password String
     * @param port int
     * @param remoteFilePaths - Files to pull
     * @param org Organization
     * @return the local copies of the pulled files
     */
    public File[] pullFiles(String host,
                            String userName,
                            String password,
                            int port,
                            String[] remoteFilePaths,
                            Organization org)
            throws FolderDoesNotExistException, UniqueFolderNotCreatedException, IOException {
        List<File> retval = new ArrayList<File>();
        Session session = null;
        Channel channel = null;

        try {
            JSch ssh = new JSch();

            session = ssh.getSession(userName, host, port);
            session.setPassword(password);

            m_messages.add("Opening SSH connection...");
            session.connect();

            if (session.isConnected()) {
                channel = session.openChannel("sftp");
                channel.connect();

                ChannelSftp sftp = (ChannelSftp) channel;

                String baseImportDir = "";
                File baseImportDirFile = null;

                // With the secure scheduler option and an existing secure root, the temp folder
                // goes under that root; otherwise the null base is passed to createUniqueFolder.
                if (AppGlobals.getSchedulerUseSecure()) {
                    baseImportDir = getSecureDirectoryPath(org);
                }

                if (!StringUtils.isEmpty(baseImportDir)) {
                    baseImportDirFile = new File(baseImportDir);
                }

                File tempDir = FolderUtils.createUniqueFolder(baseImportDirFile);
                // The folder is registered before any transfer, so close removes it even if a
                // transfer fails. The returned files live in it and are gone once close runs.
                m_foldersToDelete.add(tempDir);

                for (String remoteFilePath : remoteFilePaths) {
                    m_messages.add("Starting file transfer \"" + remoteFilePath + "\"...");
                    // Only the part after the last '/' is used as the local name, e.g.
                    // "/out/a.csv" becomes "a.csv"; remote files with the same name overwrite each
                    // other here.
                    String fileName = remoteFilePath.contains("/")
                            ? remoteFilePath.substring(remoteFilePath.lastIndexOf('/') + 1)
                            : remoteFilePath;

                    File file = new File(tempDir, fileName);

                    long fileSize = transferFile(sftp, file.getAbsolutePath(), remoteFilePath, DIRECTION_RECEIVE, org);

                    retval.add(file);

                    m_messages.add("File transfer completed. Transfered " + fileSize + " bytes.");
                }
            }
        } catch (SftpException | JSchException e) {
            m_messages.add(getErrorMessage(e, "Failed to connect "));
        } finally {
            // Each disconnect has its own try so a failing channel disconnect does not stop the
            // session from being closed.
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

        return retval.toArray(new File[retval.size()]);
    }

    /**
     * Creates a new SFTP Session.
     *
     * @param parameters Map<String,Object>
     * @param ssh JSch
     * @return Session
     * @exception JSchException exception related to SSH connection
     */
    public Session createSession(Map<String, Object> parameters, JSch ssh) throws JSchException {
        String userName = (String) parameters.get(PARAM_USERID);
        String host = (String) parameters.get(PARAM_SERVER);
        String password = (String) parameters.get(PARAM_PASSWORD);
        // The port must be stored as an Integer; a missing port throws a NullPointerException and
        // another type throws a ClassCastException.
        int port = ((Integer) parameters.get(PARAM_PORT)).intValue();

        Session session = ssh.getSession(userName, host, port);
        session.setPassword(password);

        m_messages.add("Opening SSH connection...");
        session.connect();

        // The session is connected and owned by the caller, who must disconnect it.
        return session;
    }

    /**
     * Clean up the temporary folders used to contain the retrieved files.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        // A deletion that throws stops the loop, leaving later folders in place. The list is never
        // cleared, so a second close visits the same folders again.
        for (File folderToDelete : m_foldersToDelete) {
            FileUtils.deleteDirectory(folderToDelete);
        }
    }

    /**
     * finalizer to ensure clean up of temp folders.
     *
     * @throws Throwable exception
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Fallback for helpers that were never closed; the temp folders are then deleted only when
        // the collector finalizes this object.
        close();
    }
}
