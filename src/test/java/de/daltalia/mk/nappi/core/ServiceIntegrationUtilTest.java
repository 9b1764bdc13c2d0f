/*
 * Tests how ServiceIntegrationUtil finds engine and reader services: in a single jar, in a folder
 * tree, and on an HTTP listing page or a single jar address served by TestSupport's local server.
 * It also checks that a path of the wrong kind is refused. The expected counts and names depend on
 * the jars built under REPOSITORY.
 */
package de.daltalia.mk.nappi.core;

import static de.daltalia.mk.nappi.core.TestSupport.READER_JAR;
import static de.daltalia.mk.nappi.core.TestSupport.REPOSITORY;
import static de.daltalia.mk.nappi.core.TestSupport.SEGMENTER_JAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.daltalia.mk.nappi.core.TestSupport.LocalHttpServer;
import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;
import de.daltalia.mk.nappi.serviceprovider.aeservice.ICollectionReader;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class ServiceIntegrationUtilTest {

	/**
	 * A TreeMap keeps the names sorted, so its toString lists them alphabetically, as two
	 * assertions compare it. A later service with the same name replaces the earlier one.
	 */
	private static Map<String, String> jarByName(Map<IAnalysisEngineService, String> services) {
		Map<String, String> jarByName = new TreeMap<String, String>();
		services.forEach((service, jar) -> jarByName.put(service.getCanonicalEngineName(), jar));
		return jarByName;
	}

	@Test
	public void oneJarOffersItsServices() throws Exception {
		List<IAnalysisEngineService> engines = ServiceIntegrationUtil.getAnalysisEnginesFromPath(SEGMENTER_JAR);
		assertEquals(1, engines.size());
		assertEquals("StanfordSegmenter", engines.get(0).getCanonicalEngineName());
		List<ICollectionReader> readers = ServiceIntegrationUtil.getCollectionReaderFromPath(READER_JAR);
		assertEquals(1, readers.size());
		// A jar with no reader services gives an empty list, not null.
		assertTrue(ServiceIntegrationUtil.getCollectionReaderFromPath(SEGMENTER_JAR).isEmpty());
	}

	@Test
	public void folderTreeMapsEachServiceToItsJar() {
		Map<String, String> jarByName = jarByName(ServiceIntegrationUtil.getAllAnalysisEnginesRecursively(REPOSITORY));
		// Counts distinct canonical names across every jar in the tree, including subfolders.
		assertEquals(12, jarByName.size());
		assertEquals(new File(SEGMENTER_JAR).getPath(), jarByName.get("StanfordSegmenter"));
		// The TreeTagger engines come from a jar in a subfolder, so the search must go below the
		// top folder.
		assertTrue(jarByName.get("TreeTaggerChunker").contains("externalRepo/treetagger/"));
		Map<ICollectionReader, String> readers = ServiceIntegrationUtil.getAllDocumentReaderRecursively(REPOSITORY);
		assertEquals(new File(READER_JAR).getPath(), readers.values().iterator().next());
		assertEquals(1, readers.size());
	}

	@Test
	public void onlineListingAndOneJarAddress() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// The listing starts with a parent link that is not a jar. Only 3 addresses are expected,
		// so that link must be skipped.
		StringBuilder listing = new StringBuilder("<html><body><a href=\"../\">Parent</a>");
		// link texts that differ from their targets
		String[] texts = { "segmenter.jar", "Reader", "TreeTagger" };
		// listFiles has no fixed order, so this takes whichever entry of the treetagger folder
		// comes first; the test needs it to be that folder's jar.
		File[] jars = { new File(SEGMENTER_JAR), new File(READER_JAR), new File(REPOSITORY, "treetagger").listFiles()[0] };
		for (int i = 0; i < jars.length; i++) {
			files.put(jars[i].getName(), Files.readAllBytes(jars[i].toPath()));
			listing.append("<a href=\"").append(jars[i].getName()).append("\">").append(texts[i]).append("</a>");
		}
		// The page address ends in "components/", whose last path segment is empty, so the server
		// answers it with the file stored under the empty key.
		files.put("", listing.append("</body></html>").toString().getBytes("UTF-8"));
		try (LocalHttpServer server = new LocalHttpServer(files)) {
			String page = server.url("components/");
			// Each href is a bare file name, so relative to the page it resolves to an address the
			// server answers by that name.
			assertEquals(3, ServiceIntegrationUtil.getURLsOfRemoteJars(page).size());
			// The segmenter jar gives one engine and the treetagger jar three, while the reader
			// jar adds no engines, so 4 sorted names are expected.
			Map<String, String> jarByName = jarByName(ServiceIntegrationUtil.deriveAnalysisEnginesFromOnlineRepo(page));
			assertEquals("[StanfordSegmenter, TreeTaggerChunker, TreeTaggerLemmatizer, TreeTaggerPOSTagger]",
					jarByName.keySet().toString());
			assertTrue(jarByName.get("TreeTaggerChunker").endsWith("/de.daltalia.mk.nappi.engine.treetagger-0.0.1-SNAPSHOT-jar-with-dependencies.jar"));
			assertEquals(1, ServiceIntegrationUtil.deriveCollectionReaderFromOnlineRepo(page).size());

			// A single jar address, not a listing, must give just that jar's services, mapped to
			// the address itself.
			String jarAddress = server.url(new File(SEGMENTER_JAR).getName());
			assertEquals("{StanfordSegmenter=" + jarAddress + "}",
					jarByName(ServiceIntegrationUtil.deriveAnalysisEnginesFromOnlineRepo(jarAddress)).toString());
		}
	}

	@Test
	public void pathsThatAreNoJarOrNoFolderAreRefused() {
		// In turn: a folder where a jar is needed, a file that is not a jar, a jar where a folder
		// is needed, and a folder that does not exist. Each must throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ServiceIntegrationUtil.getAnalysisEnginesFromPath(REPOSITORY));
		assertThrows(IllegalArgumentException.class, () -> ServiceIntegrationUtil.getCollectionReaderFromPath("pom.xml"));
		assertThrows(IllegalArgumentException.class, () -> ServiceIntegrationUtil.getAllAnalysisEnginesRecursively(SEGMENTER_JAR));
		assertThrows(IllegalArgumentException.class, () -> ServiceIntegrationUtil.getAllDocumentReaderRecursively("no/such/folder"));
	}
}
