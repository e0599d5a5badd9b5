/*
 * Checks that one Housekeeping frame given to the frame handler is posted to the repository server
 * that is up, and kept on disk for the one that is down until a later submitter reaches it. Both
 * tests share the one-time setup and only poll its results with await, so they pass in either
 * order.
 */
package rascal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rascal.RascalTest.DLFIC3;
import static rascal.RascalTest.TLM;
import static rascal.RascalTest.await;
import static rascal.RascalTest.field;

import bridefen.AX25Frame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.RepositoryServer;

class TelemetrySubmitterTest {
	/**
	 * The hex of the three AX.25Frame parts joined in order; both tests expect the posted body to
	 * contain this run.
	 */
	static final String SENT = AX25Frame.toHex(TLM) + AX25Frame.toHex(DLFIC3) + AX25Frame.toHex(RascalTest.housekeeping());
	static Path primaryfile;
	static HttpServer primary;
	static FrameHandler handler;

	/** One Housekeeping frame accepted with the primary server up and the secondary one down. */
	@BeforeAll
	static void submitOneFrame() throws Exception {
		// Repository files left by an earlier run would change the sizes and contents checked
		// below.
		Files.deleteIfExists(Paths.get("primary.repository"));
		Files.deleteIfExists(Paths.get("secondary.repository"));
		primaryfile = Files.createTempFile("primary", ".log");
		primary = RepositoryServer.start(0, primaryfile);
		// Port 1 on localhost makes the secondary URL one that nothing is expected to answer, so
		// the backup submitter has to keep the frame.
		Rascal rascal = new Rascal(RascalTest.settings(url(primary), "http://localhost:1/"));
		handler = (FrameHandler) field(rascal, "framehandler");
		handler.handle(new AX25Frame(TLM, DLFIC3, RascalTest.housekeeping()));
	}

	static String url(HttpServer server) {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@Test
	void frameReachesTheServerAndCountsAsSent() throws Exception {
		TelemetrySubmitter submitter = (TelemetrySubmitter) field(handler, "telemetrysubmitter");
		await(10, () -> submitter.getSubmitCount() == 1);
		assertTrue(Files.readString(primaryfile).contains(SENT));
		assertEquals(0, submitter.getRepositorySize());
	}

	@Test
	void frameWaitsOnDiskUntilANewSubmitterReachesTheServer() throws Exception {
		TelemetrySubmitter backup = (TelemetrySubmitter) field(handler, "telemetrysubmitter_backup");
		Path repository = Paths.get("secondary.repository");
		await(10, () -> Files.exists(repository) && Files.readString(repository).contains(SENT));
		assertEquals(1, backup.getRepositorySize());
		assertEquals(0, backup.getSubmitCount());

		Path secondaryfile = Files.createTempFile("secondary", ".log");
		HttpServer secondary = RepositoryServer.start(0, secondaryfile);
		// Same primary URL, but the secondary now points at a running server; the test passes only
		// if this submitter sends the frame left in secondary.repository.
		TelemetrySubmitter next = new TelemetrySubmitter(RascalTest.settings(url(primary), url(secondary)), false);
		next.start();
		await(10, () -> next.getSubmitCount() == 1);
		assertTrue(Files.readString(secondaryfile).contains(SENT));
		secondary.stop(0);
	}
}
