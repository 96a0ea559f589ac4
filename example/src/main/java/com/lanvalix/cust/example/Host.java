package com.lanvalix.cust.example;

import com.lanvalix.cust.io.importer.CsvRowImporter;
import com.lanvalix.fsc.core.k12.beans.BeanManager.PersistenceKey;
import com.lanvalix.fsc.core.k12.beans.Organization;
import com.lanvalix.fsc.core.k12.beans.Person;
import com.lanvalix.fsc.core.k12.beans.User;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ModelBroker;
import com.lanvalix.fsc.core.k12.business.PrivilegeSet;
import com.lanvalix.fsc.core.k12.tools.Tool;
import com.lanvalix.fsc.core.k12.tools.ToolJavaSource;
import com.lanvalix.fsc.core.k12.tools.ToolJob;
import com.lanvalix.fsc.core.framework.persistence.BeanQuery;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Plays the host for the program's tools: builds an in-memory host (organization, user and a
 * broker holding the persons read from an input file), has the stand-in's {@link ToolJob} run a
 * tool, and prints where the result went and what the broker holds afterwards.
 * <p>
 * Usage: <code>Host JOB [input file] [key=value ...]</code>; the result goes to the folder named
 * by the system property <code>cust.example.out</code> (default <code>example-output</code>).
 */
public class Host {
    /** The jobs by name (T1 ... T20). */
    public static final Map<String, Job> JOBS = new TreeMap<>();

    static {
        ToolJobsPart1.register(JOBS);
        ToolJobsPart2.register(JOBS);
    }

    private final ModelBroker m_broker;
    private final Organization m_organization;
    private final User m_user;
    private final PrivilegeSet m_privilegeSet;
    private final File m_outputFolder;

    /**
     * Builds a new in-memory host: its own district (brokers of other hosts don't see its beans),
     * an organization and a user.
     *
     * @param outputFolder where result files go
     */
    public Host(File outputFolder) {
        PersistenceKey key = new PersistenceKey("example-" + UUID.randomUUID());
        m_privilegeSet = new PrivilegeSet(key);
        m_broker = new ModelBroker(m_privilegeSet);
        m_organization = new Organization(key);
        m_organization.setId("DIST");
        m_organization.setName("Example District");
        m_broker.saveBeanForced(m_organization);
        m_user = new User(key);
        m_user.setLoginName("admin");
        m_user.setNameView("Admin, Example");
        m_user.setOrganization1Oid(m_organization.getOid());
        m_broker.saveBeanForced(m_user);
        m_outputFolder = outputFolder;
        m_outputFolder.mkdirs();
    }

    /**
     * Saves one person per row of a CSV file whose header row names person properties (e.g.
     * <code>firstName,lastName,email01</code>).
     *
     * @param csv the file
     * @return the persons saved
     * @throws Exception when the file can't be read
     */
    public List<Person> loadPersons(File csv) throws Exception {
        List<Person> persons = new ArrayList<>();
        try (CsvRowImporter importer = new CsvRowImporter(csv)) {
            List<String> header = new ArrayList<>();
            importer.nextRow(header);
            List<String> row = new ArrayList<>();
            while (importer.nextRow(row)) {
                Person person = (Person) X2BaseBean.newInstance(Person.class, getPersistenceKey());
                for (int i = 0; i < header.size() && i < row.size(); i++) {
                    person.setFieldValueByBeanPath(header.get(i), row.get(i));
                }
                m_broker.saveBeanForced(person);
                persons.add(person);
                row.clear();
            }
        }
        return persons;
    }

    /**
     * Runs a tool the way the host does.
     *
     * @param toolClass the tool's Java source
     * @param tool the tool's bean (a Report or an ImportExportDefinition); saved here
     * @param parameters the tool's parameters
     * @param input the file to import, or null
     * @param resultName the result file's name (its extension sets the result format)
     * @return the job, run
     */
    public ToolJob runTool(Class<? extends ToolJavaSource> toolClass, Tool tool, Map<String, Object> parameters,
                           File input, String resultName) {
        m_broker.saveBeanForced((X2BaseBean) tool);
        ToolJob job = new ToolJob(tool, toolClass, m_broker, m_organization, m_user, m_privilegeSet,
                new LinkedHashMap<>(parameters), input, new File(m_outputFolder, resultName));
        job.run();
        if (job.getThrowable() != null) {
            job.getThrowable().printStackTrace();
        }
        return job;
    }

    /**
     * @return the persons the broker holds now
     */
    public Collection<Person> getPersons() {
        return m_broker.getCollectionByQuery(new BeanQuery(Person.class, new X2Criteria()));
    }

    /**
     * @return the broker
     */
    public ModelBroker getBroker() {
        return m_broker;
    }

    /**
     * @return the host's district key
     */
    public PersistenceKey getPersistenceKey() {
        return m_privilegeSet.getPersistenceKey();
    }

    /**
     * @return the organization
     */
    public Organization getOrganization() {
        return m_organization;
    }

    /**
     * @return the user running the jobs
     */
    public User getUser() {
        return m_user;
    }

    /**
     * @return the folder result files go to
     */
    public File getOutputFolder() {
        return m_outputFolder;
    }

    /**
     * Runs one job from the command line.
     *
     * @param args JOB [input file] [key=value ...]
     * @throws Exception when the job fails
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !JOBS.containsKey(args[0])) {
            System.err.println("usage: Host JOB [input file] [key=value ...]; jobs: " + JOBS.keySet());
            System.exit(2);
        }
        File input = null;
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            if (equals > 0) {
                parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
            } else {
                input = new File(args[i]);
            }
        }
        Host host = new Host(new File(System.getProperty("cust.example.out", "example-output")));
        File result = JOBS.get(args[0]).run(host, input, parameters);
        System.out.println("result: " + (result == null || !result.exists() ? "(none)" : result.getAbsolutePath()));
        Collection<Person> persons = host.getPersons();
        System.out.println("the broker holds " + persons.size() + " person(s)");
        int shown = 0;
        for (Person person : persons) {
            if (shown++ == 5) {
                System.out.println("  ...");
                break;
            }
            System.out.println("  " + person.getOid() + " " + person.getLastName() + ", " + person.getFirstName());
        }
        // the job and its logs are complete: a tool monitor's thread may still sleep until its next autosave
        System.exit(0);
    }
}
