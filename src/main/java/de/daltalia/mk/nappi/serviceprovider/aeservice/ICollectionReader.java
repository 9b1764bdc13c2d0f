package de.daltalia.mk.nappi.serviceprovider.aeservice;

/**
 * What a plug-in jar registers under META-INF/services for each collection reader it offers.
 */
public interface ICollectionReader {
	/** The UIMA collection reader class. */
	Class<?> getCollectionReader();
}
