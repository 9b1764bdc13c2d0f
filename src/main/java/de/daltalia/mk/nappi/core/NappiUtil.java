/*
 * Builds UIMA analysis engines, engine descriptions and collection readers from classes that
 * service objects expose out of jar files, and runs engines as a pipeline. A service is picked by
 * its canonical engine name from a map of service to jar location. That location becomes a URL,
 * and a UIMA class loader and resource manager are set up over it before the component is
 * described or produced. validatePipeline checks declared type capabilities in pipeline order.
 * executePipeline chains configuration parsing, jar discovery, engine creation and execution on
 * one CAS.
 */
package de.daltalia.mk.nappi.core;

import de.daltalia.mk.nappi.core.struct.NappiAnalysisEngine;
import de.daltalia.mk.nappi.core.struct.NappiPipelineConfiguration;
import de.daltalia.mk.nappi.serviceprovider.aeservice.IAnalysisEngineService;
import de.daltalia.mk.nappi.serviceprovider.aeservice.ICollectionReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.analysis_engine.TypeOrFeature;
import org.apache.uima.analysis_engine.metadata.impl.AnalysisEngineMetaData_impl;
import org.apache.uima.cas.CAS;
import org.apache.uima.collection.CollectionReader;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.CollectionReaderFactory;
import org.apache.uima.fit.pipeline.SimplePipeline;
import org.apache.uima.internal.util.UIMAClassLoader;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.ResourceManager;
import org.apache.uima.resource.metadata.Capability;
import org.apache.uima.resource.metadata.ResourceMetaData;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.InvalidXMLException;

public class NappiUtil {
	/**
	 * Uses the first service, in the map's iteration order, whose canonical engine name matches,
	 * and returns null when none does. A location starting with "http" is parsed as a URL;
	 * anything else is a file path, so "lib/x.jar" becomes a file: URL of its absolute path.
	 * Remote parameter values are downloaded before delegating.
	 */
	public static AnalysisEngine createAnalysisEngine(String engineCanonicalName,
			Map<IAnalysisEngineService, String> servicesMap, Map<String, Object> engineParams)
			throws InvalidXMLException, IOException, ResourceInitializationException {
		for (IAnalysisEngineService service : servicesMap.keySet()) {
			if (service.getCanonicalEngineName().equals(engineCanonicalName)) {
				String location = servicesMap.get(service);
				URL engineURL = null;
				if (location.startsWith("http")) {
					engineURL = new URL(location);
				} else {
					engineURL = new File(location).toPath().toUri().toURL();
				}
				engineParams = resolveRemoteModelsFromParams(engineParams);
				return createAnalysisEngine(engineURL, service, engineParams);
			}
		}
		return null;
	}


	/**
	 * Returns null for a null map. Otherwise it returns a copy in which each String or URL value
	 * starting with "http" is replaced by the local path of a downloaded copy, so a URL value
	 * becomes a String.
	 */
	private static Map<String, Object> resolveRemoteModelsFromParams(Map<String, Object> engineParams) {
		if (engineParams == null)
			return null;
		// Copying keeps the caller's map intact. Replacing values of existing keys inside the
		// keySet loop is not a structural change, so the iteration does not fail.
		engineParams = new HashMap<String, Object>(engineParams);
		for (String param : engineParams.keySet()) {
			Object object = engineParams.get(param);
			if (object instanceof String || object instanceof URL) {
				if(object.toString().startsWith("http")) {
					String temporaryPath = downloadAsTemporaryFile(object);
					engineParams.put(param, temporaryPath);
				}
			}
		}
		return engineParams;
	}

	/**
	 * Returns the temp file's absolute path. On an I/O error it prints the trace and returns the
	 * original text, so the parameter keeps its remote location.
	 */
	private static String downloadAsTemporaryFile(Object object) {
		System.out.println("Download " + object.toString());
		String[] split = object.toString().split("\\/");
		String name = split[split.length - 1];
		try {
			File tempFile = Files.createTempFile("tempNAPPI", name).toFile();
			// The returned path is valid only until the JVM exits normally.
			tempFile.deleteOnExit();
			FileUtils.copyURLToFile(new URL(object.toString()), tempFile);
			return tempFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return object.toString();
	}


	/**
	 * Same lookup as the name-based createAnalysisEngine, but the parameters pass through
	 * unchanged, so http values are not downloaded.
	 */
	public static AnalysisEngineDescription createAnalysisEngineDescription(String engineCanonicalName,
			Map<IAnalysisEngineService, String> servicesMap, Map<String, Object> engineParams)
			throws InvalidXMLException, IOException, ResourceInitializationException {
		for (IAnalysisEngineService service : servicesMap.keySet()) {
			if (service.getCanonicalEngineName().equals(engineCanonicalName)) {
				String location = servicesMap.get(service);
				URL engineURL = null;
				if (location.startsWith("http")) {
					engineURL = new URL(location);
				} else {
					engineURL = new File(location).toPath().toUri().toURL();
				}
				return createAnalysisEngineDescription(engineURL, service, engineParams);
			}
		}
		return null;
	}
	
	
	public static AnalysisEngine createAnalysisEngine(URL engineURL, IAnalysisEngineService engineService,
			Map<String, Object> engineParams) throws InvalidXMLException, IOException, ResourceInitializationException {
		// A loader over the engine jar, with this class's loader as parent, becomes the resource
		// manager's extension class path, so the jar's classes and resources resolve when the
		// engine is produced.
		UIMAClassLoader classLoader = new UIMAClassLoader(new URL[] { engineURL }, NappiUtil.class.getClassLoader());
		URL[] classLoaderUrls = classLoader.getURLs();
		ResourceManager resourceManager = UIMAFramework.newDefaultResourceManager();

		for (URL url : classLoaderUrls) {
			System.out.println(url);
			resourceManager.setExtensionClassPath(classLoader, url.toString(), true);
		}
		// The cast is unchecked; the service's class is taken to be an AnalysisComponent without a
		// runtime check.
		@SuppressWarnings("unchecked")
		Class<? extends AnalysisComponent> engineClass = (Class<? extends AnalysisComponent>) engineService.getAnalysisEngine();
		Object[] params = null;
		if (engineParams != null) {
			// uimaFIT takes alternating names and values, so {a=1, b=2} becomes [a, 1, b, 2] in
			// map iteration order; a null map leaves the array null.
			params = new Object[engineParams.size() * 2];
			int index = 0;
			for (String param : engineParams.keySet()) {
				params[index] = param;
				params[index + 1] = engineParams.get(param);
				index += 2;
			}
		}
		AnalysisEngineDescription engineDesc = AnalysisEngineFactory.createEngineDescription(engineClass, params);

		// The same map is also given to produceAnalysisEngine as its additional parameters.
		return UIMAFramework.produceAnalysisEngine(engineDesc, resourceManager, engineParams);
	}

	/**
	 * The parameters are written into the description's configuration settings after creation
	 * rather than passed to the factory.
	 */
	public static AnalysisEngineDescription createAnalysisEngineDescription(URL engineURL,
			IAnalysisEngineService engineService, Map<String, Object> engineParams)
			throws InvalidXMLException, IOException, ResourceInitializationException {
		UIMAClassLoader classLoader = new UIMAClassLoader(new URL[] { engineURL }, NappiUtil.class.getClassLoader());
		URL[] classLoaderUrls = classLoader.getURLs();
		ResourceManager resourceManager = UIMAFramework.newDefaultResourceManager();

		for (URL url : classLoaderUrls) {
			resourceManager.setExtensionClassPath(classLoader, url.toString(), true);
		}
		@SuppressWarnings("unchecked")
		Class<? extends AnalysisComponent> engineClass = (Class<? extends AnalysisComponent>) engineService.getAnalysisEngine();
		AnalysisEngineDescription engineDesc = AnalysisEngineFactory.createEngineDescription(engineClass);
		setParameters(engineDesc.getMetaData(), engineParams);
		return engineDesc;
	}
	

	/**
	 * The reader class comes from the service and is described against the given type system. Its
	 * parameters are set in the configuration and also passed as additional parameters when it is
	 * produced.
	 */
	public static CollectionReader createReader(URL readerUrl, ICollectionReader iCollectionReader,
			TypeSystemDescription tsd, Map<String, Object> engineParams)
			throws ResourceInitializationException, MalformedURLException {
		UIMAClassLoader classLoader = new UIMAClassLoader(new URL[] { readerUrl }, NappiUtil.class.getClassLoader());
		URL[] classLoaderUrls = classLoader.getURLs();
		ResourceManager resourceManager = UIMAFramework.newDefaultResourceManager();

		for (URL url : classLoaderUrls) {
			resourceManager.setExtensionClassPath(classLoader, url.toString(), true);
		}

		@SuppressWarnings("unchecked")
		Class<? extends CollectionReader> collectionReader = (Class<? extends CollectionReader>) iCollectionReader.getCollectionReader();
		CollectionReaderDescription readerDescription = CollectionReaderFactory.createReaderDescription(collectionReader,
				tsd);
		setParameters(readerDescription.getMetaData(), engineParams);
		return UIMAFramework.produceCollectionReader(readerDescription, resourceManager, engineParams);
	}

	public static CollectionReaderDescription createReaderDescription(URL readerUrl, ICollectionReader iCollectionReader,
			TypeSystemDescription tsd, Map<String, Object> engineParams)
			throws ResourceInitializationException, MalformedURLException {
		UIMAClassLoader classLoader = new UIMAClassLoader(new URL[] { readerUrl });
		URL[] classLoaderUrls = classLoader.getURLs();
		ResourceManager resourceManager = UIMAFramework.newDefaultResourceManager();

		for (URL url : classLoaderUrls) {
			resourceManager.setExtensionClassPath(classLoader, url.toString(), true);
		}

		@SuppressWarnings("unchecked")
		Class<? extends CollectionReader> collectionReader = (Class<? extends CollectionReader>) iCollectionReader.getCollectionReader();
		CollectionReaderDescription readerDescription = CollectionReaderFactory.createReaderDescription(collectionReader,
				tsd);

		setParameters(readerDescription.getMetaData(), engineParams);
		return readerDescription;
	}
	

	/** Sets the parameters on the component's own configuration. */
	private static void setParameters(ResourceMetaData metaData, Map<String, Object> params) {
		// A null map leaves the settings untouched. Each entry is set by name and replaces any
		// stored value of that name.
		if (params != null) {
			params.forEach(metaData.getConfigurationParameterSettings()::setParameterValue);
		}
	}

	/**
	 * Each engine's input names must all be among the outputs of the engines before it. It returns
	 * true or throws, never false, and an empty argument list passes. Example: A outputs {Token}
	 * and B inputs {Token}. The order (A, B) passes, but (B, A) throws naming B, because the first
	 * engine sees an empty set.
	 */
	public static boolean validatePipeline(AnalysisEngine... analysisEngine)
			throws IllegalPipelineConfigurationException {
		Set<String> createdTypes = new HashSet<String>();
		for (AnalysisEngine engine : analysisEngine) {
			Set<String> inputTypeCapabilities = getInputTypeCapabilities(engine);
			if (!createdTypes.containsAll(inputTypeCapabilities)) {
				throw new IllegalPipelineConfigurationException("Engine: " + engine.getMetaData().getName()
						+ " requires to have " + inputTypeCapabilities.toString() + " \nbut available was: \n" + createdTypes);
			}
			// Outputs are added only after the check, so an engine cannot satisfy its own inputs.
			createdTypes.addAll(getOutputTypeCapabilities(engine));
		}
		return true;
	}


	/**
	 * Collects the output type and feature names of every capability. Metadata of another class
	 * yields an empty set, which in validatePipeline means the engine adds nothing.
	 */
	public static Collection<? extends String> getOutputTypeCapabilities(AnalysisEngine engine) {
		Set<String> outputCapabilities = new HashSet<String>();
		if (engine.getMetaData() instanceof AnalysisEngineMetaData_impl) {
			AnalysisEngineMetaData_impl metaData = (AnalysisEngineMetaData_impl) engine.getMetaData();
			Capability[] capabilities = metaData.getCapabilities();
			for (Capability capability : capabilities) {
				TypeOrFeature[] outputs = capability.getOutputs();
				for (TypeOrFeature typeOrFeature : outputs) {
					outputCapabilities.add(typeOrFeature.getName());
				}
			}
			return outputCapabilities;
		}
		return outputCapabilities;
	}

	/**
	 * Input counterpart of getOutputTypeCapabilities. Names repeated across capabilities count
	 * once, and an empty set means the engine requires nothing.
	 */
	public static Set<String> getInputTypeCapabilities(AnalysisEngine engine) {
		Set<String> inputCap = new HashSet<String>();
		if (engine.getMetaData() instanceof AnalysisEngineMetaData_impl) {
			AnalysisEngineMetaData_impl metaData = (AnalysisEngineMetaData_impl) engine.getMetaData();
			Capability[] capabilities = metaData.getCapabilities();
			for (Capability capability : capabilities) {
				TypeOrFeature[] inputs = capability.getInputs();
				for (TypeOrFeature typeOrFeature : inputs) {
					inputCap.add(typeOrFeature.getName());
				}
			}
			return inputCap;
		}
		return inputCap;
	}

	/**
	 * Checked creation errors become IllegalStateException. When no service matches, the lookup's
	 * null is returned as is.
	 */
	public static AnalysisEngine createAnalysisEngine(NappiAnalysisEngine engine,
			Map<IAnalysisEngineService, String> map) {

		try {
			return createAnalysisEngine(engine.getEngineClass(), map, engine.getConfigurationParams());
		} catch (InvalidXMLException | ResourceInitializationException | IOException e) {
			throw new IllegalStateException("Engine " + engine.getEngineClass() + " could not be created", e);
		}
	}

	/**
	 * Scanning externalRepo throws IllegalArgumentException if it is not a directory. Engines run
	 * in configuration order on the given CAS, which is processed in place and returned.
	 */
	public static CAS executePipeline(InputStream pipelineConfig, CAS cas, String externalRepo) {
		NappiPipelineConfiguration pipeline = NappiPipelineConfiguration.unmarshal(pipelineConfig);
		Map<IAnalysisEngineService, String> analysisEngineServices = ServiceIntegrationUtil
				.getAllAnalysisEnginesRecursively(externalRepo);
		
		List<AnalysisEngine> analysisEngines= new ArrayList<AnalysisEngine>();
		for(NappiAnalysisEngine engine:pipeline.getEngines()) {
			analysisEngines.add(createAnalysisEngine(engine, analysisEngineServices));
		}
		System.out.println(analysisEngines);
		try {
			SimplePipeline.runPipeline(cas, analysisEngines.toArray(new AnalysisEngine[0]));
		} catch (AnalysisEngineProcessException e) {
			throw new IllegalStateException("Pipeline failed", e);
		}
		return cas;
	}

	

}
