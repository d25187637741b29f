// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.monitor.jvm;

import org.opensearch.core.common.unit.ByteSizeValue;

public class JvmInfo {

    private final Mem mem;

    public JvmInfo(long heapMaxBytes) {
        this.mem = new Mem(new ByteSizeValue(heapMaxBytes));
    }

    public Mem getMem() {
        return mem;
    }

    public static class Mem {

        private final ByteSizeValue heapMax;

        Mem(ByteSizeValue heapMax) {
            this.heapMax = heapMax;
        }

        public ByteSizeValue getHeapMax() {
            return heapMax;
        }
    }
}
