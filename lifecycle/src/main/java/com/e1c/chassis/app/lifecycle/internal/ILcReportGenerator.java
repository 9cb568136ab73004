package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;

import java.util.List;

/**
 * During this starter initialization lifecycle reports about both activation and deactivation are generated and then
 * printed to the log. This interface defines the way of how these reports are generated.
 */
public interface ILcReportGenerator {

	/**
	 * An activation report is a text line describing each lifecycle stage with its group and overall time spent for its
	 * activation.
	 *
	 * @param stages a list of lifecycle stages (see {@link LcStage LcStage})
	 * @return a report string with lifecycle stages and groups information
	 */
	@Nonnull
	String generateActivationReport(@Nonnull List<LcStage> stages);

	/**
	 * A deactivation report is a text line describing each lifecycle stage with its group and time spent for its
	 * deactivation.
	 *
	 * @param stages a list of lifecycle stages (see {@link LcStage LcStage})
	 * @return a report string with lifecycle stages and groups information
	 */
	@Nonnull
	String generateDeactivationReport(@Nonnull List<LcStage> stages);
}
