/*
 * Deprecated alias that exposes the tables package's column-family permissions class under this
 * package.
 */
package com.galvitor.fs.hbase;

@Deprecated
public class CFPermissions extends com.galvitor.fs.tables.CFPermissions {
    public CFPermissions(String cfname){
        super(cfname);
    }
}
