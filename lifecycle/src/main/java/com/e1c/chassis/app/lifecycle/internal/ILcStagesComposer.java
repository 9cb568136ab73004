package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;

import java.util.List;

/**
 * Composes the configured lifecycle stages from the stages names.
 */
public interface ILcStagesComposer {

	/**
	 * Builds and returns real implementation of a lifecycle stages requested by spring context beans from the list of
	 * stages names.
	 *
	 * @param stageNames list of stages names
	 * @param threadPools a threads pool with configured activation and deactivation tasks threads pools
	 * @return a list of {@link LcStage lifecycle stages implementations}
	 */
	@Nonnull
	List<LcStage> prepareLifecycleContexts(@Nonnull List<String> stageNames, LcThreadPools threadPools);
}
