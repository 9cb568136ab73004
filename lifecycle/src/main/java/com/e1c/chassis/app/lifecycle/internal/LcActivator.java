/*
 * Runs application activation and deactivation around the Spring context lifecycle. After bean
 * initialization it starts the thread pools and registers a shutdown listener found through
 * ServiceLoader. It remembers the first refreshed context. On ApplicationStartedEvent it prepares
 * and activates stages in a management task while the event thread waits for the result. On
 * ContextClosedEvent for the remembered context it stops the activation pool, waits briefly, then
 * deactivates stages in reverse order. The stage list, the aggregated LcState and the pools'
 * shutdown-requested flag are shared across these handlers, and failures become runtime shutdown
 * requests plus lifecycle exceptions.
 */
package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.lifecycle.api.LifecycleActivationException;
import com.e1c.chassis.app.lifecycle.api.LifecycleInterruptedException;
import com.e1c.chassis.app.lifecycle.api.LifecycleLog;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.app.runtime.api.lifecycle.ILifecycleRuntime;
import com.e1c.chassis.app.service.shutdown.notification.IShutdownNotificationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * The component activates the application
 */
@Component("chassis.LifecycleActivator")
@ThreadSafe
class LcActivator implements InitializingBean, DisposableBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(LcActivator.class);
    /**
     * Upper bound, in seconds, on waiting for the stopped activation pool before deactivation; the
     * wait's outcome is not checked, so deactivation proceeds even when this elapses.
     */
    private static final Duration ACTIVATION_POOL_TIMEOUT_BEFORE_DEACTIVATION = Duration.ofSeconds(10);

    /**
     * First context seen in a ContextRefreshedEvent. Only a close event for this same instance
     * triggers deactivation, and it is reset to null there so deactivation happens once per
     * recorded context.
     */
    private ApplicationContext chassisContext;
    /**
     * Filled once by prepareStages, iterated forward by activation and backward by deactivation,
     * and cleared only after a deactivation task has finished.
     */
    private List<LcStage> stages = new ArrayList<>();
    /**
     * Aggregated state of the whole application, updated from the stage states at the end of
     * activation and deactivation.
     */
    private final LcState state = new LcState("Lifecycle", "Application");
    private final LcErrorAggregator errorAggregator;
    private final ILcReportGenerator reportGenerator;
    private final ILcStagesComposer stagesComposer;
    private final ILifecycleRuntime runtime;
    /**
     * Holds the activation and management pools plus the shutdown-requested flag that the shutdown
     * listener sets and both event handlers read.
     */
    private final LcThreadPools threadPools = new LcThreadPools();
    /**
     * Duration.ofSeconds(Long.MAX_VALUE) converts back to Long.MAX_VALUE seconds, so the
     * deactivation result wait is effectively unbounded.
     */
    private final Duration deactivationResultTimeout = Duration.ofSeconds(Long.MAX_VALUE);

    @Autowired
    LcActivator(
            ILcStagesComposer stagesComposer,
            LcErrorAggregator errorAggregator,
            ILcReportGenerator reportGenerator,
            ILifecycleRuntime runtime) {
        this.stagesComposer = stagesComposer;
        this.errorAggregator = errorAggregator;
        this.reportGenerator = reportGenerator;
        this.runtime = runtime;
    }

    @Override
    public void afterPropertiesSet() {
        // Pools must exist before the shutdown listener is registered, because the listener's
        // callback stops the activation pool.
        threadPools.initialize();

        Optional<IShutdownNotificationService> serviceOpt =
                ServiceLoader.load(IShutdownNotificationService.class).findFirst();

        if (serviceOpt.isPresent()) {
            // The callback sets the flag before stopping the pool, so an activation failure caused
            // by the stop is later reported as an interruption rather than as a failure.
            boolean callbackRegistered = serviceOpt.get().registerShutdownListener(() -> {
                threadPools.setShutdownRequested(true);
                threadPools.shutdownActivationPoolNow();
            });
            // The listener could not be registered: treat it as an already requested shutdown
            // and interrupt activation prematurely.
            if (!callbackRegistered) {
                threadPools.setShutdownRequested(true);
                threadPools.shutdownActivationPoolNow();
            }
        } else {
            // Bean initialization fails without a shutdown service, so every pool is stopped first
            // to leave no threads running.
            threadPools.shutdownAllPoolsNow();
            throw new IllegalStateException("Cannot find shutdown service.");
        }
    }

    @Override
    public void destroy() {
        // Stops all pools, then blocks until they terminate, with a Long.MAX_VALUE millisecond
        // limit that is unbounded in practice.
        threadPools.shutdownAllPoolsNow();
        threadPools.awaitForAllPoolsTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    @EventListener
    public void recordFirstInitializedContext(ContextRefreshedEvent event) {
        // Later refresh events do not replace the recorded context, so deactivation stays tied to
        // the first context refreshed.
        if (chassisContext == null) {
            chassisContext = event.getApplicationContext();
        }
    }

    @EventListener
    public void activateOnApplicationStartedEvent(@Nonnull ApplicationStartedEvent event) {
        LifecycleLog.LC_LOG.debug("Starting the application activation.");
        // A shutdown accepted before the application started means no activation task is
        // submitted; stages stay empty, so the logged report covers no stages.
        if (threadPools.isShutdownRequested()) {
            LOGGER.info(IMessagesList.Messages.activationInterrupted());
            LifecycleLog.LC_LOG.debug(
                    "The application activation won't start owing to a previously accepted shutdown request.");
            logActivationReport();
            throw new LifecycleInterruptedException(IMessagesList.Messages.activationInterrupted());
        }

        // Activation runs in a management task so this event thread can block on the future and
        // classify how it ended.
        Future<?> activationFuture = threadPools.submitManagementTask(() -> {
            LOGGER.info(IMessagesList.Messages.activationStarted());
            LifecycleLog.LC_LOG.debug("The application activation plan will be prepared.");
            // Bean names come from the started event's context; prepareStages throws
            // IllegalStateException if stages were already filled, which surfaces below as an
            // ExecutionException.
            prepareStages(Arrays.asList(event.getApplicationContext().getBeanDefinitionNames()));

            LifecycleLog.LC_LOG.debug("The application activation will be started.");
            activate();
            LifecycleLog.LC_LOG.debug("The application activation completed.");
            LOGGER.info(IMessagesList.Messages.activationCompleted());
            return null;
        });

        LifecycleLog.LC_LOG.debug("The application activation started.");
        try {
            // Blocks the event thread until stage preparation and activation both finish or fail.
            activationFuture.get();
            logActivationReport();
        } catch (InterruptedException e) {
            LifecycleLog.LC_LOG.debug("The application activation was interrupted.");
            // The future describes this exception as
            // "Thrown if the current thread was interrupted while waiting"
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(IMessagesList.Messages.activationInterrupted(), e);
            }
            LOGGER.info(IMessagesList.Messages.activationInterrupted());
            logActivationReport();
            // Catching InterruptedException cleared the thread's interrupt flag, so it is restored
            // before the shutdown request and the rethrow.
            Thread.currentThread().interrupt();
            // The application is asked to shut down instead of continuing after an incomplete
            // activation.
            runtime.requestShutdown(ShutdownRequest.ofReason(IMessagesList.Messages.activationInterrupted()));
            throw new LifecycleInterruptedException(IMessagesList.Messages.activationInterrupted());
        } catch (CancellationException e) {
            LifecycleLog.LC_LOG.debug("The application activation was cancelled.");
            // The future describes this exception as
            // "Thrown if this task was cancelled"
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(IMessagesList.Messages.activationCancelled(), e);
            }
            LOGGER.info(IMessagesList.Messages.activationCancelled());
            logActivationReport();
            runtime.requestShutdown(ShutdownRequest.ofReason(IMessagesList.Messages.activationCancelled()));
            throw new LifecycleInterruptedException(IMessagesList.Messages.activationCancelled());
        } catch (ExecutionException e) {
            // The future describes this exception as
            // "Thrown if the computation threw an exception"
            LifecycleLog.LC_LOG.debug("The application activation failed.", e);
            Throwable cause = e.getCause();
            // A stage preparation failure is logged with its own message, which also becomes the
            // shutdown reason; no activation report is logged in this branch.
            if (cause instanceof StagesPreparationException) {
                LOGGER.error(cause.getMessage(), cause);
                runtime.requestShutdown(ShutdownRequest.ofReason(cause.getMessage()));
                throw new LifecycleActivationException(cause.getMessage());
            }

            // The flag means the shutdown listener stopped the activation pool, so the failure is
            // treated as an interruption and no further shutdown request is made.
            if (threadPools.isShutdownRequested()) {
                // Interrupted by a request from the shutdown notification service
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(IMessagesList.Messages.activationInterrupted(), e);
                }
                LOGGER.info(IMessagesList.Messages.activationInterrupted());
                logActivationReport();
                throw new LifecycleInterruptedException(IMessagesList.Messages.activationInterrupted());
            }

            // Non-interrupted failure
            LOGGER.error(IMessagesList.Messages.activationFailed(), cause);
            logActivationReport();
            runtime.requestShutdown(ShutdownRequest.ofReason(IMessagesList.Messages.activationFailed()));
            throw new LifecycleActivationException(IMessagesList.Messages.activationFailed());
        }
    }

    @EventListener
    public void deactivateOnContextClosedEvent(ContextClosedEvent event) {
        // Closing any context other than the recorded one is ignored.
        if (event.getApplicationContext() != chassisContext) {
            return;
        }
        // Cleared before deactivation starts, so a repeated close event for the same context
        // returns early.
        chassisContext = null;

        LOGGER.debug("Starting the application deactivation.");

        // The runtime's pending request carries the fast flag and reason to the stages; without
        // one, an unknown-reason request is used.
        ShutdownRequest shutdownRequest = runtime.shutdownRequest() != null
                ? runtime.shutdownRequest()
                : ShutdownRequest.ofUnknownReason();
        if (shutdownRequest.isFast()) {
            LifecycleLog.LC_LOG.debug("The application will be deactivated with fast flag set.");
        } else {
            LifecycleLog.LC_LOG.debug("The application will be deactivated.");
        }

        // Stops activation work before deactivation so the two do not run over the same stages at
        // once.
        threadPools.shutdownActivationPoolNow();

        Future<?> deactivationFuture = threadPools.submitManagementTask(() -> {
            try {
                // Waits up to ten seconds for activation threads to finish; an interrupt here
                // aborts deactivation before any stage is deactivated.
                threadPools.awaitForActivationPoolTermination(
                        ACTIVATION_POOL_TIMEOUT_BEFORE_DEACTIVATION.toSeconds(), TimeUnit.SECONDS);
            } catch (InterruptedException e1) {
                String message = IMessagesList.Messages.activationPoolShutdownBeforeDeactivationInterrupted();
                LOGGER.info(message);
                Thread.currentThread().interrupt();
                // This exception reaches the ExecutionException handler below, which logs it
                // unwrapped.
                throw new LifecycleActivationException(message, e1);
            }

            LOGGER.info(IMessagesList.Messages.deactivationStarted());
            LifecycleLog.LC_LOG.debug("The application deactivation started.");
            deactivate(shutdownRequest);
            LifecycleLog.LC_LOG.debug("The application deactivation completed.");
            LOGGER.info(IMessagesList.Messages.deactivationCompleted());
            return null;
        });

        LifecycleLog.LC_LOG.debug("The application deactivation started.");
        try {
            // Effectively unbounded wait, given the Long.MAX_VALUE-second timeout.
            deactivationFuture.get(deactivationResultTimeout.toSeconds(), TimeUnit.SECONDS);
            logDeactivationReport();
        }
        catch (InterruptedException e) {
            // The future describes this exception as
            // "Thrown if the current thread was interrupted while waiting"
            LOGGER.warn(IMessagesList.Messages.deactivationInterrupted(), e);
            logDeactivationReport();
            Thread.currentThread().interrupt();
        }
        catch (CancellationException e) {
            // The future describes this exception as
            // "Thrown if this task was cancelled"
            LOGGER.error(IMessagesList.Messages.deactivationCancelled(), e);
            logDeactivationReport();
        }
        catch (TimeoutException e) {
            // The future describes this exception as
            // "Thrown if the wait timed out"
            LOGGER.warn(IMessagesList.Messages.failedToAwaitDeactivation(
                    deactivationResultTimeout.toSeconds()), e);
            logDeactivationReport();
        }
        catch (ExecutionException e) {
            // The future describes this exception as
            // "Thrown if the computation threw an exception"
            LOGGER.error(
                    IMessagesList.Messages.deactivationFailed(),
                    e.getCause() instanceof LifecycleActivationException ? e.getCause() : e);
            logDeactivationReport();
        }

        // Clearing the list empties the read-only view returned by stages() and lets prepareStages
        // run again. It is left alone while the deactivation task may still be iterating it.
        if (deactivationFuture.isDone()) {
            stages.clear();
        }
    }

    /**
     * Returns aggregated activation state.
     */
    @Nonnull
    LcState getState() {
        return state;
    }

    @Nonnull
    List<LcStage> stages() {
        // Read-only view backed by the live list, so it reflects later additions and the clear
        // after deactivation.
        return Collections.unmodifiableList(stages);
    }

    /**
     * Performs activation of the application and updates the current state of the object.
     */
    void activate() {
        doActivate();
        // After the stage loop, the aggregator checks the aggregated state against an unmodifiable
        // view of the stages.
        errorAggregator.checkActivationStatus(state, Collections.unmodifiableList(stages));
    }

    /**
     * Performs deactivation of the application and updates current state of the object.
     * @param shutdownRequest {@link ShutdownRequest} describing the request for shutdown
     */
    void deactivate(ShutdownRequest shutdownRequest) {
        doDeactivate(shutdownRequest);
        // The deactivation outcome is checked the same way, against the same stage list used for
        // activation.
        errorAggregator.checkDeactivationStatus(state, Collections.unmodifiableList(stages));
    }

    void doActivate() {
        // The thread check runs before the state marks activation as started, so an undersized
        // pool fails with the state untouched.
        checkNumberOfThreadsIsSufficient();
        state.onActivationStarted();
        for (LcStage lcStage : stages) {
            // Interruption is checked only between stages; returning here skips
            // onChildrenActivationFinished, leaving the state as interrupted.
            if (Thread.currentThread().isInterrupted()) {
                state.onActivationInterrupted(new InterruptedException(IMessagesList.Messages.activationInterrupted()));
                return;
            }
            lcStage.activate();
            // The first failed or interrupted stage stops the loop, so later stages are never
            // activated, yet all stage states are still passed to onChildrenActivationFinished.
            if (lcStage.getState().isActivationFailedOrInterrupted()) {
                break;
            }
        }
        state.onChildrenActivationFinished(stages.stream().map(LcStage::getState).collect(Collectors.toList()));
    }

    void doDeactivate(ShutdownRequest shutdownRequest) {
        state.onDeactivationStarted();
        // the plan would be deactivated in reverse order
        for (int i = stages.size() - 1; i >= 0; i--) {
            LcStage stage = stages.get(i);
            stage.deactivate(shutdownRequest);
        }
        state.onChildrenDeactivationFinished(stages.stream().map(LcStage::getState).collect(Collectors.toList()));
    }

    void prepareStages(@Nonnull List<String> beanDefinitionNames) {
        // Guards against composing stages twice; the list is emptied again only once a
        // deactivation task has completed.
        if (!stages.isEmpty()) {
            throw new IllegalStateException("Stages were already initialized.");
        }
        stages.addAll(stagesComposer.prepareLifecycleContexts(beanDefinitionNames, threadPools));
    }

    private void logActivationReport() {
        // Report generation is skipped entirely unless debug logging is enabled.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(reportGenerator.generateActivationReport(Collections.unmodifiableList(stages)));
        }
    }

    private void logDeactivationReport() {
        // Same debug-only rule as the activation report, over the same stage list.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(reportGenerator.generateDeactivationReport(Collections.unmodifiableList(stages)));
        }
    }

    private void checkNumberOfThreadsIsSufficient() {
        // The largest stage size plus one is required: stage sizes 2, 5 and 3 need 6 threads, so a
        // pool maximum of 5 throws; with no stages the requirement is 1.
        int maxParallelGroups = stages.stream().mapToInt(LcStage::size).max().orElse(0);
        int leastNumberOfThreadsToSupportActivation = maxParallelGroups + 1;
        if (leastNumberOfThreadsToSupportActivation > threadPools.getMaximumActivationPoolSize()) {
            String msg = IMessagesList.Messages.threadPoolsAreTooSmall(
                    threadPools.getMaximumActivationPoolSize(),
                    maxParallelGroups,
                    leastNumberOfThreadsToSupportActivation);
            throw new LifecycleActivationException(msg);
        }
    }

}
