/*
 * Stand-in for the Java debugger plug-in's VM manager provider (the plug-in is served by no
 * registry): hands out the one manager that holds the VMs the debugger is attached to.
 */
package com.microsoft.java.debug.plugin.internal;

import com.microsoft.java.debug.core.adapter.IVirtualMachineManagerProvider;
import com.sun.jdi.VirtualMachineManager;

public class JdtVirtualMachineManagerProvider implements IVirtualMachineManagerProvider {

	static final JdtVirtualMachineManager MANAGER = new JdtVirtualMachineManager();

	@Override
	public VirtualMachineManager getVirtualMachineManager() {
		return MANAGER;
	}
}
