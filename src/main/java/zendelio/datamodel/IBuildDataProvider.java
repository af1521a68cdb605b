package zendelio.datamodel;

/** Reads one of a build's output files into its BuildData. */
public interface IBuildDataProvider {
	/**
	 * An exception here ends BuildData.compute() before any region is built.
	 */
	void compute(BuildData buildData) throws Exception;
}
