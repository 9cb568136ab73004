/*
 * Collects and validates the Activate and Deactivate methods of a bean class, including ones
 * declared in its superclasses. The constructor runs extract, which throws on the first badly
 * declared method and otherwise fills the two lists. The two check methods then apply the rules
 * that need the whole set. The getters and count queries expose the result. Every rule breach is
 * logged at error level and thrown as StagesPreparationException.
 */
package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.gears.base.GearsPreconditions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/**
 * A temporary holder of analyzed bean-scoped lifecycle methods taken from a bean class and its superclasses.
 */
@Immutable
final class BeanLcMethods {
	private static final Logger LOGGER = LoggerFactory.getLogger(BeanLcMethods.class);

	private final Class<?> beanClass;
	private final String beanClassName;
	/**
	 * Filled only by extract during construction, in the order the reflection utility yields
	 * methods, and not changed afterwards, which lets the getters hand out read-only views.
	 */
	private final List<Method> activateMethods;
	private final List<Method> deactivateMethods;

	private BeanLcMethods(Class<?> beanClass) {
		this.beanClass = beanClass;
		this.beanClassName = beanClass.getName();
		this.activateMethods = new ArrayList<>();
		this.deactivateMethods = new ArrayList<>();
		// Runs inside the constructor, so a bean class with a malformed lifecycle method never
		// yields an instance.
		extract();
	}

	@Nonnull
	static BeanLcMethods extract(Class<?> beanClass) {
		return new BeanLcMethods(beanClass);
	}

	@Nonnull
	List<Method> getActivateMethods() {
		// A read-only view over the live list, not a copy: callers can read but cannot add or
		// remove methods.
		return Collections.unmodifiableList(activateMethods);
	}

	@Nonnull
	List<Method> getDeactivateMethods() {
		return Collections.unmodifiableList(deactivateMethods);
	}

	boolean noLifecycleMethods() {
		return activateMethods.isEmpty() && deactivateMethods.isEmpty();
	}

	boolean isSingleActivateAndDeactivate() {
		return activateMethods.size() == 1 && deactivateMethods.size() == 1;
	}

	@Nonnull
	Method getTheOnlyActivateMethod() {
		// Callers must already know there is exactly one activate method, for example after
		// isSingleActivateAndDeactivate returned true; any other count fails the state check
		// instead of returning the first element.
		GearsPreconditions.checkState(activateMethods.size() == 1);
		return activateMethods.get(0);
	}

	@Nonnull
	Method getTheOnlyDeactivateMethod() {
		GearsPreconditions.checkState(deactivateMethods.size() == 1);
		return deactivateMethods.get(0);
	}

	/**
	 * Overriden {@link Activate Activate} or {@link Deactivate Deactivate} methods are not allowed.
	 * Checks whether any lifecycle method overrides another lifecycle method and fails if so.
	 */
	void checkLcMethodsDoNotOverrideOthers() {
		// Each list is compared with itself and with the other list, so an override between two
		// Activate methods, two Deactivate methods or one of each is caught; both branches report
		// the same message.
		if (isAnyLifecycleMethodOverrideAnother(activateMethods, activateMethods)
				|| isAnyLifecycleMethodOverrideAnother(activateMethods, deactivateMethods)) {
			String message = IMessagesList.Messages.overridenLifecycleMethods(beanClassName,
					Activate.class.getSimpleName(),
					Deactivate.class.getSimpleName());
			LOGGER.error(message);
			throw new StagesPreparationException(message);
		}
		if (isAnyLifecycleMethodOverrideAnother(deactivateMethods, deactivateMethods)
				|| isAnyLifecycleMethodOverrideAnother(deactivateMethods, activateMethods)) {
			String message = IMessagesList.Messages.overridenLifecycleMethods(beanClassName,
					Activate.class.getSimpleName(),
					Deactivate.class.getSimpleName());
			LOGGER.error(message);
			throw new StagesPreparationException(message);
		}
	}

	/**
	 * Checks the names of activation and deactivation methods: names must not be empty when there is more than one
	 * such method, must not be duplicated, and a deactivation method paired with an activation method by name must
	 * not have its own {@link LifecycleGroup LifecycleGroup}.
	 */
	void activationDeactivationCrosschecks() {
		// Names recorded by the activate loop are read by the deactivate loop below, which is how
		// a Deactivate method is paired with an Activate method of the same name.
		Set<String> activationNames = new HashSet<>();
		for (Method activate : activateMethods) {
			Activate annotation = activate.getAnnotation(Activate.class);
			String name = annotation.value().trim();
			// A lone Activate method with no Deactivate method may stay unnamed; it is skipped and
			// its empty name is not recorded.
			if (name.isEmpty() && activateMethods.size() == 1 && deactivateMethods.size() == 0) {
				continue;
			}
			// With exactly one Activate and one Deactivate method, an empty name passes this test
			// and is recorded, so the two methods pair on the empty name.
			if (name.isEmpty() && (deactivateMethods.size() > 1 || activateMethods.size() > 1)) {
				String message = IMessagesList.Messages.emptyLifecycleMethodNames(beanClassName,
						Activate.class.getSimpleName(),
						Deactivate.class.getSimpleName());
				LOGGER.error(message);
				throw new StagesPreparationException(message);
			}
			// Values are trimmed first, so Activate("db") and Activate(" db ") on two methods
			// collide here and fail with duplicateMethodName for "db".
			if (activationNames.contains(name)) {
				String message = IMessagesList.Messages.duplicateMethodName(beanClassName,
						Activate.class.getSimpleName(),
						name);
				LOGGER.error(message);
				throw new StagesPreparationException(message);
			} else {
				activationNames.add(name);
			}
		}
		Set<String> deactivationNames = new HashSet<>();
		for (Method deactivate : deactivateMethods) {
			Deactivate annotation = deactivate.getAnnotation(Deactivate.class);
			String name = annotation.value().trim();
			// Mirror of the activate rule: a lone Deactivate method with no Activate method may
			// stay unnamed.
			if (name.isEmpty() && deactivateMethods.size() == 1 && activateMethods.size() == 0) {
				continue;
			}
			if (name.isEmpty() && (deactivateMethods.size() > 1 || activateMethods.size() > 1)) {
				String message = IMessagesList.Messages.emptyLifecycleMethodNames(beanClassName,
						Activate.class.getSimpleName(),
						Deactivate.class.getSimpleName());
				LOGGER.error(message);
				throw new StagesPreparationException(message);
			}
			if (deactivationNames.contains(name)) {
				String message = IMessagesList.Messages.duplicateMethodName(beanClassName,
						Deactivate.class.getSimpleName(),
						name);
				LOGGER.error(message);
				throw new StagesPreparationException(message);
			}
			// Example: Activate("cache") on one method and Deactivate("cache") plus LifecycleGroup
			// on another fail here; without LifecycleGroup on the deactivate method the pair
			// passes, and a Deactivate name with no matching Activate name is not affected.
			if (activationNames.contains(name) && deactivate.getAnnotation(LifecycleGroup.class) != null) {
				String message = IMessagesList.Messages.wrongAnnotationsAtDeactivate(beanClassName,
						deactivate.getName(),
						Deactivate.class.getSimpleName(),
						Activate.class.getSimpleName(),
						LifecycleGroup.class.getSimpleName());
				LOGGER.error(message);
				throw new StagesPreparationException(message);
			}
			deactivationNames.add(name);
		}
	}

	private void extract() {
		// The Spring utility lists methods declared on the class and on each superclass, so an
		// overridden method appears once per declaring class; these separate entries are what the
		// override check compares.
		for (Method method : ReflectionUtils.getAllDeclaredMethods(beanClass)) {
			if (method.isAnnotationPresent(Activate.class) || method.isAnnotationPresent(Deactivate.class)) {
				// Checks run in order and the first failure throws, so a private method carrying
				// both annotations is reported as private.
				if (Modifier.isPrivate(method.getModifiers())) {
					String message = IMessagesList.Messages.activateAndDeactivateMustNotBePrivate(beanClassName,
							method.getName(),
							Activate.class.getSimpleName(),
							Deactivate.class.getSimpleName());
					LOGGER.error(message);
					throw new StagesPreparationException(message);
				}
				if (method.isAnnotationPresent(Activate.class) && method.isAnnotationPresent(Deactivate.class)) {
					String message = IMessagesList.Messages.activateAndDeactivate(beanClassName,
							method.getName(),
							Activate.class.getSimpleName(),
							Deactivate.class.getSimpleName());
					LOGGER.error(message);
					throw new StagesPreparationException(message);
				}
				// The return type must be primitive void, so a method returning java.lang.Void
				// fails just as one taking arguments does.
				if (method.isAnnotationPresent(Activate.class)
						&& (method.getParameterCount() != 0 || method.getReturnType() != Void.TYPE)) {
					String message = IMessagesList.Messages.wrongLifecycleActivateMethodSignature(beanClassName,
							method.getName(),
							Activate.class.getSimpleName());
					LOGGER.error(message);
					throw new StagesPreparationException(message);
				}
				if (method.isAnnotationPresent(Deactivate.class)) {
					if (method.getReturnType() != Void.TYPE) {
						String message = IMessagesList.Messages.wrongLifecycleDeactivateMethodSignature(beanClassName,
								method.getName(),
								Deactivate.class.getSimpleName(),
								ShutdownRequest.class.getSimpleName());
						LOGGER.error(message);
						throw new StagesPreparationException(message);
					}
					// Allowed forms are no parameters or exactly one whose declared type is
					// ShutdownRequest or a subtype of it; a parameter declared as a supertype such
					// as Object is rejected.
					if (method.getParameterCount() != 0 &&
							!(method.getParameterCount() == 1
									&& ShutdownRequest.class.isAssignableFrom(method.getParameters()[0].getType()))) {
						String message = IMessagesList.Messages.wrongLifecycleDeactivateMethodSignature(beanClassName,
								method.getName(),
								Deactivate.class.getSimpleName(),
								ShutdownRequest.class.getSimpleName());
						LOGGER.error(message);
						throw new StagesPreparationException(message);
					}
				}
				if (method.isAnnotationPresent(Activate.class)) {
					LOGGER.debug("@{} found at {}.{}", Activate.class.getSimpleName(), beanClassName, method.getName());
					this.activateMethods.add(method);
				} else {
					LOGGER.debug("@{} found at {}.{}",
							Deactivate.class.getSimpleName(), beanClassName, method.getName());
					this.deactivateMethods.add(method);
				}
			}
		}
	}

	private boolean isAnyLifecycleMethodOverrideAnother(List<Method> lifecycleMethodsToCheck,
			List<Method> lifecycleMethodsToCompareWith) {
		for (Method toCheck : lifecycleMethodsToCheck) {
			for (Method toCompareWith : lifecycleMethodsToCompareWith) {
				// Skipping the identical Method object lets a list be compared with itself without
				// matching each method to itself.
				if (toCheck != toCompareWith && isOverriden(toCheck, toCompareWith)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isOverriden(Method one, Method two) {
		if (one.getDeclaringClass().equals(two.getDeclaringClass())) {
			return false;
		}
		// The declaring classes must be related by inheritance in either direction; equal names
		// and equal parameter type lists then count as an override, and the return type is not
		// compared. Example: annotated Base.start() and Sub.start() give true.
		if (one.getDeclaringClass().isAssignableFrom(two.getDeclaringClass())
				|| two.getDeclaringClass().isAssignableFrom(one.getDeclaringClass())) {
			if (!one.getName().equals(two.getName())) {
				return false;
			}
			Class<?>[] oneParams = one.getParameterTypes();
			Class<?>[] twoParams = two.getParameterTypes();
			if (oneParams.length != twoParams.length) {
				return false;
			}
			for (int i = 0; i < oneParams.length; i++) {
				if (!oneParams[i].equals(twoParams[i])) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
