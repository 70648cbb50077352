/*
 * Static Java facade over Go functions reached through the gomobile Seq runtime; the class cannot
 * be instantiated and nearly every member is native. Loading the class runs Seq.touch and then
 * _init, so the Go side is set up before any other call. The calls cover session lifecycle (start,
 * QR or passkey login, connect, logout), text sending, media and voice tasks keyed by a task ID,
 * state queries, and event-sink registration. Methods that declare throws Exception can report a
 * Go error to Java that way.
 */
package com.renvivel.whatsapp.wamobile;

import go.Seq;

public abstract class Wamobile {

	private Wamobile() {} // uninstantiable

	static { Seq.touch(); _init(); }

	/**
	 * Called only from the static block, after Seq.touch has loaded the runtime.
	 */
	private static native void _init();

	/**
	 * Empty on purpose: calling it forces the static initializer to run, so the Go runtime can be
	 * loaded ahead of the first real call.
	 */
	public static void touch() {}

	public static native boolean isLoggedIn();

	public static native boolean isPaired();

	public static native boolean isConnected();

	public static native String selfInfo() throws Exception;

	public static native String currentUnconfirmed() throws Exception;

	/**
	 * WamobileBackend checks that both values are positive before calling this or
	 * resetUnconfirmed.
	 */
	public static native void confirmCurrentLogin(long epoch, long round) throws Exception;

	public static native void resetUnconfirmed(long epoch, long round) throws Exception;

	public static native void submitPasskeyAssertion(String json) throws Exception;

	public static native void confirmPasskey() throws Exception;

	public static native void setProxyURL(String url) throws Exception;

	public static native String resolveAlternateJID(String chatJID) throws Exception;

	public static native String sendText(String chatJid, String text) throws Exception;

	public static native String prepareMediaTask(String taskID);

	public static native String prepareMediaDownloadTask(String taskID);

	/**
	 * WamobileBackend fills durationMs from its frames argument, checking that the value is
	 * positive.
	 */
	public static native String sendVoice(String taskID, String chatJID, String path, long durationMs, byte[] waveform);

	public static native String downloadVoice(String taskID, long generation, String rawDirectory, String messageJSON);

	public static native long queryState(String taskID, boolean recovery) throws Exception;

	public static native void openVoiceProbe(String session) throws Exception;

	public static native String listVoiceProbe(String session) throws Exception;

	public static native String downloadVoiceProbe(String session, String chatJID, String messageID, String extension, long timeoutMs) throws Exception;

	/**
	 * Unlike openVoiceProbe and the other probe calls, this one declares no exception.
	 */
	public static native void closeVoiceProbe(String session);

	public static native boolean isSameUser(String other) throws Exception;

	public static native String getContacts() throws Exception;

	public static native String sendTextWithTimeout(String chatJID, String text, long timeoutMs) throws Exception;

	public static native String sendTextResult(String chatJID, String text) throws Exception;

	public static native String sendTextResultWithTimeout(String chatJID, String text, long timeoutMs) throws Exception;

	/**
	 * WamobileBackend passes its deadlineUnixMs argument as processGeneration.
	 */
	public static native void beginMediaTask(String taskID, long processGeneration) throws Exception;

	public static native void retireMediaTasks();

	public static native void endMediaTask(String taskID);

	public static native void cancelMediaTask(String taskID, String reason);

	public static native void cancelAllMediaTasks();

	public static native void beginStateQuery(String taskID, long processGeneration) throws Exception;

	public static native void endStateQuery(String taskID);

	public static native void checkActive() throws Exception;

	public static native void setErrNotPaired(Exception error);

	public static native Exception getErrNotPaired();

	public static native void start(String dbPath) throws Exception;

	public static native void loginWithQR() throws Exception;

	public static native void refreshQR() throws Exception;

	public static native void logout() throws Exception;

	public static native void connect() throws Exception;

	public static native void disconnect();

	private static final class proxyEventSink implements Seq.Proxy, EventSink {
		/**
		 * Go reference number; the constructor registers it with Seq.trackGoRef so Seq can link
		 * the Go object to this proxy.
		 */
		private final int refnum;

		/**
		 * Raises the Go-side reference count through Seq before giving out refnum, so passing the
		 * proxy back to Go keeps a counted reference.
		 */
		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}

		proxyEventSink(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		@Override public native void onEvent(String event);
	}

	/**
	 * WamobileBackend hands over an adapter it builds from its own JsonSink.
	 */
	public static native void registerSink(EventSink sink);

	public static native void unregisterSink();
}
