/*
 * Holds the configuration string of one view, loaded when the content is created. Edits go out
 * through the owning view's updater. The local field changes only in handleUpdateConfiguration,
 * which ViewImpl.handleChanges calls with the configuration received from the server.
 */
package com.im.df.impl.db.view;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFViewContent;

import java.util.logging.Level;
import java.util.logging.Logger;

final class ViewContent implements DFViewContent {

	private static final Logger LOG = Logger.getLogger(ViewContent.class.getName());

	private		final ViewImpl	view;
	private		String			configuration;

	ViewContent(ViewImpl view, String configuration) {
		this.view = Preconditions.checkNotNull(view, "view");
		this.configuration = configuration;
		LOG.log(Level.FINE, "XML configuration for {0} loaded", view.getName());
	}

	/**
	 * Does not touch the local field; the new value is sent through a VUpdater run in env.
	 */
	@Override
	public void setConfiguration(String configuration, DFEnvironmentRW env) {
		ViewImpl.VUpdater u = view.createUpdater();
		u.setNewConfiguration(configuration);
		u.execute(env);
	}

	@Override
	public String getConfiguration() {
		return configuration;
	}

	/**
	 * From server - replaces the local configuration with the new one.
	 *
	 * @param newConfig the configuration as transmitted from the server
	 */
	public void handleUpdateConfiguration(String newConfig) {
		if (!Objects.equal(configuration, newConfig)) {
			String old = configuration;
			configuration = newConfig;
		}
	}

}
