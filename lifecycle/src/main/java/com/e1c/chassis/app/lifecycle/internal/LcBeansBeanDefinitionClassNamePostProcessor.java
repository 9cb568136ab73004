/*
 * A Spring BeanPostProcessor, ordered first, that checks each bean with a definition in the
 * factory for lifecycle markers: a LifecycleStage or LifecycleStages annotation on the class, or
 * an Activate or Deactivate method anywhere in its class hierarchy. After an
 * ApplicationStartedEvent has been received, a marked bean that reaches initialization causes a
 * LifecycleActivationException. Before that, a marked bean whose definition has no bean class name
 * gets its runtime class written into the definition. The event listener sets a plain flag that
 * post-processing reads without synchronization.
 */
package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleActivationException;
import com.e1c.chassis.app.lifecycle.api.LifecycleStage;
import com.e1c.chassis.app.lifecycle.api.LifecycleStages;

import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Sets the bean class on definitions of lifecycle beans that lack a bean class name.
 */
@NotThreadSafe // it should be used in a single thread
@Component("chassis.LifecycleBeansBeanDefinitionClassNamePostProcessor")
@Order(LcBeansBeanDefinitionClassNamePostProcessor.ORDER)
public class LcBeansBeanDefinitionClassNamePostProcessor implements BeanPostProcessor {
    /**
     * This post processor must be invoked as the very first.
     */
    public static final int ORDER = Integer.MIN_VALUE;

    private ConfigurableListableBeanFactory beanFactory;

    /**
     * False until the first ApplicationStartedEvent arrives, and it is never reset.
     */
    private boolean activationStartedOrCompleted;

    @Autowired
    void setBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @EventListener
    public void activateOnApplicationStartedEvent(@Nonnull ApplicationStartedEvent event) {
        activationStartedOrCompleted = true;
    }

    @Nullable
    @Override
    public Object postProcessBeforeInitialization(@Nonnull Object bean, @Nonnull String beanName) throws BeansException {
        // Such beans skip both the late-bean check and the class-name fill.
        if (!beanFactory.containsBeanDefinition(beanName)) { // beans registered manually have no definition
            return bean;
        }
        BeanDefinition beanDefinition = beanFactory.getBeanDefinition(beanName);

        // lifecycle beans must not appear once the lifecycle activation has started
        if (activationStartedOrCompleted && (isStageDefinitionAnnotationsPresent(bean) || isLifecycleMethodsPresent(bean))) {
            throw new LifecycleActivationException(
                    IMessagesList.Messages.newBeanAfterLifecycle(bean.getClass().getName(),
                            Activate.class.getSimpleName(),
                            Deactivate.class.getSimpleName(),
                            LifecycleStage.class.getSimpleName(),
                            LifecycleStages.class.getSimpleName())
            );
        }

        // A definition that already names a class is left unchanged; only the late-bean check
        // above applies to it.
        if (beanDefinition.getBeanClassName() != null) {
            return bean;
        }

        if (isStageDefinitionAnnotationsPresent(bean) || isLifecycleMethodsPresent(bean)) {
            // getCanonicalName returns null for anonymous and local classes. In that case the
            // class name stays unset, but a RootBeanDefinition still receives the class below.
            if (bean.getClass().getCanonicalName() != null) {
                beanDefinition.setBeanClassName(bean.getClass().getCanonicalName());
            }

            // Only a RootBeanDefinition can hold the Class object itself; other definition types
            // get at most the name.
            if (beanDefinition instanceof RootBeanDefinition) {
                ((RootBeanDefinition) beanDefinition).setBeanClass(bean.getClass());
            }
        }

        return bean;
    }

    private boolean isLifecycleMethodsPresent(@Nonnull Object bean) {
        // ReflectionUtils.getAllDeclaredMethods includes private methods and methods declared in
        // superclasses, so an annotated method in a base class also counts.
        return Arrays.stream(ReflectionUtils.getAllDeclaredMethods(bean.getClass()))
            .anyMatch(m -> m.isAnnotationPresent(Activate.class) || m.isAnnotationPresent(Deactivate.class));
    }

    /**
     * Only annotations on the class itself are checked here; method annotations are handled by
     * isLifecycleMethodsPresent.
     */
    private boolean isStageDefinitionAnnotationsPresent(@Nonnull Object bean) {
        return bean.getClass().isAnnotationPresent(LifecycleStage.class) ||
                bean.getClass().isAnnotationPresent(LifecycleStages.class);
    }
}
