/*
 * Stand-in for the JDT Language Server's IDelegateCommandHandler (the server is served by no
 * registry): the members its callers use.
 */
package org.eclipse.jdt.ls.core.internal;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/** Answers the workspace/executeCommand requests for the command ids it is registered under. */
public interface IDelegateCommandHandler {

	Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception;
}
