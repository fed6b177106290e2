// Stands in for the ANT+ plugin library (a device SDK): closing it releases the access it was handed with.
package com.dsi.ant.plugins.antplus.pccbase;

import java.util.List;

public class PccReleaseHandle<T extends AntPluginPcc> {
    private final List<T> accesses;
    private final T pcc;

    PccReleaseHandle(List<T> accesses, T pcc) {
        this.accesses = accesses;
        this.pcc = pcc;
    }

    public void close() {
        accesses.remove(pcc);
    }
}
