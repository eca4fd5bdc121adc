/*
 * Records, for one column family, which permissions apply and the expression attached to each,
 * both for the whole family and for individual column qualifiers. Family-level entries sit in a
 * flat map, and column-level entries sit in a nested map keyed by qualifier. The getters hand back
 * the live maps, so callers see later additions.
 */
package com.galvitor.fs.tables;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CFPermissions {

    String cfname;
    Map<String, String> cfPermissions;
    /**
     * Maps each qualifier to its own permission-to-expression map.
     */
    Map<String, Map<String, String>> colsPermissions;

    public CFPermissions(String cfname) {
        cfPermissions = new HashMap<String, String>();
        colsPermissions = new HashMap<String, Map<String, String>>();
        this.cfname = cfname;
    }

    public String getFamily() {
        return cfname;
    }

    public Map<String, String> getCfPermissions() {
        return cfPermissions;
    }

    public boolean hasCFPerm(String permission) {
        return cfPermissions.containsKey(permission);
    }

    public void addCFPermission(String permission, String expression) {
        cfPermissions.put(permission, expression);
    }

    public boolean hasColPerm(String qualifier, String permission) {
        // The containsKey check runs first, so get never returns null for an absent qualifier.
        return colsPermissions.containsKey(qualifier)
            && colsPermissions.get(qualifier).containsKey(permission);
    }

    public void addColPermission(String qualifier, String permission,
            String expression) {
        Map<String, String> colPermissions = colsPermissions.get(qualifier);
        // The inner map is created on the first permission for a qualifier; adding the same
        // permission again replaces its expression.
        if (colPermissions == null) {
            colPermissions = new HashMap<String, String>();
            colsPermissions.put(qualifier, colPermissions);
        }
        colPermissions.put(permission, expression);
    }

    public Map<String, String> getColPermission(String qualifier) {
        // Returns null for a qualifier that has no permissions.
        return colsPermissions.get(qualifier);
    }

    public Set<String> getColumnNames() {
        // This is the HashMap's key-set view, so it reflects columns added later.
        return colsPermissions.keySet();
    }

}
