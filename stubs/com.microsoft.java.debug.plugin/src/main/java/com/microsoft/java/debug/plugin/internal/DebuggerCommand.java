/*
 * Stand-in for the Java debugger plug-in's debugging (the plug-in is served by no registry): the
 * part a user needs to reach a suspended thread, as delegate commands. It attaches to a debuggee's
 * JDWP socket with Eclipse JDI, runs the real java-debug core session on it, and writes each stop
 * (VM start, line breakpoint, exception, pause) as a notice line with its thread id, its reason
 * and a running stop number, which the inspection commands take as their generation.
 */
package com.microsoft.java.debug.plugin.internal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.ls.core.internal.CommandServer;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;

import com.microsoft.java.debug.core.DebugEvent;
import com.microsoft.java.debug.core.DebugSession;
import com.microsoft.java.debug.core.IDebugSession;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;

/**
 * debug.attach {host, port}; debug.breakpoint {port, className, line}; debug.continue {port,
 * threadId?} runs the thread until it runs, or without a thread the whole VM; debug.pause {port,
 * threadId}.
 */
public final class DebuggerCommand implements IDelegateCommandHandler {

	private static final Logger LOGGER = Logger.getLogger("java-debug");
	private static final AtomicLong STOPS = new AtomicLong();
	private static final Map<Integer, IDebugSession> SESSIONS = new ConcurrentHashMap<>();

	@Override
	public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
		Map<?, ?> params = (Map<?, ?>) arguments.get(0);
		int port = ((Number) params.get("port")).intValue();
		if (commandId.equals("debug.attach")) {
			return attach((String) params.get("host"), port);
		}
		IDebugSession session = SESSIONS.get(port);
		if (session == null) {
			throw new IllegalArgumentException("no debuggee attached on port " + port);
		}
		VirtualMachine vm = session.getVM();
		switch (commandId) {
			case "debug.breakpoint" -> {
				int line = ((Number) params.get("line")).intValue();
				session.createBreakpoint((String) params.get("className"), line, 0, null, null).install();
				return Map.of("className", params.get("className"), "line", line);
			}
			case "debug.continue" -> {
				if (params.get("threadId") == null) {
					vm.resume();
				} else {
					ThreadReference thread = thread(vm, params);
					for (int count = thread.suspendCount(); count > 0; count--) {
						thread.resume();
					}
				}
				return Map.of();
			}
			case "debug.pause" -> {
				ThreadReference thread = thread(vm, params);
				thread.suspend();
				return stopped(thread, "pause");
			}
			default -> throw new IllegalArgumentException("unknown command " + commandId);
		}
	}

	private static Map<String, Object> attach(String host, int port) throws Exception {
		AttachingConnector connector = Bootstrap.virtualMachineManager().attachingConnectors().stream()
				.filter(it -> it.name().equals("com.sun.jdi.SocketAttach")).findFirst().orElseThrow();
		var connection = connector.defaultArguments();
		connection.get("hostname").setValue(host);
		connection.get("port").setValue(String.valueOf(port));
		VirtualMachine vm = connector.attach(connection);
		DebugSession session = new DebugSession(vm, LOGGER);
		var provider = new JavaHotCodeReplaceProvider(session);
		var workspace = ResourcesPlugin.getWorkspace();
		workspace.addResourceChangeListener(provider);
		List<VirtualMachine> connected = JdtVirtualMachineManagerProvider.MANAGER.connectedVMs;
		synchronized (connected) {
			connected.add(vm);
		}
		SESSIONS.put(port, session);
		session.getEventHub().events().subscribe(event -> {
			if (event.event instanceof VMDisconnectEvent) {
				SESSIONS.remove(port, session);
				synchronized (connected) {
					connected.remove(vm);
				}
				workspace.removeResourceChangeListener(provider);
				// Ends the event stream before the hub reads the closed connection as an error.
				session.getEventHub().close();
			} else {
				onEvent(event);
			}
		}, error -> LOGGER.log(error instanceof VMDisconnectedException ? Level.FINE : Level.WARNING, "debug events", error));
		// The hub does not resume the VM: a debuggee started with suspend=y stays at its start.
		session.start();
		return Map.of("port", port, "version", vm.version());
	}

	/** A line breakpoint, any exception event and the VM's start stop their thread. */
	private static void onEvent(DebugEvent debugEvent) {
		var event = debugEvent.event;
		String reason = event instanceof BreakpointEvent ? "breakpoint"
				: event instanceof ExceptionEvent ? "exception"
				: event instanceof VMStartEvent ? "start" : null;
		if (reason == null) {
			return;
		}
		debugEvent.shouldResume = false;
		stopped(event instanceof VMStartEvent start ? start.thread() : ((LocatableEvent) event).thread(), reason);
	}

	private static Map<String, Object> stopped(ThreadReference thread, String reason) {
		Map<String, Object> notice = new LinkedHashMap<>();
		notice.put("event", "stopped");
		notice.put("threadId", thread.uniqueID());
		notice.put("reason", reason);
		notice.put("stop", STOPS.incrementAndGet());
		CommandServer.write(notice);
		return notice;
	}

	private static ThreadReference thread(VirtualMachine vm, Map<?, ?> params) {
		long id = ((Number) params.get("threadId")).longValue();
		return vm.allThreads().stream().filter(it -> it.uniqueID() == id).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no thread " + id));
	}
}
