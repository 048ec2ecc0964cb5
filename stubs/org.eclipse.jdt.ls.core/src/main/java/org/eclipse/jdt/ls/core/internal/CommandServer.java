/*
 * Stand-in for the JDT Language Server (served by no registry): reads one JSON request a line on
 * stdin, {"id":1,"command":"...","arguments":[...]}, parses it with Gson as the server does, calls
 * the IDelegateCommandHandler that a plugin.xml registers for that command id, and writes one JSON
 * reply a line on stdout. Logs go to stderr.
 */
package org.eclipse.jdt.ls.core.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class CommandServer implements BundleActivator {

	static final String EXTENSION_POINT = "org.eclipse.jdt.ls.core.delegateCommandHandler";

	/** The JSON-RPC code of an internal error, as the server answers a handler's exception. */
	private static final int INTERNAL_ERROR = -32603;

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** One handler per registering element, created on its first command. */
	private final Map<IConfigurationElement, IDelegateCommandHandler> handlers = new HashMap<>();

	@Override
	public void start(BundleContext context) {
		new Thread(this::serve, "jdt.ls stand-in").start();
	}

	@Override
	public void stop(BundleContext context) {
	}

	/** Writes one line on stdout; replies and the debugger's notices share it. */
	public static void write(Object message) {
		// Each message is one bare JSON line, unlike the language server, which frames every
		// message with a Content-Length header as the Language Server Protocol requires.
		System.out.println(GSON.toJson(message));
	}

	private void serve() {
		var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		try {
			for (String line; (line = in.readLine()) != null;) {
				if (!line.isBlank()) {
					write(answer(line));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> answer(String line) {
		Map<String, Object> reply = new LinkedHashMap<>();
		try {
			JsonObject request = JsonParser.parseString(line).getAsJsonObject();
			reply.put("id", request.get("id"));
			String command = request.get("command").getAsString();
			IDelegateCommandHandler handler = handler(command);
			if (handler == null) {
				throw new IllegalArgumentException("no handler for " + command);
			}
			List<Object> arguments = request.has("arguments") ? GSON.fromJson(request.get("arguments"), List.class) : List.of();
			reply.put("result", handler.executeCommand(command, arguments, new NullProgressMonitor()));
		} catch (Exception | LinkageError e) {
			e.printStackTrace();
			reply.put("error", Map.of("code", INTERNAL_ERROR, "message", e.toString()));
		}
		return reply;
	}

	private synchronized IDelegateCommandHandler handler(String command) throws CoreException {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			for (IConfigurationElement registered : element.getChildren("command")) {
				if (registered.getAttribute("id").equals(command)) {
					IDelegateCommandHandler handler = handlers.get(element);
					if (handler == null) {
						handler = (IDelegateCommandHandler) element.createExecutableExtension("class");
						handlers.put(element, handler);
					}
					return handler;
				}
			}
		}
		return null;
	}
}
