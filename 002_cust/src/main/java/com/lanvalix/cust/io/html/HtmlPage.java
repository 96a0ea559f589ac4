package com.lanvalix.cust.io.html;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.JarResourceDataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An object that represents an HTML page. Components and dependency resources are collected and
 * the whole document is written when the page is closed.
 */
public class HtmlPage implements AutoCloseable {

    /** The encoding as specified in the HTML file. */
    public static final String ENCODING = "UTF-8";
    // Script providing the toolTip functions used by table cells with comments
    public static final DependencyResource TOOLTIP_JS = new DependencyResource(new JarResourceDataSource(HtmlPage.class, "tooltip.js"));

    /** An HTML component with a computed ID. */
    private static class HtmlComponentWrapper {
        final HtmlComponent comp;
        final String id;

        HtmlComponentWrapper(String id, HtmlComponent c) {
            this.id = id;
            comp = c;
        }
    }

    protected List<HtmlComponentWrapper> components = new ArrayList<>();
    protected Set<String> reservedIDs = new HashSet<>();
    protected OutputStream out;
    protected String pageTitle;

    protected Collection<DependencyResource> resources = new LinkedHashSet<DependencyResource>();

    public HtmlPage(File file, String pageTitle) throws FileNotFoundException {
        this(new FileOutputStream(file), pageTitle);
    }

    public HtmlPage(OutputStream out, String pageTitle) {
        this.out = out;

        setPageTitle(pageTitle);
    }

    /**
     * Returns the title of this page.
     *
     * @return String
     */
    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * This is the string that appears in the document's "title" tag. Must not be null.
     *
     * @param pageTitle String
     */
    public void setPageTitle(String pageTitle) {
        if (null == pageTitle)
            throw new NullPointerException();

        this.pageTitle = pageTitle;
    }

    /**
     * Add a component to the body of the html document with a systemgenerated id.
     */
    public synchronized String add(HtmlComponent newComponent) {
        return add(null, newComponent);
    }

    /**
     * Add the dependency to the head section of the html document.
     * @param newResources resources to add
     */
    public synchronized void add(DependencyResource... newResources) {
        for (DependencyResource r : newResources) {
            resources.add(r);
        }
    }

    /**
     * Add a component to the body of the html document.
     * @param requestedID Unique id of the html component to place in the document, or null
     *        for an auto-generated one.
     * @param component the component to place in the document
     * @return the new html component's ID
     */
    public synchronized String add(String requestedID, HtmlComponent component) {

        // Clean up inputs
        if (requestedID == null) {
            requestedID = "id";
        }
        String uniqueID = getUniqueID(requestedID);

        if (component == null) {
            //we don't actually have a component to add - this will block ids
            //for future components
            this.reserveId(uniqueID);
        } else {
            components.add(new HtmlComponentWrapper(uniqueID, component));
        }
        return uniqueID;
    }

    /**
     * Returns an ID based on the id provided that is unique to the page. The id will be appended
     * with -1, -2, etc. until there is a unique one.
     */
    protected synchronized String getUniqueID(String requestedID) {
        String id = requestedID;
        int ctr = 1;
        while (containsID(id)) {
            id = requestedID + "-" + (ctr++);
        }
        return id;
    }

    /**
     * Returns true if the given ID is reserved or can be found on a component in this page
     */
    public synchronized boolean containsID(String id) {
        if (reservedIDs.contains(id))
            return true;

        for (HtmlComponentWrapper w : components) {
            if (w.id.equals(id))
                return true;
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        try (IndentedPrintStream writer = new IndentedPrintStream(out, true, ENCODING)) {

            // Initialize each of the components.
            for (int i = 0; i < components.size(); i++)
                components.get(i).comp.installDependencies(this);

            // Write out head of HTML document.
            writer.println("<!doctype html>");
            writer.println("<html lang=\"en\">");
            try {
                writer.printPush("<head>");
                try {
                    writeHead(writer);
                    writeDependencies(writer);
                } finally {
                    writer.printPop("</head>");
                }

                boolean containsToolTips = resources.contains(TOOLTIP_JS);
                // Write out body of HTML document.
                writer.printPush(containsToolTips ? "<body onload=\"initToolTips();\">" : "<body>");
                try {
                    writeBodyComponents(writer);
                    if (containsToolTips) {
                        writer.println("<div id=\"toolTipLayer\" style=\"position:absolute; visibility: hidden;left:0;right:0\"></div>");
                    }
                } finally {
                    writer.printPop("</body>");
                }
            } finally {
                writer.println("</html>");
            }
        }
    }

    /**
     * Writes the components in the body of the page.
     */
    protected void writeBodyComponents(IndentedPrintStream writer) {
        for (int i = 0; i < components.size(); i++) {
            HtmlComponentWrapper w = components.get(i);
            w.comp.writeHtml(this, w.id, writer);
        }
    }

    /**
     * Writes the contents of the head section of the page
     */
    protected void writeHead(IndentedPrintStream writer) {
        writer.println("<meta charset=\"" + ENCODING.toLowerCase() + "\">");
        writer.println("<title>" + pageTitle + "</title>");
    }

    /**
     * Writes the contents of the dependencies section of the head
     */
    protected void writeDependencies(IndentedPrintStream writer) {
        for (DependencyResource r : resources) {
            writer.println(r.getHtml());
        }
    }

    /**
     * If some sort of set operation determines that a component cannot be added at this time, it
     * should block the ID for the future component by calling this method.
     *
     * @param id the id to reserve; must not already be reserved
     */
    public void reserveId(String id) {
        boolean isUnique = reservedIDs.add(id);
        if (!isUnique) {
            throw new IllegalStateException("the id \"" + id + "\" is not unique");
        }
    }
}
