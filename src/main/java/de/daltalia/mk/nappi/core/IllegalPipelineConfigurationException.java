/*
 * Checked exception that validatePipeline throws when an engine's input types are not yet
 * produced.
 */
package de.daltalia.mk.nappi.core;

public class IllegalPipelineConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public IllegalPipelineConfigurationException(String message) {
		super(message);
	}
	
}
