/*
 * Discovers analysis engine and collection reader providers with ServiceLoader, from jars under a
 * local folder tree, from jar links on a web page, or from a single remote jar. Each method maps
 * provider instances to their jar's path or URL string, the form NappiUtil's name-based lookup
 * turns back into a URL. Jars load through a URLClassLoader parented by this class's loader.
 */
package de.daltalia.mk.nappi.core;

import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;
import de.daltalia.mk.nappi.serviceprovider.aeservice.ICollectionReader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ServiceIntegrationUtil {

	/**
	 * Walks the tree breadth first, taking folders from the front of the list, and loads every
	 * file whose name ends in ".jar" (case-sensitive). It throws IllegalArgumentException when the
	 * location is not a directory.
	 */
	public static Map<IAnalysisEngineService, String> getAllAnalysisEnginesRecursively(String location) {
		Map<IAnalysisEngineService, String> services = new HashMap<>();
		File folder = new File(location);
		if (folder.isDirectory() && folder.exists()) {
			List<File> listOfFolders = new ArrayList<File>();
			listOfFolders.add(folder);
			while (!listOfFolders.isEmpty()) {
				File actualFolder = listOfFolders.remove(0);
				for (File child : actualFolder.listFiles()) {
					if (child.isDirectory()) {
						listOfFolders.add(child);
					} else if (child.getName().endsWith(".jar")) {
						try {
							List<IAnalysisEngineService> analysisEnginesFromPath = getAnalysisEnginesFromPath(
									child.toPath().toString());
							for (IAnalysisEngineService service : analysisEnginesFromPath) {
								// Keys are provider instances, so an equal instance found in a
								// later jar replaces the earlier path.
								services.put(service, child.toPath().toString());
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			throw new IllegalArgumentException("Please provide a valid folder!");
		}
		return services;
	}
	
	/**
	 * Same breadth-first scan, collecting collection reader providers.
	 */
	public static Map<ICollectionReader, String> getAllDocumentReaderRecursively(String location) {
		Map<ICollectionReader, String> services = new HashMap<>();
		File folder = new File(location);
		if (folder.isDirectory() && folder.exists()) {
			List<File> listOfFolders = new ArrayList<File>();
			listOfFolders.add(folder);
			while (!listOfFolders.isEmpty()) {
				File actualFolder = listOfFolders.remove(0);
				for (File child : actualFolder.listFiles()) {
					if (child.isDirectory()) {
						listOfFolders.add(child);
					} else if (child.getName().endsWith(".jar")) {
						try {
							List<ICollectionReader> collReaderFromPath = getCollectionReaderFromPath(
									child.toPath().toString());
							for (ICollectionReader service : collReaderFromPath) {
								services.put(service, child.toPath().toString());
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			throw new IllegalArgumentException("Please provide a valid folder!");
		}
		return services;
	}

	public static List<URL> getURLsOfRemoteJars(String urlString) throws IOException {
		Document document = Jsoup.connect(urlString).get();
		Elements links = document.select("a[href]");
		List<URL> jarURLs = new ArrayList<URL>();
		for (Element element : links) {
			if (element.attr("href").endsWith(".jar")) {
				URL jarURL = new URL(element.absUrl("href"));
				jarURLs.add(jarURL);
			}
		}
		return jarURLs;
	}

	/**
	 * A location ending in ".jar" is loaded directly; anything else is read as a listing page.
	 * Each provider maps to its jar URL string, which NappiUtil parses back as a URL when it
	 * starts with "http".
	 */
	public static Map<IAnalysisEngineService, String> deriveAnalysisEnginesFromOnlineRepo(String urlString)
			throws MalformedURLException, IOException {
		Map<IAnalysisEngineService, String> services = new HashMap<>();
		List<URL> jarURLs = new ArrayList<URL>();
		if (!urlString.endsWith(".jar")) {
			jarURLs = getURLsOfRemoteJars(urlString);
		} else {
			jarURLs.add(new URL(urlString));
		}
		for (URL jarEngineURL : jarURLs) {
			// One loader per jar keeps providers of different jars apart.
			URLClassLoader classLoader = new URLClassLoader(new URL[] { jarEngineURL },
					ServiceIntegrationUtil.class.getClassLoader());
			ServiceLoader<IAnalysisEngineService> loader = ServiceLoader.load(IAnalysisEngineService.class,
					classLoader);
			Iterator<IAnalysisEngineService> iterator = loader.iterator();
			while (iterator.hasNext()) {
				IAnalysisEngineService next = iterator.next();
				services.put(next, jarEngineURL.toString());
			}
		}
		return services;
	}

	/**
	 * Reader counterpart of deriveAnalysisEnginesFromOnlineRepo.
	 */
	public static Map<ICollectionReader, String> deriveCollectionReaderFromOnlineRepo(String urlString)
			throws MalformedURLException, IOException {
		Map<ICollectionReader, String> services = new HashMap<>();
		List<URL> jarURLs = new ArrayList<URL>();
		if (!urlString.endsWith(".jar")) {
			jarURLs = getURLsOfRemoteJars(urlString);
		} else {
			jarURLs.add(new URL(urlString));
		}
		for (URL jarEngineURL : jarURLs) {
			URLClassLoader classLoader = new URLClassLoader(new URL[] { jarEngineURL },
					ServiceIntegrationUtil.class.getClassLoader());
			ServiceLoader<ICollectionReader> loader = ServiceLoader.load(ICollectionReader.class, classLoader);
			Iterator<ICollectionReader> iterator = loader.iterator();
			while (iterator.hasNext()) {
				ICollectionReader next = iterator.next();
				services.put(next, jarEngineURL.toString());
			}
		}
		return services;
	}





	public static List<IAnalysisEngineService> getAnalysisEnginesFromPath(String path) throws MalformedURLException {
		List<IAnalysisEngineService> engines = new ArrayList<IAnalysisEngineService>();
		URLClassLoader urlClassLoader = getURLClassLoaderFromPath(path);
		// The helper's loader has the default parent, so its URLs are wrapped under this class's
		// loader. Parent-first delegation then lets the jar's providers see the same
		// IAnalysisEngineService class that ServiceLoader checks them against.
		URLClassLoader classLoader = new URLClassLoader(urlClassLoader.getURLs(),
				ServiceIntegrationUtil.class.getClassLoader());

		ServiceLoader<IAnalysisEngineService> loader = ServiceLoader.load(IAnalysisEngineService.class, classLoader);
		Iterator<IAnalysisEngineService> iterator = loader.iterator();
		while (iterator.hasNext()) {
			IAnalysisEngineService next = iterator.next();
			engines.add(next);
		}
		return engines;
	}

	public static List<ICollectionReader> getCollectionReaderFromPath(String path) throws MalformedURLException {
		List<ICollectionReader> readers = new ArrayList<ICollectionReader>();
		URLClassLoader urlClassLoader = getURLClassLoaderFromPath(path);
		URLClassLoader classLoader = new URLClassLoader(urlClassLoader.getURLs(),
				ServiceIntegrationUtil.class.getClassLoader());
		ServiceLoader<ICollectionReader> loader = ServiceLoader.load(ICollectionReader.class, classLoader);
		Iterator<ICollectionReader> iterator = loader.iterator();
		while (iterator.hasNext()) {
			readers.add(iterator.next());
		}
		return readers;
	}

	/**
	 * Rejects any path not ending in ".jar" and turns the path into a file: URL of its absolute
	 * location.
	 */
	private static URLClassLoader getURLClassLoaderFromPath(String path) throws MalformedURLException {
		if (!path.endsWith(".jar")) {
			throw new IllegalArgumentException("Can only load jars!!");
		}
		URL jarURL = new File(path).toURI().toURL();
		return new URLClassLoader(new URL[] { jarURL });
	}

}
