package galnofen.android.core.configuration;

import android.content.Context;
import android.os.Bundle;

import galnofen.android.core.Constants;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.ApplicationMetadataHelper;

/**
 * The configuration given in the app's manifest meta-data.
 */
public class GalnofenConfiguration implements Configuration {
	private final Bundle metadata;

	public GalnofenConfiguration(Context context) {
		this.metadata = ApplicationMetadataHelper.getMetadata(context);
	}

	/**
	 * An instance of the class named by KEY_CONF_CLASS when one is given, else this meta-data
	 * configuration.
	 */
	public Configuration getConfiguration() throws GalnofenException {
		// A named class gives its own key and envars; this meta-data is then not read for them.
		String className = metadata.getString(Constants.METADATA.KEY_CONF_CLASS);
		if (className == null) {
			return this;
		}
		try {
			// The class needs an accessible no-argument constructor and must be a Configuration;
			// any failure, a missing class included, becomes a GalnofenException.
			return (Configuration) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new GalnofenException(e);
		}
	}

	@Override
	public String getApiKey() {
		return metadata.getString(Constants.METADATA.KEY_APIKEY);
	}

	@Override
	public String getBundleConfiguration() {
		return metadata.getString(Constants.METADATA.KEY_CONF);
	}
}
