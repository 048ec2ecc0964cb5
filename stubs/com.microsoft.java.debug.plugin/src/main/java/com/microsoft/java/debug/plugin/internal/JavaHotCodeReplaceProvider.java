/*
 * Stand-in for the Java debugger plug-in's hot code replace provider (the plug-in is served by no
 * registry): a workspace listener that holds the debug session of its VM and replaces no code.
 */
package com.microsoft.java.debug.plugin.internal;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;

import com.microsoft.java.debug.core.IDebugSession;

public class JavaHotCodeReplaceProvider implements IResourceChangeListener {

	final IDebugSession currentDebugSession;

	JavaHotCodeReplaceProvider(IDebugSession session) {
		currentDebugSession = session;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
	}
}
