/*
 * Renders one category of a bean audit log (added, updated or deleted records) as an HTML section.
 * writeHtml packs the page, the writer and a category-suffixed id into a parameter map and passes
 * it to the inherited generateOutput, which calls back into writeHeader, writeWarning,
 * createTableWriter and close to emit the markup. That map is the only channel between these
 * callbacks, so each one reads its page, writer and id from it.
 */
package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.IndentedPrintStream;
import com.lanvalix.cust.io.html.HtmlComponent;
import com.lanvalix.cust.io.html.HtmlImage;
import com.lanvalix.cust.io.html.HtmlPage;
import com.lanvalix.cust.io.html.HtmlTable;
import com.lanvalix.cust.util.Cell;
import com.lanvalix.cust.util.Key;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeanAuditHtmlComponent extends BeanAuditLogOutputGenerator implements HtmlComponent {
    /**
     * Typed keys into the untyped params map. writeHtml stores the page and writer before any
     * output, and sets KEY_ID per category.
     */
    protected static final Key<HtmlPage> KEY_HTML_PAGE = new Key<HtmlPage>("htmlPage", HtmlPage.class);
    protected static final Key<String> KEY_ID = new Key<String>("id", String.class);
    protected static final Key<IndentedPrintStream> KEY_WRITER = new Key<IndentedPrintStream>("writer", IndentedPrintStream.class);

    /**
     * Returns null when the log has no detail summary or the requested type has no oids, so
     * callers must skip a null component; e.g. a log with zero new oids asked for ADDED yields
     * null.
     */
    public static BeanAuditHtmlComponent create(BeanAuditLog log, BeanAuditLog.Type type) {
        if (!log.isDetailSummaryAvailable()) {
            return null;
        }

        BeanAuditHtmlComponent c = new BeanAuditHtmlComponent(log, type);
        if (c.newOidCount == 0 && type == BeanAuditLog.Type.ADDED) {
            return null;
        }
        if (c.modifiedOidCount == 0 && type == BeanAuditLog.Type.UPDATED) {
            return null;
        }
        if (c.deletedOidCount == 0 && type == BeanAuditLog.Type.DELETED) {
            return null;
        }

        return c;
    }

    public BeanAuditHtmlComponent(BeanAuditLog log, BeanAuditLog.Type type) {
        super(log, type);
    }

    protected void writeWarning(Map params, int oidCount, int recordCount) {
        NumberFormat format = NumberFormat.getInstance();
        // Oids beyond what the log kept: 1,200 oids with 1,000 recorded gives 200 omitted, which
        // picks the plural sentence below.
        int extra = oidCount - recordCount;

        String msg = " I only recorded up to " + format.format(recordCount) + " " + type.adjective
            + " records before I reached this log's capacity,";
        if (extra == 1) {
            msg += " so there is " + format.format(extra) + " " + type.adjective + " record I did <i>not</i> include in this table.";
        } else {
            msg += " so there are " + format.format(extra) + " " + type.adjective + " records I did <i>not</i> include in this table.";
        }

        HtmlPage page = KEY_HTML_PAGE.get(params);
        IndentedPrintStream writer = KEY_WRITER.get(params);
        writer.println("<div class=\"Results\">");
        writer.println(HtmlImage.WARNING_16.getHtml(page));
        // The closing tag is appended to the message so the warning div opened above ends on the
        // same printed line.
        msg += "</div>";
        writer.println(msg);
    }

    protected void writeHeader(Map params) {
        IndentedPrintStream writer = KEY_WRITER.get(params);
        // This div is left open here and only ends when close prints the matching closing tag.
        writer.println("<div class=\"Results\" id=" + type.divID + ">");
        type.getHeader(log).writeHtml(null, false, true, writer);
    }

    public void close(Map params) {
        IndentedPrintStream writer = KEY_WRITER.get(params);
        writer.println("</div>");
    }

    protected TableWriter createTableWriter(final Map params) {
        return new TableWriter() {
            // Rows collect in memory, and nothing is written until close, which reads the page, id
            // and writer from the params captured when the writer was created.
            HtmlTable table = new HtmlTable();

            public void setCaption(String caption) {
                table.setCaption(caption);
            }

            public void append(List<Cell> cells) {
                table.append(cells);
            }

            public void close() {
                HtmlPage page = KEY_HTML_PAGE.get(params);
                String id = KEY_ID.get(params);
                IndentedPrintStream writer = KEY_WRITER.get(params);
                table.writeHtml(page, id, writer);
            }
        };
    }

    public void installDependencies(HtmlPage htmlWriter) {
        HtmlImage.WARNING_16.installDependencies(htmlWriter);
    }

    public void writeHtml(HtmlPage page, String id, IndentedPrintStream writer) {
        Map params = new HashMap();
        KEY_HTML_PAGE.put(params, page);
        KEY_WRITER.put(params, writer);
        try {
            // Only the branch matching this component's type can run, so generateOutput is called
            // at most once per writeHtml; the suffix keeps table ids distinct across categories on
            // one page.
            if ((newOidCount > 0) && (type == BeanAuditLog.Type.ADDED)) {
                KEY_ID.put(params, id + ".added");
                generateOutput(params);
            }
            if ((modifiedOidCount > 0) && (type == BeanAuditLog.Type.UPDATED)) {
                KEY_ID.put(params, id + ".updated");
                generateOutput(params);
            }
            if ((deletedOidCount > 0) && (type == BeanAuditLog.Type.DELETED)) {
                KEY_ID.put(params, id + ".deleted");
                generateOutput(params);
            }
        } catch (IOException e) {
            // writeHtml declares no checked exceptions, so an IOException from generateOutput is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

}
