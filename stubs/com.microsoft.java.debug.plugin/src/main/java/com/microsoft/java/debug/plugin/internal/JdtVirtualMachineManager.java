/*
 * Stand-in for the Java debugger plug-in's VM manager (the plug-in is served by no registry):
 * Eclipse JDI's manager, with the list of the VMs the debugger keeps itself.
 */
package com.microsoft.java.debug.plugin.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdi.internal.VirtualMachineManagerImpl;

import com.sun.jdi.VirtualMachine;

public class JdtVirtualMachineManager extends VirtualMachineManagerImpl {

	/** The attached VMs, changed and read while holding the list's lock. */
	final List<VirtualMachine> connectedVMs = new ArrayList<>();
}
