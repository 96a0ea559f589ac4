package com.lanvalix.cust.reports;

import com.lanvalix.cust.io.importer.BrokerSaveListener;

/**
 * Registers and unregisters listeners that are notified of auditable saves.
 *
 */
public interface SaveAuditListener {
    public void addSaveAuditListener(BrokerSaveListener bsl);

    public void removeSaveAuditListener(BrokerSaveListener bsl);
}
