/*
 * Checks that DefaultExceptionHandler writes an uncaught exception to a ".stacktrace" file in the
 * files dir as an XML-escaped notice, with the APP_VERSION prefix in its name, and passes the same
 * Throwable on to the handler it wraps. It then checks that registering ExceptionHandler again,
 * with its static file list cleared, sends the notice to the stub server and deletes the file.
 */
package com.obnetra.android.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.obnetra.android.GalleryTest;
import com.obnetra.android.QikApp;
import com.obnetra.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DefaultExceptionHandlerTest {

	@Test
	public void savesTheCrashForTheNextStartThenHandsItOn() throws Exception {
		final Throwable[] handedOn = new Throwable[1];
		// The message holds <, >, & and a double quote, so the notice must show them escaped as
		// entities.
		RuntimeException crash = new IllegalStateException("broken <tag> & \"quote\"");
		new DefaultExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable throwable) {
				handedOn[0] = throwable;
			}
		}).uncaughtException(Thread.currentThread(), crash);

		assertSame(crash, handedOn[0]);
		// QikApp.onCreate registered the handlers, so the file lands where ExceptionHandler looks.
		File[] traces = QikApp.context().getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
		assertEquals(1, traces.length);
		assertTrue(traces[0].getName().startsWith(ExceptionHandler.APP_VERSION + "-"));
		String notice = new String(Files.readAllBytes(traces[0].toPath()), "UTF-8");
		assertTrue(notice.contains("<class>java.lang.IllegalStateException</class>"));
		assertTrue(notice.contains("broken &lt;tag&gt; &amp; &quot;quote&quot;"));
		// The exception is created in this test method, so the notice names it as the method of
		// the recorded frame.
		assertTrue(notice.contains("method=\"" + getClass().getName() + ".savesTheCrashForTheNextStartThenHandsItOn\""));

		// The next start (a new process: no file list kept) sends it to the crash-report service.
		GalleryTest.useStubServer();
		Field kept = ExceptionHandler.class.getDeclaredField("stackTraceFileList");
		kept.setAccessible(true);
		// Nulling the static list makes register scan the files dir again and find the saved
		// trace.
		kept.set(null, null);
		ExceptionHandler.register(QikApp.context());
		GalleryTest.await("notice sent", () -> !traces[0].exists());
		assertEquals(Collections.singletonList(notice), StubServer.get().http.notices);
		// The list is reset once more so that later tests do not see this state.
		kept.set(null, null);
	}
}
