/*
 * Checks how LcStagesComposer turns bean definitions and a stage declaration into ordered LcStage
 * objects. The test fills a bean factory, declares stages in a map that an anonymous
 * ILcStagesExtractor reads, and calls prepareLifecycleContexts over every bean name. A rejection
 * throws StagesPreparationException, after which assertRejected resets both the factory and the
 * map. This lets one test method run several independent cases in sequence, but a case that
 * succeeds has to call reset itself.
 */
package com.e1c.chassis.app.lifecycle.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

class LcStagesComposerTest {
	public static class First {
		@Activate
		@LifecycleGroup("first")
		public void start() {
		}
	}

	public static class Second {
		@Activate
		@LifecycleGroup("second")
		public void start() {
		}
	}

	public static class NoGroup {
		@Activate
		public void start() {
		}
	}

	public static class Plain {
	}

	private DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
	/**
	 * The insertion order of this map is the stage order the extractor reports.
	 */
	private final Map<String, List<String>> stages = new LinkedHashMap<>();

	private void bean(String name, Class<?> type) {
		factory.registerBeanDefinition(name, new RootBeanDefinition(type));
	}

	private void dependsOn(String bean, String dependency) {
		// registerDependentBean takes the dependency first, so this records that bean depends on
		// dependency.
		factory.registerDependentBean(dependency, bean);
	}

	private void reset() {
		factory = new DefaultListableBeanFactory();
		stages.clear();
	}

	private List<LcStage> compose() {
		ILcStagesExtractor extractor = new ILcStagesExtractor() {
			@Override
			public List<String> getStageNames() {
				return List.copyOf(stages.keySet());
			}

			@Override
			public List<String> getGroupNames(String stageName) {
				return stages.get(stageName);
			}

			@Override
			public String getSourceClassName() {
				return "Stages";
			}
		};
		return new LcStagesComposer(extractor, factory).prepareLifecycleContexts(List.of(factory.getBeanDefinitionNames()),
				new LcThreadPools());
	}

	private void assertRejected(String messageStart) {
		StagesPreparationException e = assertThrows(StagesPreparationException.class, this::compose);
		assertTrue(e.getMessage().startsWith(messageStart), e.getMessage());
		// The reset runs only after a rejection; a case that succeeds must call reset explicitly,
		// as the third case of the dependency test does.
		reset();
	}

	@Test
	void beansThatCannotJoinAreRejected() {
		// Lifecycle beans must be singletons, so a prototype definition is refused.
		RootBeanDefinition prototype = new RootBeanDefinition(First.class);
		prototype.setScope("prototype");
		factory.registerBeanDefinition("first", prototype);
		assertRejected("Class " + First.class.getName() + " is not a singleton");

		bean("noGroup", NoGroup.class);
		assertRejected(NoGroup.class.getName() + "#start has @Activate annotation but is not included into a lifecycle "
				+ "group via @LifecycleGroup annotation");

		bean("first", First.class);
		// Lifecycle beans may not have aliases.
		factory.registerAlias("first", "alias");
		stages.put("s", List.of("first"));
		assertRejected("Bean aliases are not supported for beans with lifecycle. Get rid of them (check \"first\").");
	}

	@Test
	void everyGroupNeedsAStage() {
		// With no stages declared at all the error differs from the one for a group that the
		// declared stages leave out.
		bean("first", First.class);
		assertRejected("Context of application must have lifecycle stages configured via @LifecycleStages or "
				+ "@LifecycleStage annotations.");

		bean("first", First.class);
		stages.put("s", List.of("other"));
		assertRejected("Stages has lifecycle stages management but the following lifecycle groups are not mentioned "
				+ "there: { first }.");
	}

	@Test
	void beansDependOnlyOnGroupsOfEarlierStages() {
		bean("first", First.class);
		bean("second", Second.class);
		// Groups of one stage activate concurrently, so first may not depend on second even when
		// both are in stage s.
		dependsOn("first", "second");
		stages.put("s", List.of("first", "second"));
		assertRejected("Bean \"first\" depends on bean \"second\" which belongs to the lifecycle group that will be "
				+ "activated later or will be activating concurrently (path: [first]).");

		bean("first", First.class);
		bean("plain", Plain.class);
		bean("second", Second.class);
		// The dependency runs through plain, a bean without lifecycle methods; the reported path
		// lists the beans up to the one before second.
		dependsOn("first", "plain");
		dependsOn("plain", "second");
		stages.put("s1", List.of("first"));
		stages.put("s2", List.of("second"));
		assertRejected("Bean \"first\" depends on bean \"second\" which belongs to the lifecycle group that will be "
				+ "activated later or will be activating concurrently (path: [first, plain]).");

		bean("first", First.class);
		bean("second", Second.class);
		dependsOn("second", "first");
		stages.put("s1", List.of("first"));
		stages.put("s2", List.of("second"));
		// The reverse direction is allowed, and the module's Chassis stage comes before the
		// declared ones.
		assertEquals(List.of("Chassis", "s1", "s2"),
				compose().stream().map(stage -> stage.getState().getName()).collect(Collectors.toList()));

		reset();
		bean("first", First.class);
		bean("plain", Plain.class);
		bean("other", Plain.class);
		// plain and other depend on each other, a cycle among beans with no lifecycle; it is not
		// rejected, and the result is Chassis plus s.
		dependsOn("first", "plain");
		dependsOn("plain", "other");
		dependsOn("other", "plain");
		stages.put("s", List.of("first"));
		assertEquals(2, compose().size());
	}

	@Test
	void beansOfAGroupAreOrderedByTheirDependencies() {
		bean("a", First.class);
		bean("plain", Plain.class);
		bean("b", First.class);
		bean("c", First.class);
		dependsOn("a", "plain");
		dependsOn("plain", "b");
		// All three beans of type First fall into group first, so stage s lists only that group.
		stages.put("s", List.of("first"));
		// Index 1 skips the Chassis stage. b and c have no lifecycle dependency and get order 0,
		// while a reaches b through plain and gets order 1.
		TreeMap<Integer, List<LcBeanContext>> orders = compose().get(1).get(0).getOrderToLifecycleContexts();
		assertEquals(Map.of(0, List.of("b", "c"), 1, List.of("a")), orders.entrySet().stream().collect(Collectors.toMap(
				Map.Entry::getKey,
				e -> e.getValue().stream().map(LcBeanContext::getSpringBeanName).sorted().collect(Collectors.toList()))));

		bean("a", First.class);
		bean("b", First.class);
		dependsOn("a", "b");
		dependsOn("b", "a");
		stages.put("s", List.of("first"));
		// A mutual dependency between two beans of the same group is rejected as a cycle.
		assertRejected("The dependency cycle found in lifecycle group \"first\".");
	}
}
