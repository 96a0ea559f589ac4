/*
 * Runs a procedure through a ToolJob against an in-memory broker and checks that what the
 * procedure's ToolLogger writes ends up in the details of the job's UserToolLog. The nested
 * procedure logs three messages and then closes the logger twice: a plain message, a keyed message
 * with parameters and a warning with a throwable. The test reads the log bean back by OID after
 * the job has run and searches its text. All beans share one random persistence key.
 */
package com.lanvalix.cust.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvalix.fsc.core.k12.beans.BeanManager;
import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.Report;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.beans.UserToolLog;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.k12.tools.procedures.ProcedureJavaSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;

import org.junit.Test;

/**
 * L19: a tool's logger writing into the tool's log.
 */
public class ToolLoggerTest {

    /**
     * A procedure that logs through a ToolLogger.
     */
    public static class LoggingProcedure extends ProcedureJavaSource {
        private static final long serialVersionUID = 1L;

        @Override
        protected void execute() throws Exception {
            // The logger is built from the running tool's broker and job, which is what ties its
            // output to this job's log.
            ToolLogger logger = new ToolLogger(getBroker(), getJob(), false);
            logger.info("Reading rows");
            // The test expects the key with the parameters Roster and 7 to come out as the
            // formatted sentence checked in testLogIntoToolLog, not as the raw key.
            logger.log(Level.INFO, "TLS-00104", new Object[] {"Roster", "7"});
            // A throwable passed with the message is expected on the line right after it, as its
            // class name and its message.
            logger.log(Level.WARNING, "Row skipped", new IllegalStateException("no name"));
            logger.close();
            // A second close must throw IllegalStateException; otherwise fail() throws an
            // AssertionError inside execute, which the test relies on surfacing through
            // job.getThrowable.
            try {
                logger.close();
                fail();
            } catch (IllegalStateException e) {
                // closed once only
            }
        }
    }

    @Test
    public void testLogIntoToolLog() throws Exception {
        // A fresh random key per run keeps these beans apart from beans saved under other keys.
        BeanManager.PersistenceKey key = new BeanManager.PersistenceKey("logger-" + UUID.randomUUID());
        PrivilegeSet privileges = new PrivilegeSet(key);
        ModelBroker broker = new ModelBroker(privileges);
        Organization organization = new Organization(key);
        broker.saveBeanForced(organization);
        User user = new User(key);
        broker.saveBeanForced(user);
        Report tool = new Report(key);
        tool.setName("Logger");
        broker.saveBeanForced(tool);
        // The job is given this file for its result; the test checks only the log.
        File result = new File(Files.createTempDirectory("logger").toFile(), "result.txt");

        // The procedure reads no parameters and no input file, so an empty map and null are
        // passed.
        ToolJob job = new ToolJob(tool, LoggingProcedure.class, broker, organization, user, privileges,
                new HashMap<>(), null, result);
        // The assertions right after this rely on run having finished the procedure and written
        // its log.
        job.run();
        assertNull(job.getThrowable());

        // The log is fetched from the broker by OID, so the details checked are those of the bean
        // the broker holds.
        UserToolLog log = (UserToolLog) broker.getBeanByOid(UserToolLog.class,
                job.getJobLogManager().getUserToolLog().getOid());
        String details = log.getLogDetails();
        // Each check passes the whole details text as its message, so a failure prints the log.
        assertTrue(details, details.contains("Reading rows"));
        assertTrue(details, details.contains("Data prepared for tool Roster (job 7)."));
        // The level name of the warning call is expected to appear in the text.
        assertTrue(details, details.contains("WARNING"));
        assertTrue(details, details.contains("Row skipped\njava.lang.IllegalStateException: no name"));
    }
}
