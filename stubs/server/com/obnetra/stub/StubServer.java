// Stand-in for the app's servers: starts and stops the stub server's parts on this machine.
package com.obnetra.stub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The stub server: HTTP on the given port, the edge server on 11528 and the push server on 11610,
 * all on this machine and all answering from one {@link State}. The app reaches it with the
 * server-address setting "localhost:&lt;httpPort&gt;". One instance runs per JVM, so tests start it
 * once and reuse it.
 */
public final class StubServer {

	private static StubServer running;

	/**
	 * System property holding the stop of the server that runs now: test classes with other
	 * Robolectric configurations load this class again, and the fixed ports allow one server.
	 */
	private static final String CURRENT = "com.obnetra.stub.current";

	private final Runnable stopHook = this::shutdown;

	public final State state;
	public final HttpApi http;
	public final PushServer push;
	public final EdgeServer edge;

	private StubServer(File dataDir) {
		state = new State(dataDir);
		http = new HttpApi(state);
		push = new PushServer(state);
		edge = new EdgeServer(state, push);
	}

	/** Starts the server with stream files in a new temporary directory, or returns the running one. */
	public static StubServer start(int httpPort) throws IOException {
		return start(httpPort, null);
	}

	/**
	 * Starts the server, or returns the one already running in this JVM (whatever its port).
	 *
	 * @param dataDir where received stream files go; null for a new temporary directory
	 */
	public static synchronized StubServer start(int httpPort, File dataDir) throws IOException {
		if (get() == null) {
			Object other = System.getProperties().get(CURRENT);
			if (other instanceof Runnable) {
				((Runnable) other).run();
			}
			File dir = dataDir != null ? dataDir : Files.createTempDirectory("stub-server").toFile();
			dir.mkdirs();
			StubServer server = new StubServer(dir);
			try {
				server.http.start(httpPort);
				server.push.start();
				server.edge.start(httpPort);
			} catch (IOException e) {
				server.shutdown();
				throw e;
			}
			running = server;
			System.getProperties().put(CURRENT, server.stopHook);
		}
		return running;
	}

	/** The running server, or null. */
	public static synchronized StubServer get() {
		if (running != null && System.getProperties().get(CURRENT) != running.stopHook) {
			running = null; // stopped by a server that another class loader of this JVM started
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null && System.getProperties().remove(CURRENT, running.stopHook)) {
			running.shutdown();
		}
		running = null;
	}

	private void shutdown() {
		CallApi.stop();
		http.stop();
		push.stop(10);
		edge.stop();
	}

	static Thread daemon(String name, Runnable body) {
		Thread thread = new Thread(body, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * Arguments: the HTTP port (8080 if none), then optionally the data directory and the
	 * newest app version, which clients of an older one are offered.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer server = start(port, args.length > 1 ? new File(args[1]) : null);
		server.state.newestVersion = args.length > 2 ? args[2] : null;
		System.out.println("Stub server: HTTP localhost:" + port + ", edge " + EdgeServer.PORT + ", push " + PushServer.PORT
				+ ", stream files in " + server.state.dataDir);
		Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
		Thread.currentThread().join();
	}
}
