package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.util.List;

/**
 * Provides the available application lifecycle stages and groups names and the class where they are defined.
 *
 * @see com.e1c.chassis.app.lifecycle.api
 */
public interface ILcStagesExtractor {

	/**
	 * Returns the list of application's available lifecycle stages.
	 *
	 * @return a list of application's available stages. It can be empty.
	 */
	@Nonnull
	List<String> getStageNames();

	/**
	 * Returns the list of lifecycle groups mentioned in the given stage.
	 *
	 * @param stageName the name of the stage to extract group names from
	 * @return groups names list
	 */
	@Nonnull
	List<String> getGroupNames(String stageName);

	/**
	 * Returns the source class name where lifecycle stages can be extracted from.
	 *
	 * @return the name of the class which defines lifecycle stages (can be {@code null})
	 */
	@Nullable
	String getSourceClassName();

}
