/*
 * Support flag read from the modules payload's current object; it defaults to 1.
 */
package cn.dradeno.like3phone.bean.sysModule;

public class SysModulesCurrent {
    private int supported = 1;

    public int getSupported() {
        return supported;
    }
}
