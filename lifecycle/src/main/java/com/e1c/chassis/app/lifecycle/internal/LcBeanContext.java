/*
 * Holds one lifecycle bean with its optional activate and deactivate methods, and runs them as
 * tasks through an AsyncLcSupport built from the given thread pools. Callers start activation or
 * deactivation and then call the matching wait method. Each run records its progress and outcome
 * (started, completed, failed or interrupted) in the LcState, which the status getters read.
 * Deactivation starts only if a deactivate method exists and, when the bean also has an activate
 * method, only if activation completed. Before each call, the method is resolved against the
 * bean's ILcAwareBean interface when it has one, and made accessible if needed.
 */
package com.e1c.chassis.app.lifecycle.internal;

import static com.e1c.chassis.app.lifecycle.api.LifecycleLog.LC_LOG;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.lifecycle.internal.advised.ILcAwareBean;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines an lifecycle bean activation context.
 */
final class LcBeanContext {
    /**
     * Errors, warnings and info messages go to this class logger, while the step-by-step debug
     * traces go to LC_LOG.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LcBeanContext.class);

    private final String springBeanName;
    private final @Nonnull Object bean;

    private final String lifecycleGroupName;
    private final String name;
    /**
     * Not final because it can be set later through its setter. It is null when no order was
     * given.
     */
    private Integer orderInLifecycleGroup;

    /**
     * Null means the bean has no activate method, and startActivation then does nothing.
     */
    private Method activateMethod;
    private Method deactivateMethod;

    /**
     * Written by the tasks that run doActivate and doDeactivate, and read by the wait and is*
     * methods.
     */
    private final LcState state;

    private final AsyncLcSupport asyncLcSupport;

    LcBeanContext(
            @Nonnull String springBeanName, @Nonnull Object bean, @Nonnull String lifecycleGroupName, @Nonnull String name,
            @Nullable Integer orderInLifecycleGroup, @Nonnull LcThreadPools threadPools) {
        // The display names are built from the arguments and never change afterwards. For example,
        // bean "cache", name "primary" and group "core" give the short name cache(primary) and the
        // full name {"core"; cache(primary)}. With an empty name, the short name is just the Spring
        // bean name.
        this.springBeanName = springBeanName;
        this.bean = bean;
        this.lifecycleGroupName = lifecycleGroupName;
        this.name = name;
        this.orderInLifecycleGroup = orderInLifecycleGroup;

        String shortName = springBeanName;
        if (!name.isEmpty())
            shortName += "(" + name + ")";
        String fullName = "{\"" + lifecycleGroupName + "\"; " + shortName + "}";
        this.state = new LcState("Bean", shortName, fullName);

        asyncLcSupport = new AsyncLcSupport(threadPools);
    }

    @Nonnull LcState getState() { return state; }
    @Nonnull String getSpringBeanName() { return springBeanName; }
    void setActivateMethod(Method activateMethod) { this.activateMethod = activateMethod; }
    void setDeactivateMethod(Method deactivateMethod) { this.deactivateMethod= deactivateMethod; }
    @Nonnull Object getBean() { return bean; }
    @Nullable Method getActivateMethod() { return activateMethod; }
    @Nullable Method getDeactivateMethod() { return deactivateMethod; }
    boolean isActivationCompleted() { return state.isActivationCompleted(); }
    boolean isActivationInterrupted() { return state.isActivationInterrupted(); }
    boolean isActivationFailed() { return state.isActivationFailed(); }
    boolean isDeactivationCompleted() { return state.isDeactivationCompleted(); }
    boolean isDeactivationInterrupted() { return state.isDeactivationInterrupted(); }
    boolean isDeactivationFailed() { return state.isDeactivationFailed(); }
    @Nonnull String getLifecycleGroupName() { return lifecycleGroupName; }
    @Nonnull String getName() { return name; }
    @Nullable Integer getOrderInLifecycleGroup() { return orderInLifecycleGroup; }
    void setOrderInLifecycleGroup(Integer orderInLifecycleGroup) { this.orderInLifecycleGroup = orderInLifecycleGroup; }


    /**
     * The first interrupt does not end the wait. The method waits once more, and the bean keeps the
     * outcome its task recorded. A second interrupt stops waiting and records the second one instead.
     */
    void waitForActivation() {
        try {
            asyncLcSupport.waitForActivation(state);
        } catch (InterruptedException e1) {
            try {
                asyncLcSupport.waitForActivation(state);
            } catch (InterruptedException e2) {
                LOGGER.debug("Activation thread was interrupted twice. {}", this);
                state.onActivationInterrupted(e2);
            }
            // Catching InterruptedException clears the interrupt flag, so it is set again here for
            // the caller to see in either case.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Works like waitForActivation. The first interrupt leads to a second wait, a second interrupt
     * records deactivation as interrupted, and the thread's interrupt flag is restored afterwards.
     */
    void waitForDeactivation() {
        try {
            asyncLcSupport.waitForDeactivation(state);
        } catch (InterruptedException e1) {
            try {
                asyncLcSupport.waitForDeactivation(state);
            } catch (InterruptedException e2) {
                LOGGER.debug("Deactivation thread was interrupted twice. {}", this);
                state.onDeactivationInterrupted(e2);
            }
            Thread.currentThread().interrupt();
        }
    }

    void startActivation() {
        if (activateMethod == null) {
            return;
        }

        // The lambda returns null only to fit a value-returning task. doActivate catches
        // everything and records the outcome in state itself.
        asyncLcSupport.startActivation(() -> { doActivate(); return null;});
    }

    void startDeactivation(ShutdownRequest shutdownRequest) {
        if (deactivateMethod == null) {
            return;
        }

        // A bean with no activate method is still deactivated. A bean with one is deactivated only
        // if its activation completed.
        if (isActivationFailedInterruptedOrDidNotHappen()) {
            // Nothing to tear down.
            return;
        }

        try {
            asyncLcSupport.startDeactivation(() -> { doDeactivate(shutdownRequest); return null;});
        } catch (RejectedExecutionException e) {
            // The state is marked as started before it is marked as failed, so a rejected task
            // leaves the same record as a task that ran and failed.
            state.onDeactivationStarted();

            // A rejection while a shutdown is requested is logged only at debug level; otherwise
            // it is logged as an error.
            if (!asyncLcSupport.isShutdownRequested()) {
                LOGGER.error(IMessagesList.Messages.failedToActivateLifecycleGroup(state.getName()));
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(IMessagesList.Messages.failedToActivateLifecycleGroup(state.getName()));
            }
            state.onDeactivationFailed(e);
        }
    }

    private boolean isActivationFailedInterruptedOrDidNotHappen() {
        // True only if an activate method exists and activation did not complete, meaning it
        // failed, was interrupted or never ran. A bean without an activate method gives false.
        return activateMethod != null && !state.isActivationCompleted();
    }

    private void doActivate() {
        try {
            LC_LOG.debug("Activating {}#{}.", springBeanName, activateMethod.getName());
            // Marked as started before the method is resolved, so a failure during resolution or
            // access setup is still recorded after the start.
            state.onActivationStarted();

            // May throw IllegalArgumentException, which the Throwable branch below records as an
            // activation failure.
            Method methodToInvoke = getMethodToInvoke(activateMethod);

            // setAccessible is wrapped in doPrivileged so that it runs with this class's
            // permissions when a security manager is installed.
            if (!methodToInvoke.canAccess(bean)) {
                AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                    methodToInvoke.setAccessible(true);
                    return null;
                });
            }

            methodToInvoke.invoke(bean);
            state.onActivationCompleted();

            LC_LOG.debug("Activation of {}#{} completed.", springBeanName, activateMethod.getName());
        } catch (InvocationTargetException e) {
            LC_LOG.debug("Activation of {}#{} failed.", springBeanName, activateMethod.getName());

            // The wrapper holds whatever the bean method threw. An InterruptedException records an
            // interruption. Any other Exception records a failure with that cause. An Error, or a
            // null cause, also records a failure, using the wrapper itself when the cause is null.
            if (e.getCause() != null && e.getCause() instanceof Exception) {
                if (e.getCause() instanceof InterruptedException) {
                    LOGGER.info(IMessagesList.Messages.activationMethodInterrupted(bean.getClass().getName(), activateMethod.getName(), springBeanName));
                    state.onActivationInterrupted((InterruptedException) e.getCause());
                    // Thread.interrupted() clears the current thread's interrupt flag, so the
                    // thread that ran the task does not keep it.
                    Thread.interrupted(); // we have to clear thread interruption
                } else {
                    LOGGER.error(IMessagesList.Messages.activationMethodFailed(bean.getClass().getName(), activateMethod.getName(), springBeanName));
                    state.onActivationFailed(e.getCause());
                }
            } else {
                LOGGER.error(IMessagesList.Messages.activationMethodFailed(bean.getClass().getName(), activateMethod.getName(), springBeanName));
                state.onActivationFailed(e.getCause() == null ? e : e.getCause());
            }
        } catch (Throwable e) {
            LC_LOG.debug("Activation of {}#{} failed.", springBeanName, activateMethod.getName());
            LOGGER.error(IMessagesList.Messages.activationMethodFailed(bean.getClass().getName(), activateMethod.getName(), springBeanName));
            state.onActivationFailed(e);
        }
    }

    private void doDeactivate(ShutdownRequest shutdownRequest) {
        try {
            LC_LOG.debug("Deactivating {}#{}.", springBeanName, deactivateMethod.getName());
            state.onDeactivationStarted();

            Method methodToInvoke = getMethodToInvoke(deactivateMethod);

            if (!methodToInvoke.canAccess(bean)) {
                AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                    methodToInvoke.setAccessible(true);
                    return null;
                });
            }

            // A deactivate method takes either no arguments or a single argument that receives the
            // ShutdownRequest. Any other count throws and ends in the Throwable branch as a
            // failure.
            if (methodToInvoke.getParameters().length == 0) {
                methodToInvoke.invoke(bean);
            } else if (methodToInvoke.getParameters().length == 1) {
                methodToInvoke.invoke(bean, shutdownRequest);
            } else {
                throw new IllegalArgumentException("Developer error: check chassis lifecycle preconditions check.");
            }

            // A method that returns normally but leaves the thread interrupted is recorded as
            // interrupted, with a new exception carrying the logged message. The check also clears
            // the flag.
            if (Thread.interrupted()) {
                LC_LOG.debug("Deactivation of {}#{} interrupted.", springBeanName, deactivateMethod.getName());

                final String msg = IMessagesList.Messages.deactivationMethodInterrupted(bean.getClass().getName(), deactivateMethod.getName(), springBeanName);
                LOGGER.warn(msg);

                state.onDeactivationInterrupted(new InterruptedException(msg));
            } else {
                LC_LOG.debug("Deactivation of {}#{} completed.", springBeanName, deactivateMethod.getName());
                state.onDeactivationCompleted();
            }
        } catch (InvocationTargetException e) {
            LC_LOG.debug("Deactivation of {}#{} failed.", springBeanName, deactivateMethod.getName());

            if (e.getCause() != null && e.getCause() instanceof Exception) {
                if (e.getCause() instanceof InterruptedException) {
                    LOGGER.info(IMessagesList.Messages.deactivationMethodInterrupted(bean.getClass().getName(), deactivateMethod.getName(), springBeanName), e.getCause());
                    state.onDeactivationInterrupted((InterruptedException) e.getCause());
                    Thread.interrupted(); // we have to clear thread interruption
                } else {
                    LOGGER.error(IMessagesList.Messages.deactivationMethodFailed(bean.getClass().getName(), deactivateMethod.getName(), springBeanName), e.getCause());
                    state.onDeactivationFailed(e.getCause());
                }
            } else {
                LOGGER.error(IMessagesList.Messages.deactivationMethodFailed(bean.getClass().getName(), deactivateMethod.getName(), springBeanName), e.getCause());
                state.onDeactivationFailed(e.getCause() == null ? e : e.getCause());
            }
        } catch (Throwable e) {
            LC_LOG.debug("Deactivation of {}#{} failed.", springBeanName, deactivateMethod.getName());

            LOGGER.error(IMessagesList.Messages.deactivationMethodFailed(bean.getClass().getName(), deactivateMethod.getName(), springBeanName), e);
            state.onDeactivationFailed(e);
        }
    }

    /**
     * A bean that is not ILcAwareBean gets the original method back. Otherwise only the interfaces
     * that the bean's own class directly implements are scanned, and the first ILcAwareBean
     * interface whose single method matches on name, return type, exception types and parameter
     * types is returned. If none matches, the lookup throws.
     */
    private Method getMethodToInvoke(Method origMethod) {
        if (!(bean instanceof ILcAwareBean)) {
            return origMethod;
        }

        Class<?>[] interfaces = bean.getClass().getInterfaces();
        for (Class<?> next : interfaces) {
            if (!ILcAwareBean.class.isAssignableFrom(next)) {
                continue;
            }

            Method[] interfaceMethods = next.getMethods();
            // An ILcAwareBean interface with zero or several methods stops the whole lookup, even
            // if a later interface would match.
            if (interfaceMethods.length != 1) {
                throw new IllegalArgumentException("Synthetic interface must comprise exactly one method.");
            }

            // Exception types are compared as ordered arrays, so the order of the throws clause
            // must match too.
            if (origMethod.getName().equals(interfaceMethods[0].getName())
                    && origMethod.getReturnType().equals(interfaceMethods[0].getReturnType())
                    && Arrays.equals(origMethod.getExceptionTypes(), interfaceMethods[0].getExceptionTypes())
                    && Arrays.equals(origMethod.getParameterTypes(), interfaceMethods[0].getParameterTypes())) {
                return interfaceMethods[0];
            }
        }

        throw new IllegalArgumentException("A chassis lifecycle method " + origMethod.getName() + " not found in " + springBeanName);
    }

    @Override
    public String toString() {
        // Activate and deactivate methods are listed only when they are set. The wait methods use
        // this text in their debug messages.
        StringBuilder sb = new StringBuilder("LcBeanContext [");
        sb.append("springBeanName=[").append(this.springBeanName).append(']');
        sb.append(", name=[").append(this.name).append(']');
        sb.append(", lifecycleGroupName=[").append(this.lifecycleGroupName).append(']');
        sb.append(", orderInLifecycleGroup=[").append(this.orderInLifecycleGroup).append(']');

        if (activateMethod != null) {
            sb.append(", activateMethod=[").append(this.activateMethod.getName()).append(']');
        }

        if (deactivateMethod != null) {
            sb.append(", deactivateMethod=[").append(this.deactivateMethod.getName()).append(']');
        }

        sb.append(", state=[").append(this.state).append(']');

        sb.append(']');
        return sb.toString();
    }
}
