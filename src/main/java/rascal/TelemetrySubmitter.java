/*
 * Runs as its own thread that takes lines from an in-memory queue filled by submit and posts them
 * one at a time. The queue and the count are guarded by this object's monitor: submit adds a line
 * and wakes the thread, and run peeks at the first line, sends it without the lock, then removes
 * it only on success. After every attempt the whole queue is rewritten to the repository file, so
 * lines survive a restart until sent.
 */
package rascal;

import bridefen.AX25Frame;

import dc3com.Telemetry;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.LinkedList;

/**
 * Sends accepted frames to one telemetry repository server by HTTP POST, one text line a frame:
 * the receive time and the frame's bytes in hex. Frames not yet sent wait in a repository file in
 * the working directory and are sent at the next start.
 */
public class TelemetrySubmitter extends Thread {
	// pause before a frame is tried again when the server can't be reached
	private static final long RETRYPAUSE = 5000;

	private String url;
	private File repositoryfile;
	private LinkedList<String> repository = new LinkedList<String>();
	/**
	 * Counts only since this object was built; lines loaded from the file count once they are
	 * sent.
	 */
	private int submitcount = 0;

	public TelemetrySubmitter(SettingsControl settings, boolean primary) {
		String name = primary ? "primary" : "secondary";
		setName(name + " telemetry submitter");
		url = (String) settings.getGroups().get("Repositories").getSettings().get(name).getValue();
		// One file per submitter: primary.repository or secondary.repository.
		repositoryfile = new File(name + ".repository");
		try {
			// A missing file throws and leaves the queue empty.
			repository.addAll(Files.readAllLines(repositoryfile.toPath(), StandardCharsets.US_ASCII));
		} catch (IOException e) {
			// no frames were kept
		}
	}

	/** Queues the frame for this repository. */
	public void submit(Telemetry tlm) {
		AX25Frame frame = tlm.getFrame();
		synchronized (this) {
			// The line holds destination, source and information bytes in hex, without control and
			// PID bytes.
			repository.add(Instant.now() + " " + AX25Frame.toHex(frame.getDestination())
					+ AX25Frame.toHex(frame.getSource()) + frame);
			notifyAll();
		}
		GUI.updateRepositoryData();
	}

	/** Sends the waiting frames in order; the first that fails is tried again after a pause. */
	public void run() {
		try {
			while (true) {
				String line;
				synchronized (this) {
					while (repository.isEmpty()) {
						wait();
					}
					// The line is only peeked, so a failed send leaves it first and the order is
					// kept.
					line = repository.getFirst();
				}
				// Sent outside the lock so submit can queue frames during a slow connection.
				boolean sent = send(line);
				synchronized (this) {
					if (sent) {
						repository.removeFirst();
						submitcount++;
					}
				}
				forceRepositoryWrite();
				GUI.updateRepositoryData();
				if (!sent) {
					// A failure waits before the same line is tried again; an interrupt during
					// wait or this sleep ends the thread.
					Thread.sleep(RETRYPAUSE);
				}
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/** True when the server answered 2xx. */
	private boolean send(String line) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
			}
			int code = connection.getResponseCode();
			connection.disconnect();
			// Integer division maps 200 to 299 to 2, so 204 succeeds, while 302 or the -1 of an
			// unreadable response fails.
			return code / 100 == 2;
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes the waiting frames to the repository file now. */
	public synchronized void forceRepositoryWrite() {
		try {
			Files.write(repositoryfile.toPath(), repository, StandardCharsets.US_ASCII);
		} catch (IOException e) {
			GUI.setStatusMessage("Repository not written: " + e.getMessage());
		}
	}

	/** Frames sent since the start. */
	public synchronized int getSubmitCount() {
		return submitcount;
	}

	/** Frames waiting to be sent. */
	public synchronized int getRepositorySize() {
		return repository.size();
	}
}
