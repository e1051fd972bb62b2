/*
 * On an uncaught exception, uncaughtException builds the whole crash notice as one XML string
 * through notice, which runs every piece of text taken from the throwable and the device through
 * escape. It writes that string to a new file under ExceptionHandler.FILES_PATH and then calls the
 * previous handler whether or not the save worked.
 */
package com.obnetra.android.exception;

import com.obnetra.android.utilities.QLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Random;

/**
 * Saves an uncaught exception as a crash notice (Hoptoad notifier API v2 XML) in
 * FILES_PATH/&lt;APP_VERSION&gt;-&lt;random&gt;.stacktrace, which ExceptionHandler posts on the next
 * start, then hands the exception on to the previous handler.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "DefaultExceptionHandler";

	private final Thread.UncaughtExceptionHandler previousHandler;

	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
		this.previousHandler = previousHandler;
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		// The random part, from 0 to Integer.MAX_VALUE - 1, lets several crashes of one app
		// version sit side by side as separate files.
		String name = ExceptionHandler.APP_VERSION + "-" + new Random().nextInt(Integer.MAX_VALUE) + ".stacktrace";
		try {
			// UTF-8 matches the encoding that the XML declaration at the head of the notice names.
			Writer writer = new OutputStreamWriter(new FileOutputStream(new File(ExceptionHandler.FILES_PATH, name)), "UTF-8");
			try {
				writer.write(notice(throwable));
			} finally {
				// Closing in finally releases the file even when the write throws.
				writer.close();
			}
		} catch (Exception e) {
			// A failed save is only logged, so control still reaches the previous handler below.
			QLog.e(TAG, "Cannot save the stack trace", e);
		}
		// Handing on lets the previous handler finish the crash; null means there was none to
		// call.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}

	private static String notice(Throwable throwable) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<notice version=\"2.0\">");
		xml.append("<api-key>").append(ExceptionHandler.API_KEY).append("</api-key>");
		xml.append("<notifier><name>").append(escape(ExceptionHandler.APP_PACKAGE)).append("</name><version>")
				.append(ExceptionHandler.TraceVersion).append("</version><url>").append(escape(ExceptionHandler.APP_PACKAGE))
				.append("</url></notifier>");
		xml.append("<error><class>").append(escape(throwable.getClass().getName())).append("</class><message>")
				.append(escape(throwable.toString())).append("</message><backtrace>");
		// Each frame becomes one empty line element; String.valueOf turns a frame with no file
		// name into the text "null" instead of throwing, and a native frame keeps its negative
		// line number.
		for (StackTraceElement line : throwable.getStackTrace()) {
			xml.append("<line method=\"").append(escape(line.getClassName() + "." + line.getMethodName()))
					.append("\" file=\"").append(escape(String.valueOf(line.getFileName())))
					.append("\" number=\"").append(line.getLineNumber()).append("\"/>");
		}
		xml.append("</backtrace></error><server-environment><environment-name>")
				.append(escape(ExceptionHandler.PHONE_MODEL + " Android " + ExceptionHandler.ANDROID_VERSION))
				.append("</environment-name><app-version>").append(escape(ExceptionHandler.APP_VERSION))
				.append("</app-version></server-environment></notice>\n");
		return xml.toString();
	}

	private static String escape(String text) {
		// The & is replaced first, so the & of the entities added after it is not escaped again;
		// quotes are escaped because method and file values sit inside attributes.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
