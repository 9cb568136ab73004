package com.e1c.chassis.app.lifecycle.internal.advised;

/**
 Base of the lifecycle interfaces, including the synthetic ones constructed at runtime by {@link AdvisedBeanPostProcessor}.
 */
public interface ILcAwareBean {
}
