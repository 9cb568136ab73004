/*
 * Checks how LcSpringStagesExtractor reads @LifecycleStage declarations from a Spring bean
 * factory. extract registers each class as an annotated bean definition and runs
 * postProcessBeanFactory, after which getStageNames and getGroupNames report the stages in
 * declaration order. Wrong declarations throw LifecycleActivationException during that call, and
 * assertRejected checks only the start of its message.
 */
package com.e1c.chassis.app.lifecycle.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.lifecycle.api.LifecycleActivationException;
import com.e1c.chassis.app.lifecycle.api.LifecycleStage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

class LcSpringStagesExtractorTest {
	/**
	 * Covers the three ways a stage gets its name: by name, by position and by value; the group "
	 * y " is trimmed to y.
	 */
	@LifecycleStage(name = "a")
	@LifecycleStage(lifecycleGroups = "x")
	@LifecycleStage(value = "c", lifecycleGroups = " y ")
	static class Declared {
	}

	@LifecycleStage(name = "a", value = "b")
	static class NameAndValue {
	}

	/**
	 * With no name and no groups the stage ends up with no group at all, because an unnamed stage
	 * does not get a group named after its position.
	 */
	@LifecycleStage
	static class NoGroups {
	}

	/**
	 * A stage named chassis is rejected; the message quotes the reserved stage as Chassis.
	 */
	@LifecycleStage(name = "chassis")
	static class ModuleStage {
	}

	@LifecycleStage(name = "a", lifecycleGroups = " ")
	static class BlankGroup {
	}

	/**
	 * chassis-lifecycle is the group used by the module's own beans, so an application may not
	 * list it.
	 */
	@LifecycleStage(name = "a", lifecycleGroups = "chassis-lifecycle")
	static class ModuleGroup {
	}

	@LifecycleStage(name = "b")
	static class Another {
	}

	private static LcSpringStagesExtractor extract(Class<?>... classes) {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		for (Class<?> type : classes) {
			factory.registerBeanDefinition(type.getName(), new AnnotatedGenericBeanDefinition(type));
		}
		LcSpringStagesExtractor extractor = new LcSpringStagesExtractor();
		extractor.postProcessBeanFactory(factory);
		return extractor;
	}

	private static void assertStages(LcSpringStagesExtractor extractor) {
		// Positions count from 1, so the unnamed second declaration is "#2".
		assertEquals(List.of("a", "#2", "c"), extractor.getStageNames());
		assertEquals(List.of("a"), extractor.getGroupNames("a"));
		assertEquals(List.of("x"), extractor.getGroupNames("#2"));
		// A named stage gets a group of its own name, placed after the groups it lists.
		assertEquals(List.of("y", "c"), extractor.getGroupNames("c"));
	}

	@Test
	void stagesAreNamedByNameValueOrPosition() {
		LcSpringStagesExtractor extractor = extract(Declared.class);
		assertStages(extractor);
		assertEquals(Declared.class.getName(), extractor.getSourceClassName());
	}

	@Test
	void beanWithoutDefinitionMetadataIsReadWhenInitialized() {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		// A RootBeanDefinition carries no annotation metadata, so postProcessBeanFactory finds no
		// stages; the declaration is read only when the bean instance passes through
		// postProcessBeforeInitialization.
		factory.registerBeanDefinition("declared", new RootBeanDefinition(Declared.class));
		LcSpringStagesExtractor extractor = new LcSpringStagesExtractor();
		extractor.postProcessBeanFactory(factory);
		assertEquals(List.of(), extractor.getStageNames());
		extractor.postProcessBeforeInitialization(new Declared(), "declared");
		assertStages(extractor);
	}

	@Test
	void wrongDeclarationsAreRejected() {
		assertRejected("@LifecycleStage annotation must not set attributes \"name\" and \"value\" at the same time. "
				+ "name = \"a\", value = \"b\".", NameAndValue.class);
		assertRejected("@LifecycleStage annotation must contain at least one lifecycle group", NoGroups.class);
		assertRejected("Lifecycle stage with name \"Chassis\" must not be used in class \"" + ModuleStage.class.getName()
				+ "\".", ModuleStage.class);
		String groupMessage = "Group with an empty name and group with name \"chassis-lifecycle\" must not be used";
		assertRejected(groupMessage, BlankGroup.class);
		assertRejected(groupMessage, ModuleGroup.class);
		// A second declaring class is an error, and the message names both classes in the order
		// they were registered.
		assertRejected("More then one stages source founds (classes annotated @LifecycleStages or @LifecycleStage): "
				+ Declared.class.getName() + " and " + Another.class.getName() + ".", Declared.class, Another.class);
	}

	private static void assertRejected(String messageStart, Class<?>... classes) {
		LifecycleActivationException e = assertThrows(LifecycleActivationException.class, () -> extract(classes));
		assertTrue(e.getMessage().startsWith(messageStart), e.getMessage());
	}
}
