package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.lifecycle.api.LifecycleActivationException;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * It is used to evaluate lifecycle error data and raise an exception if anything goes wrong.
 */
@Component("chassis.LcErrorAggregator")
class LcErrorAggregator {
    /**
     * Validates LC graph instances and throws an exception with details if some problems are detected.
     * @param activatorState the activator instance
     * @param stageStates the stage instances
     */
    public void checkActivationStatus(@Nonnull final LcState activatorState,
                                      @Nonnull final List<LcStage> stageStates) {
        LifecycleActivationException ex;

        // Completed activation returns without throwing, even if some stage, group or bean
        // recorded an exception.
        if (activatorState.isActivationCompleted()) {
            // activation of everything was OK. Perfect.
            return;
        }

        if (activatorState.isActivationFailed()) {
            // let's try to collect execution details.
            ex = new LifecycleActivationException(IMessagesList.Messages.activationFailed());
        } else if (activatorState.isActivationInterrupted()) {
            ex = new LifecycleActivationException(IMessagesList.Messages.activationInterrupted());
        } else {
            return;
        }

        // add activator exception
        activatorState.getActivationException().ifPresent(ex::addSuppressed);

        // add all exceptions down the chain.
        stageStates.stream()
                .peek(lcStage -> lcStage.getState().getActivationException().ifPresent(ex::addSuppressed))
                .flatMap(LcStage::stream)
                .peek(lcGroup -> lcGroup.getState().getActivationException().ifPresent(ex::addSuppressed))
                .flatMap(LcGroup::stream)
                .map(LcBeanContext::getState)
                .map(LcState::getActivationException)
                .flatMap(Optional::stream)
                .forEach(ex::addSuppressed);

        // Suppressed order: activator first, then each stage followed by its groups, with each
        // group followed by its beans. peek runs as each element flows through, so the entries
        // interleave depth first.
        throw ex;
    }

    /**
     * Validates LC graph instances and throws an exception with details if some problems are detected.
     * @param activatorState the activator instance
     * @param stageStates the stage instances
     */
    public void checkDeactivationStatus(@Nonnull final LcState activatorState,
                                        @Nonnull final List<LcStage> stageStates) {
        // With no stages nothing is reported, whatever the activator state.
        if (stageStates.isEmpty() || activatorState.isDeactivationCompleted()) {
            return;
        }

        LifecycleActivationException ex;
        if (activatorState.isDeactivationFailed()) {
            ex = new LifecycleActivationException(IMessagesList.Messages.deactivationFailed());
        } else if (activatorState.isDeactivationInterrupted()) {
            ex = new LifecycleActivationException(IMessagesList.Messages.deactivationInterrupted());
        } else {
            return;
        }

        // add activator exception
        activatorState.getDeactivationException().ifPresent(ex::addSuppressed);

        // add all exceptions down the chain
        stageStates.stream()
                .peek(lcStage -> lcStage.getState().getDeactivationException().ifPresent(ex::addSuppressed))
                .flatMap(LcStage::stream)
                .peek(lcGroup -> lcGroup.getState().getDeactivationException().ifPresent(ex::addSuppressed))
                .flatMap(LcGroup::stream)
                .map(LcBeanContext::getState)
                .map(LcState::getDeactivationException)
                .flatMap(Optional::stream)
                // bean exceptions are added in reverse order (the last comes first)
                .collect(Collectors.toCollection(LinkedList::new))
                .descendingIterator()
                .forEachRemaining(ex::addSuppressed);

        // Bean exceptions are collected before any are added. So all stage and group exceptions
        // come first, followed by every bean exception in reverse order.
        throw ex;
    }
}
