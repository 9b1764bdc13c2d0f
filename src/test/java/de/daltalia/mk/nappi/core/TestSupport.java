/*
 * Gives the tests common constants, a CAS factory, and readers of annotations. newCas builds a CAS
 * from two type-system XML files under the working directory. covered and values list annotations
 * in the CAS's index order. LocalHttpServer serves in-memory files by name until it is closed,
 * which lets the tests use http addresses without any outside network.
 */
package de.daltalia.mk.nappi.core;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.CasUtil;
import org.apache.uima.util.CasCreationUtils;

import com.sun.net.httpserver.HttpServer;

/** What several tests share: a CAS on the programs' type systems, and a local HTTP server. */
public final class TestSupport {
	public static final String PACKAGE = "de.tudarmstadt.ukp.dkpro.core.api.";
	public static final String SENTENCE = PACKAGE + "segmentation.type.Sentence";
	public static final String TOKEN = PACKAGE + "segmentation.type.Token";
	/**
	 * A relative path, so the tests must run from the project folder where the jars were built.
	 */
	public static final String REPOSITORY = "target/externalRepo";
	public static final String SEGMENTER_JAR = REPOSITORY
			+ "/de.daltalia.mk.nappi.engine.stanfordsegmenter-0.0.1-SNAPSHOT-jar-with-dependencies.jar";
	public static final String READER_JAR = REPOSITORY + "/de.daltalia.mk.nappi.reader-0.0.1-SNAPSHOT-jar-with-dependencies.jar";

	private TestSupport() {
	}

	/** A CAS with the project's type system and the stand-ins' user type system. */
	public static CAS newCas(String text) throws Exception {
		// A null text is allowed; the reader and the XMI tests pass null and let their input fill
		// the CAS.
		CAS cas = CasCreationUtils.createCas(TypeSystemDescriptionFactory.createTypeSystemDescriptionFromPath(
				new File("jar/TypeSystemDK.xml").toURI().toString(),
				new File("stubs/data/MiKalliTypesystem.xml").toURI().toString()), null, null);
		cas.setDocumentText(text);
		return cas;
	}

	public static List<String> covered(CAS cas, String type) {
		// CasUtil.select follows the annotation index: begin ascending and, for equal begins, the
		// longer annotation first.
		return CasUtil.select(cas, CasUtil.getType(cas, type)).stream().map(a -> a.getCoveredText())
				.collect(Collectors.toList());
	}

	public static List<String> values(CAS cas, String type, String feature) {
		Type annotationType = CasUtil.getType(cas, type);
		// Uses the same select order as covered, so index i of both lists refers to the same
		// annotation.
		return CasUtil.select(cas, annotationType).stream()
				.map(a -> a.getFeatureValueAsString(annotationType.getFeatureByBaseName(feature)))
				.collect(Collectors.toList());
	}

	/** Answers each request on a free port of 127.0.0.1 with the file named by its last path segment. */
	public static final class LocalHttpServer implements AutoCloseable {
		private final HttpServer server;

		public LocalHttpServer(Map<String, byte[]> files) throws IOException {
			// Port 0 lets the system choose a free port, and backlog 0 uses the system default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				// For example, "/models/de-token.bin" looks up "de-token.bin", and "/components/"
				// looks up the empty string. The directory part is ignored.
				byte[] body = files.get(path.substring(path.lastIndexOf('/') + 1));
				if (body == null) {
					// A length of -1 sends the 404 with no body.
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			});
			server.start();
		}

		public String url(String path) {
			// Uses the port actually bound, which differs on each run.
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
		}

		@Override
		public void close() {
			// A delay of 0 stops the server without waiting for open exchanges to finish.
			server.stop(0);
		}
	}
}
