/*
 * Runs an Apache MINA SSHD server with an SFTP subsystem on the loopback address and tests
 * SftpFileTransferHelper against it. Each test gets a fresh server from startServer, with one
 * password login and a virtual file system rooted in a temporary folder. The remote helper seeds
 * files straight into that folder, and read checks what arrived. startServer and stopServer also
 * save and restore the JVM-wide JSch host key setting, because JSch configuration is static.
 * pullFiles covers pulling into a temporary folder and a failed login. sendAndReceive covers
 * transferFile in both directions, with its path checks.
 */
package com.lanvalix.cust.io.sftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File transfers with an SFTP server (Apache MINA SSHD) on this machine.
 */
public class SftpFileTransferHelperTest {
    /**
     * Holds both the server's root folder and the local files; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private SshServer m_server;
    private File m_remoteRoot;
    /**
     * The StrictHostKeyChecking value JSch had before this test, put back in stopServer.
     */
    private String m_hostKeyChecking;

    /**
     * The old BouncyCastle that itext brings lacks what SSHD would take from it: SSHD uses the JDK's providers.
     */
    @BeforeClass
    public static void useJdkSecurity() {
        // The property must be set before any SSHD server is built, so it goes in a static
        // @BeforeClass method that runs once before the tests.
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
    }

    @Before
    public void startServer() throws IOException {
        m_remoteRoot = m_folder.newFolder("remote");
        m_server = SshServer.setUpDefaultServer();
        m_server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which the tests read back from
        // m_server.getPort() after start.
        m_server.setPort(0);
        m_server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user "sis" with password "secret" can log in; pullFiles sends "wrong" to force a
        // failed connection.
        m_server.setPasswordAuthenticator((user, password, session) -> "sis".equals(user) && "secret".equals(password));
        m_server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Remote paths resolve inside m_remoteRoot: "in/grades.csv" is m_remoteRoot/in/grades.csv,
        // and "/out/abs.csv" is m_remoteRoot/out/abs.csv.
        m_server.setFileSystemFactory(new VirtualFileSystemFactory(m_remoteRoot.toPath()));
        m_server.start();
        // the host accepts the server's key the way its deployment configures JSch
        m_hostKeyChecking = JSch.getConfig("StrictHostKeyChecking");
        // JSch.setConfig changes a static table, so this setting reaches every JSch instance in
        // the JVM until stopServer restores the saved value.
        JSch.setConfig("StrictHostKeyChecking", "no");
    }

    @After
    public void stopServer() throws IOException {
        JSch.setConfig("StrictHostKeyChecking", m_hostKeyChecking);
        m_server.stop(true);
    }

    /**
     * Writes a file straight into the server's root, creating missing parent folders, so a test
     * can seed nested paths or create an empty remote folder with a ".keep" file.
     */
    private File remote(String path, String text) throws IOException {
        File file = new File(m_remoteRoot, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * L14: files are pulled from the server into a temporary folder, which close() removes.
     */
    @Test
    public void pullFiles() throws Exception {
        remote("in/grades.csv", "id,grade\n1,A\n");
        remote("roster.csv", "id\n1\n");
        List<String> messages = new ArrayList<>();
        File[] files;
        try (SftpFileTransferHelper helper = new SftpFileTransferHelper(messages)) {
            // The files come back in the order the paths were requested, each named by the last
            // segment of its remote path.
            files = helper.pullFiles("127.0.0.1", "sis", "secret", m_server.getPort(),
                    new String[] {"in/grades.csv", "roster.csv"}, null);
            assertEquals(messages.toString(), 2, files.length);
            assertEquals("grades.csv", files[0].getName());
            assertEquals("id,grade\n1,A\n", read(files[0]));
            assertEquals("id\n1\n", read(files[1]));
            // One message is added per file. 13 is the size of grades.csv alone: "id,grade\n" is 9
            // bytes and "1,A\n" is 4.
            assertTrue(messages.contains("File transfer completed. Transfered 13 bytes."));
        }
        // Closing the helper in try-with-resources deleted the temporary folder holding the pulled
        // files.
        assertFalse(files[0].getParentFile().exists());

        messages.clear();
        try (SftpFileTransferHelper helper = new SftpFileTransferHelper(messages)) {
            // A failed login makes pullFiles return an empty array instead of throwing; the reason
            // is only in the last message.
            assertEquals(0, helper.pullFiles("127.0.0.1", "sis", "wrong", m_server.getPort(),
                    new String[] {"roster.csv"}, null).length);
        }
        assertTrue(messages.toString(), messages.get(messages.size() - 1).startsWith("Failed to connect"));
    }

    /**
     * Sending and receiving over a session of createSession: paths are checked on both sides first.
     */
    @Test
    public void sendAndReceive() throws Exception {
        File local = m_folder.newFile("upload.csv");
        Files.write(local.toPath(), "a,b\n".getBytes(StandardCharsets.UTF_8));
        // The remote "out" folder must exist before sending, so a placeholder file creates it.
        remote("out/.keep", "");
        remote("in/report.txt", "report");
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(SftpFileTransferHelper.PARAM_SERVER, "127.0.0.1");
        parameters.put(SftpFileTransferHelper.PARAM_PORT, m_server.getPort());
        parameters.put(SftpFileTransferHelper.PARAM_USERID, "sis");
        parameters.put(SftpFileTransferHelper.PARAM_PASSWORD, "secret");
        List<String> messages = new ArrayList<>();
        SftpFileTransferHelper helper = new SftpFileTransferHelper(messages);
        // createSession reads the server, port, user ID and password from the map; the session it
        // returns is used at once to open the channel.
        Session session = helper.createSession(parameters, new JSch());
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        try {
            sftp.connect();
            int send = SftpFileTransferHelper.DIRECTION_SEND;
            // transferFile returns the number of bytes moved, which is 4 for "a,b\n".
            assertEquals(4, helper.transferFile(sftp, local.getPath(), "out/upload.csv", send, null));
            assertEquals("a,b\n", read(new File(m_remoteRoot, "out/upload.csv")));
            remote("outbox/term1/.keep", "");
            helper.transferFile(sftp, local.getPath(), "outbox/term1/grades.csv", send, null);
            helper.transferFile(sftp, local.getPath(), "outbox/upload.csv", send, null);
            assertEquals("a,b\n", read(new File(m_remoteRoot, "outbox/term1/grades.csv")));
            assertEquals("a,b\n", read(new File(m_remoteRoot, "outbox/upload.csv")));
            // An empty remote path puts the file in the channel's current folder, under the local
            // file's name.
            helper.transferFile(sftp, local.getPath(), "", send, null);
            assertEquals("a,b\n", read(new File(m_remoteRoot, "upload.csv")));
            try {
                // The remote parent folder is checked first. A missing folder throws IOException
                // and adds "Invalid remote directory: " with the folder name to the messages.
                helper.transferFile(sftp, local.getPath(), "nowhere/upload.csv", send, null);
                fail("sent into a folder the server does not have");
            } catch (IOException expected) {
                assertTrue(messages.contains("Invalid remote directory: nowhere"));
            }
            try {
                // A missing local file is refused with IllegalArgumentException, not IOException.
                helper.transferFile(sftp, new File(m_folder.getRoot(), "none.csv").getPath(), "out/none.csv", send, null);
                fail("sent a file that does not exist");
            } catch (IllegalArgumentException expected) {
                // refused before any transfer
            }

            int receive = SftpFileTransferHelper.DIRECTION_RECEIVE;
            File into = m_folder.newFolder("received");
            // A local path ending in the separator is a folder, and the file keeps its remote
            // name; "report" is 6 bytes.
            assertEquals(6, helper.transferFile(sftp, into.getPath() + File.separator, "in/report.txt", receive, null));
            assertEquals("report", read(new File(into, "report.txt")));
            try {
                // A missing remote file throws IOException with a message, and the check below
                // shows no empty local file is left behind.
                helper.transferFile(sftp, into.getPath() + File.separator, "in/missing.txt", receive, null);
                fail("received a file the server does not have");
            } catch (IOException expected) {
                assertTrue(messages.contains("Invalid remote file: in/missing.txt"));
            }
            assertFalse(new File(into, "missing.txt").exists());
            File into2 = m_folder.newFolder("received2");
            // A local path naming an existing folder without a trailing separator still receives
            // the file under its remote name.
            helper.transferFile(sftp, into2.getPath(), "in/report.txt", receive, null);
            assertEquals("report", read(new File(into2, "report.txt")));
            // After changing the channel's folder, an absolute remote path still lands under the
            // root. The check on pwd shows transferFile leaves the channel's working folder as it
            // found it.
            sftp.cd("outbox");
            helper.transferFile(sftp, local.getPath(), "/out/abs.csv", send, null);
            assertEquals("a,b\n", read(new File(m_remoteRoot, "out/abs.csv")));
            assertEquals("/outbox", sftp.pwd());
        } finally {
            // Runs even when an assertion fails, so no connection stays open to the server that
            // stopServer shuts down.
            sftp.disconnect();
            session.disconnect();
        }
    }
}
