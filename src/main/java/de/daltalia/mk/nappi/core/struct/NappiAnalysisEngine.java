package de.daltalia.mk.nappi.core.struct;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One entry of a pipeline configuration: the canonical engine name and its configuration
 * parameters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NappiAnalysisEngine {
	private String engineClass;
	private Map<String, Object> configurationParams;
	/** Passed by the callers and carried in the XML; nothing reads it. */
	private boolean flag;

	NappiAnalysisEngine() {
	}

	public NappiAnalysisEngine(String engineClass, Map<String, Object> configurationParams, boolean flag) {
		this.engineClass = engineClass;
		this.configurationParams = configurationParams;
		this.flag = flag;
	}

	public String getEngineClass() {
		return engineClass;
	}

	public Map<String, Object> getConfigurationParams() {
		return configurationParams;
	}
}
