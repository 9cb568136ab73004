/*
 * Declares the localizable message texts of the lifecycle module, each as a method whose
 * DefaultString template holds numbered placeholders. Callers use the single Messages instance
 * that LocalizableFactory builds from this interface. In the shown code, BeanLcMethods uses it to
 * build the error text that it logs and places in StagesPreparationException. Placeholder numbers
 * follow each method's parameter order, though a template may use them out of order or more than
 * once.
 */
package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.LinkedList;

/**
 * Messages used in {@link com.e1c.chassis.app.lifecycle com.e1c.chassis.app.lifecycle} module.
 */
@Localizable
interface IMessagesList {

	/**
	 * As an interface field this is implicitly public static final: it is created once when the
	 * interface is initialized and shared by every caller, for example
	 * IMessagesList.Messages.duplicateMethodName(...).
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	/**
	 * The three pool shutdown messages take the waited time for {0} as a long number of seconds.
	 */
	@DefaultString("Failed to await management pool shutdown in {0} seconds.")
	String failedToAwaitManagementPoolShutdown(long timeoutSeconds);

	@DefaultString("Failed to await activation pool shutdown in {0} seconds.")
	String failedToAwaitActivationPoolShutdown(long timeoutSeconds);

	@DefaultString("Failed to await deactivation pool shutdown in {0} seconds.")
	String failedToAwaitDeactivationPoolShutdown(long timeoutSeconds);

	/**
	 * Messages without parameters have fixed text; the start, completion, interruption,
	 * cancellation and failure messages for activation and deactivation form matching pairs.
	 */
	@DefaultString("Activation started.")
	String activationStarted();

	@DefaultString("Activation completed.")
	String activationCompleted();

	@DefaultString("Activation has been interrupted")
	String activationInterrupted();

	@DefaultString("Activation has been cancelled.")
	String activationCancelled();

	@DefaultString("Activation has failed.")
	String activationFailed();

	/**
	 * Covers the wait, inside a deactivation task, for the activation pool to stop; the next
	 * message covers the same wait ending by interruption rather than by timeout.
	 */
	@DefaultString("Failed to await the activation pool shutdown in the deactivation task (timeout {0} sec).")
	String failedToAwaitActivationPoolShutdownWhichIsWorring(long timeoutSeconds);

	@DefaultString("Failed to await the activation pool shutdown in the deactivation task due to interruption.")
	String activationPoolShutdownBeforeDeactivationInterrupted();

	@DefaultString("Deactivation started.")
	String deactivationStarted();

	@DefaultString("Deactivation completed.")
	String deactivationCompleted();

	@DefaultString("Deactivation has been interrupted.")
	String deactivationInterrupted();

	@DefaultString("Deactivation has been cancelled.")
	String deactivationCancelled();

	@DefaultString("Deactivation has failed.")
	String deactivationFailed();

	/**
	 * Annotation names are passed in without the @, because the template adds it; BeanLcMethods
	 * passes Class.getSimpleName values of Activate and Deactivate.
	 */
	@DefaultString("{0}#{1} has both @{2} and @{3} annotations what is wrong.")
	String activateAndDeactivate(String className, String methodName, String activateSimpleName,
			String deactivateSimpleName);

	@DefaultString("{0}#{1} has @{2} annotation but its return type is not void and/or arguments list is not empty.")
	String wrongLifecycleActivateMethodSignature(String className, String methodName, String activateSimpleName);

	/**
	 * The text spans two concatenated literals; {3} receives the ShutdownRequest simple name,
	 * naming the accepted parameter type.
	 */
	@DefaultString("{0}#{1} has @{2} annotation but its return type is not void and/or arguments list is not "
			+ "supported (can be empty or contain a single argument of type {3}).")
	String wrongLifecycleDeactivateMethodSignature(String className, String methodName, String deactivateSimpleName,
			String shutdownRequestSimpleName);

	@DefaultString("{0}#{1} has @{2} annotation but is not included into a lifecycle group via @{3} annotation what is "
			+ "forbidden.")
	String noLifecycleGroup(String className, String methodName, String lcSimpleName, String groupSimpleName);

	@DefaultString("Method {0}#{1} must not use \"{2}\" as its lifecycle group.")
	String notChassisInChassisGroup(String className, String methodName, String chassisGroupName);

	@DefaultString("{0} has one @{1} and @{2} methods. In such case methods must have the same lifecycle group "
			+ "and same name (or the empty one or deactivate method may have none) or both methods must have "
			+ "different not empty names in such case they are treated as independent.")
	String notConsistentSingleActivateDeactivate(String className, String activateSimpleName,
			String deactivateSimpleName);

	/**
	 * {1} and {2} each appear twice, so one pair of annotation names fills four places in the
	 * text.
	 */
	@DefaultString("{0} has more then one @{1} or @{2} method. In such case all @{1} and @{2} annotations must "
			+ "have values (i.e. methods names).")
	String emptyLifecycleMethodNames(String className, String activateSimpleName, String deactivateSimpleName);

	@DefaultString("{0} has the duplicate @{1} method name ({2}).")
	String duplicateMethodName(String className, String simpleAnnotationName, String methodName);

	/**
	 * Raised by BeanLcMethods when a Deactivate method shares its name with an Activate method yet
	 * carries LifecycleGroup; {1} is the Java method name, not the annotation value.
	 */
	@DefaultString("{0}#{1} is annotated with @{2} annotation, has paired @{3} method so it must not be annotated with"
			+ " @{4} annotation.")
	String wrongAnnotationsAtDeactivate(String className, String methodName, String deactivateSimpleName,
			String activateSimpleName, String groupSimpleName);

	/**
	 * {0} and {1} receive the simple names of the two stage annotations, which the template
	 * prefixes with @.
	 */
	@DefaultString("Context of application must have lifecycle stages configured via @{0} or @{1} annotations. Use "
			+ "them to mark the main application class, configuration class registered as a bean or any other "
			+ "class (the only instance must exist).")
	String noLifecycleStagesInfo(String compositeSimpleName, String stagesSimpleName);

	@DefaultString("{0} has lifecycle stages management but the following lifecycle groups are not mentioned there: "
			+ "{1}.")
	String notAllGroupsInStages(String className, String names);

	/**
	 * By parameter name, {2} receives the nested class and {3} the composite class, while {0} and
	 * {1} take the annotation names in parent, nested order.
	 */
	@DefaultString("More then one stages source founds (classes annotated @{0} or @{1}): {2} and {3}.")
	String moreThenOneStagesSources(String parentSimpleName, String nestedSimpleName, String nestedClassName,
			String compositeClassName);

	@DefaultString("Group with an empty name and group with name \"{0}\" must not be used neither in a @{1} nor in a "
			+ "@{2} (check {3}).")
	String chassisGroupOrEmptyGroupInStages(String chassisGroupName, String compositeSimpleName,
			String nestedSimpleName, String chassisContext);

	@DefaultString("The dependency cycle found in lifecycle group \"{0}\".")
	String lifecycleGroupCycle(String cycle);

	@DefaultString("Bean aliases are not supported for beans with lifecycle. Get rid of them (check \"{0}\").")
	String beanAliasesAreNotSupported(String beanNames);

	@DefaultString("Method {0}#{1} is annotated with @{2} or @{3} so it must not be private.")
	String activateAndDeactivateMustNotBePrivate(String className, String methodName,
			String activateSimpleName, String deactivateSimpleName);

	@DefaultString("Failed to await deactivation in {0} seconds.")
	String failedToAwaitDeactivation(long timeoutSeconds);

	@DefaultString("Class {0} is not a singleton but has methods annotated with @{1} or @{2} what is forbidden.")
	String lifecycleForSingletons(String className, String activateSimpleName, String deactivateSimpleName);

	/**
	 * Placeholders appear out of order: {3} and {4}, the scope and dynamic registration annotation
	 * names, come before {1} and {2}, yet arguments are still passed in parameter order.
	 */
	@DefaultString("Bean of type {0} is annotated with "
			+ "@{3} or @{4} or has methods annotated with @{1} or @{2} and was created after lifecycle had "
			+ "completed activation what is forbidden (probably it is a prototype or was registered "
			+ "dynamically).")
	String newBeanAfterLifecycle(String className, String activateSimpleName, String deactivateSimpleName,
			String scopeSimpleName, String dynamicallyRegisteredSimpleName);

	@DefaultString("Class {0} has methods annotated with @{1} or @{2} but its scope is unknown what is forbidden.")
	String scopeIsUnknown(String className, String activateSimpleName, String deactivateSimpleName);

	@DefaultString("Cannot check @{0} and @{1} declaration at bean's \"{2}\" class: information about real class "
			+ "cannot be retrieved.")
	String cannotCheckLifecycleStagesCglibProxy(String activateSimpleName, String deactivateSimpleName,
			String beanName);

	/**
	 * The method name {1} appears before the class name {0}, although className is the first
	 * parameter; the next four invocation messages follow the same layout.
	 */
	@DefaultString("Invocation of the activation method failed. Check method \"{1}\" in class \"{0}\" (Spring context "
			+ "bean \"{2}\").")
	String activationMethodFailed(String className, String methodName, String beanName);

	@DefaultString("Invocation of the activation method interrupted. Method \"{1}\" in class \"{0}\" (Spring context "
			+ "bean \"{2}\").")
	String activationMethodInterrupted(String className, String methodName, String beanName);

	@DefaultString("Invocation of the deactivation method failed. Check method \"{1}\" in class \"{0}\" (Spring context"
			+ " bean \"{2}\").")
	String deactivationMethodFailed(String className, String methodName, String beanName);

	@DefaultString("Invocation of the deactivation method interrupted. Method \"{1}\" in class \"{0}\" (Spring context"
			+ " bean \"{2}\").")
	String deactivationMethodInterrupted(String className, String methodName, String beanName);

	@DefaultString("Invocation of the deactivation method requested interruption. Method \"{1}\" in class \"{0}\" "
			+ "(Spring context bean \"{2}\").")
	String deactivationMethodInterruptedSetInterruption(String className, String methodName, String beanName);

	/**
	 * Used for every override case BeanLcMethods finds, whether between two Activate methods, two
	 * Deactivate methods or one of each; {1} and {2} each appear twice.
	 */
	@DefaultString("Class {0} has method annotated with @{1} or @{2} which overrides method annotated with @{1} or "
			+ "@{2}.")
	String overridenLifecycleMethods(String className, String activateSimpleName, String deactivateSimpleName);

	@DefaultString("Failed to activate lifecycle stage \"{0}\".")
	String failedToActivateLifecycleStage(String stageName);

	@DefaultString("Failed to deactivate lifecycle stage \"{0}\".")
	String failedToDeactivateLifecycleStage(String stageName);

	@DefaultString("Failed to activate lifecycle group \"{0}\".")
	String failedToActivateLifecycleGroup(String group);

	@DefaultString("Failed to deactivate lifecycle group \"{0}\".")
	String failedToDeactivateLifecycleGroup(String group);

	/**
	 * The minimum thread count {2} is a separate argument rather than being computed from {1}
	 * here, so the caller supplies it.
	 */
	@DefaultString("Cannot start activation. Maximum activation pool size is {0} but application is going to activate "
			+ "{1} groups in parallel. Activation pool must have at least {2} threads.")
	String threadPoolsAreTooSmall(int maxActivationThreadPoolSize, int maxGroupsPerStage, int minActivationThreadsSize);

	/**
	 * This is the only parameter that is neither a String nor a number; how the LinkedList path is
	 * rendered in {2} depends on the localization library's formatting.
	 */
	@DefaultString("Bean \"{0}\" depends on bean \"{1}\" which belongs to the lifecycle group that will be activated "
			+ "later or will be activating concurrently (path: {2}).")
	String dependencyFromAnotherGroup(String currentBeanName, String anotherBeanName, LinkedList<String> conflictPath);

	/**
	 * Unlike most templates, this one and the next fix the LifecycleStage annotation name in the
	 * text instead of taking it as an argument.
	 */
	@DefaultString("@LifecycleStage annotation must not set attributes \"name\" and \"value\" at the same time. "
			+ "name = \"{0}\", value = \"{1}\".")
	String stageMustNotSetNameAndValue(String name, String value);

	@DefaultString("@LifecycleStage annotation must contain at least one lifecycle group")
	String stageMustContainGroups();

	/**
	 * {1} is the class that used the reserved stage name {0}.
	 */
	@DefaultString("Lifecycle stage with name \"{0}\" must not be used in class \"{1}\". This stage is reserved by "
			+ "Chassis.")
	String chassisStageReserved(String name, String className);
}
