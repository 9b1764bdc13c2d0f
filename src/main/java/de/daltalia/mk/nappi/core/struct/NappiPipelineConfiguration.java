/*
 * Holds a pipeline's engine entries in list order and converts them to and from XML through the
 * static JAXB helpers. Entries are appended with addEngine, saved with marshal, and read back from
 * a file path or a stream.
 */
package de.daltalia.mk.nappi.core.struct;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The entries of a pipeline in the order they run, saved as and read from XML.
 */
@XmlRootElement(name = "pipelineConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class NappiPipelineConfiguration {
	/**
	 * Each entry becomes one engine element under the pipelineConfiguration root, in list order,
	 * and it is read back in that order, which is the order the engines run.
	 */
	@XmlElement(name = "engine")
	private List<NappiAnalysisEngine> engines = new ArrayList<NappiAnalysisEngine>();

	public void addEngine(NappiAnalysisEngine engine) {
		engines.add(engine);
	}

	/**
	 * Returns the live list, not a copy, so callers can add or remove entries through it as well
	 * as through addEngine.
	 */
	public List<NappiAnalysisEngine> getEngines() {
		return engines;
	}

	/**
	 * Creates or overwrites the file at path. The JAXB convenience methods signal failures with
	 * the unchecked DataBindingException, not with a checked exception.
	 */
	public void marshal(String path) {
		JAXB.marshal(this, new File(path));
	}

	public static NappiPipelineConfiguration unmarshal(String path) {
		return JAXB.unmarshal(new File(path), NappiPipelineConfiguration.class);
	}

	/**
	 * The caller keeps ownership of the stream and must close it, as the tests do with
	 * try-with-resources.
	 */
	public static NappiPipelineConfiguration unmarshal(InputStream stream) {
		return JAXB.unmarshal(stream, NappiPipelineConfiguration.class);
	}
}
