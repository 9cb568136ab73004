package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleStage;
import com.e1c.chassis.app.lifecycle.api.LifecycleStages;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Prepares {@link LcGroup}s from application's beans, orders their contexts in the groups and creates stages from application's
 * groups.
 */
@Component("chassis.LcStagesComposer")
class LcStagesComposer implements ILcStagesComposer {

    private static final Logger LOGGER = LoggerFactory.getLogger(LcStagesComposer.class);

    /**
     * Fully qualified name of the base package, classes of which are this library classes.
     */
    private static final String CHASSIS_BASE_PACKAGE = "com.e1c.chassis";

    /**
     * Fully qualified name of the base package, classes of which are Spring classes.
     */
    private static final String SPRING_BASE_PACKAGE = "org.springframework";

    @Nonnull
    private final ILcStagesExtractor lcStagesExtractor;

    @Nonnull
    private final ConfigurableListableBeanFactory beanFactory;

    @Autowired
    LcStagesComposer(//@formatter:off
            @Nonnull ILcStagesExtractor lifecycleStagesBeanExtractor
            , @Nonnull ConfigurableListableBeanFactory beanFactory //@formatter:on
    ) {
        super();

        this.lcStagesExtractor = lifecycleStagesBeanExtractor;
        this.beanFactory = beanFactory;
    }

    /**
     * Returns the Chassis stage first, then the user stages in the extractor's order. Every rule
     * violation throws StagesPreparationException.
     */
    @Nonnull
    @Override
    public List<LcStage> prepareLifecycleContexts(//@formatter:off
            @Nonnull List<String> beanDefinitionNames //@formatter:on
            , LcThreadPools threadPools) {

        final var nameLifecycleGroupMap = new HashMap<String, LcGroup>();

        // enumerate beans for life
        for (final String nextBeanName : beanDefinitionNames) {

            final var beanDefinition = this.beanFactory.getBeanDefinition(nextBeanName);

            final var beanClass = getResolvedClass(beanDefinition);
            if (beanClass == null) {
                // skip bean definitions with unresolvable classes
                continue;
            }

            // class name for errors
            final var beanClassName = beanClass.getName();

            // Decided by the class name prefix alone. Any class under this package counts as
            // library code and may use the chassis group.
            final var chassisModule = beanClass.getName().startsWith(CHASSIS_BASE_PACKAGE);

            final var beanLcMethods = BeanLcMethods.extract(beanClass);

            if (beanLcMethods.noLifecycleMethods()) {
                // skip beans without @Activate or @Deactivate methods
                continue;
            }

            // A null scope fails, and so does any scope other than "singleton" or empty. Spring
            // uses the empty scope as its default, which means singleton.
            if (beanDefinition.getScope() == null) {
                // scope must be defined for beans with @Activate or @Deactivate methods
                final String message = IMessagesList.Messages.scopeIsUnknown(beanClassName, Activate.class.getSimpleName(),
                        Deactivate.class.getSimpleName());

                LOGGER.error(message);
                throw new StagesPreparationException(message);
                // END error
            } else if (!"singleton".equals(beanDefinition.getScope()) && !beanDefinition.getScope().isEmpty()) {
                // lifecycle methods can only be in singletons
                final String message = IMessagesList.Messages.lifecycleForSingletons(beanClassName,
                        Activate.class.getSimpleName(), Deactivate.class.getSimpleName());

                LOGGER.error(message);
                throw new StagesPreparationException(message);
                // END error
            }

            // check for no overriding methods with @Activate and @Deactivate
            beanLcMethods.checkLcMethodsDoNotOverrideOthers();

            // here we consider that Activate and Deactivate are written in simple form and there is only one of each in a bean
            if (beanLcMethods.isSingleActivateAndDeactivate()) {
                // this is simple case - only one activate and deactivate method
                final var activateMethod = beanLcMethods.getTheOnlyActivateMethod();
                final var deactivateMethod = beanLcMethods.getTheOnlyDeactivateMethod();

                final var activateName = getActivationMethodName(activateMethod);
                final var activateLifecycleGroupName = getLifecycleGroupName(activateMethod);
                final var deactivateName = getDeactivationMethodName(deactivateMethod);
                final var deactivateLifecycleGroupName = getLifecycleGroupName(deactivateMethod);

                assertLifecycleGroupNameIsNotEmpty(//@formatter:off
                        activateLifecycleGroupName
                        , beanClassName
                        , activateMethod.getName() //@formatter:on
                        , Activate.class.getSimpleName());

                // Both methods are checked, but the message always names the @Activate method.
                if (!chassisModule && ("chassis-lifecycle".equals(activateLifecycleGroupName)
                        || "chassis-lifecycle".equals(deactivateLifecycleGroupName))) {
                    // user application beans are not allowed to go into CHASSIS LC GROUP

                    final String message = IMessagesList.Messages.notChassisInChassisGroup(//@formatter:off
                            beanClassName
                            , activateMethod.getName() //@formatter:on
                            , "chassis-lifecycle");

                    LOGGER.error(message);
                    throw new StagesPreparationException(message);
                    // END error
                }

                // Simple case: one context in the @Activate group when both trimmed names match
                // and the @Deactivate group is equal or omitted. Example: @Activate("x")
                // @LifecycleGroup("g") with @Deactivate("x") and no group gives one context "x" in
                // "g". Otherwise a single pair is accepted only with two different non-empty
                // names, which then take the general path below as two contexts.
                if ((activateLifecycleGroupName.equals(deactivateLifecycleGroupName) || deactivateLifecycleGroupName.isEmpty())
                        && activateName.equals(deactivateName)) {
                    // we have pure simple case here: both Activate and Deactivate annotations have equal names and their
                    // LifecycleGroups match ones or Deactivate's LifecycleGroup is omitted

                    var lcGroup = nameLifecycleGroupMap.computeIfAbsent(activateLifecycleGroupName//@formatter:off
                            , s -> new LcGroup(s, threadPools)); //@formatter:on

                    final var originalBeanName = this.resolveBeanAlias(nextBeanName);

                    Object bean = resolveBeanForLifecycleContextOrFail(originalBeanName);

                    final var context = new LcBeanContext(//@formatter:off
                            originalBeanName
                            , bean
                            , activateLifecycleGroupName
                            , activateName
                            , null
                            , threadPools); //@formatter:on

                    context.setActivateMethod(activateMethod);
                    context.setDeactivateMethod(deactivateMethod);

                    // context is ready here
                    lcGroup.addBeanContext(context);

                    // skip further processing
                    continue;

                } else if (activateName.isEmpty() || deactivateName.isEmpty() || activateName.equals(deactivateName)) {
                    // this case also quite specific
                    // here we consider that if Activation method and Deactivation method names are defined then they must be
                    // different
                    final String message = IMessagesList.Messages.notConsistentSingleActivateDeactivate(beanClassName,
                            Activate.class.getSimpleName(), Deactivate.class.getSimpleName());

                    LOGGER.error(message);
                    throw new StagesPreparationException(message);
                    // END error
                }

                // ELSE CONTINUE CHECKING...
            }

            // check Activation and Deactivation methods that they all can be matched (crosschecked)
            beanLcMethods.activationDeactivationCrosschecks();

            // result might be with several contexts
            final var beanLifecycleContexts = createBeanContexts(//@formatter:off
                    nextBeanName
                    , beanClassName
                    , chassisModule
                    , beanLcMethods
                    , threadPools);//@formatter:on

            // The contexts of one bean may belong to different groups.
            for (final var lcBeanContext : beanLifecycleContexts) {
                final var lcGroup = nameLifecycleGroupMap.computeIfAbsent(lcBeanContext.getLifecycleGroupName()//@formatter:off
                        , v -> new LcGroup(v, threadPools)); //@formatter:on

                // context is ready here
                lcGroup.addBeanContext(lcBeanContext);
            }
        } // END for beans END for beans END for beans

        // special CHASSIS GROUP preparation
        final var chassisLifecycleGroup = new LcGroup("chassis-lifecycle", threadPools);
        {

            // The chassis group is taken out of the map, so it needs no stage declaration and is
            // never reported as unassigned below.
            if (nameLifecycleGroupMap.containsKey("chassis-lifecycle")) {
                // special case is that beans with chassis group name are not included into the application stages and will be
                // processed as always included by CHASSIS

                final LcGroup group = nameLifecycleGroupMap.remove("chassis-lifecycle");
                final TreeMap<Integer, List<LcBeanContext>> chassisOrderToLifecycleContexts = group.getOrderToLifecycleContexts();

                // contexts from chassis beans
                chassisLifecycleGroup.addBeanContexts(chassisOrderToLifecycleContexts);
            }
        }

        final List<LcStage> userLifecycleStages = new ArrayList<>();

        // compose stages
        if (!nameLifecycleGroupMap.isEmpty()) {

            // Stage declarations are required only when the application has lifecycle groups of
            // its own.
            if (this.lcStagesExtractor.getStageNames().isEmpty()) {
                // we assume that if non chassis groups are created then appropriate stages must be created

                final String message = IMessagesList.Messages.noLifecycleStagesInfo(//@formatter:off
                        LifecycleStages.class.getSimpleName()
                        , LifecycleStage.class.getSimpleName());

                LOGGER.error(message);
                throw new StagesPreparationException(message);
                // END error
            }

            for (final var stageName : this.lcStagesExtractor.getStageNames()) {
                final var stageBuilder = LcStage.builder(stageName);

                for (final var lifecycleGroupName : this.lcStagesExtractor.getGroupNames(stageName)) {
                    // Removing the group means a group listed in several stages lands only in the
                    // first of them. Groups left in the map afterwards fail the check below.
                    final var lifecycleGroup = nameLifecycleGroupMap.remove(lifecycleGroupName);

                    // A declared group without lifecycle beans is only traced, not treated as an
                    // error.
                    if (lifecycleGroup == null) {
                        LOGGER.trace("Lifecycle group \"{}\" mentioned in {} not found in the application.", lifecycleGroupName,
                                this.lcStagesExtractor.getSourceClassName());
                        continue;
                    }

                    stageBuilder.add(lifecycleGroup);
                }

                userLifecycleStages.add(stageBuilder.build());
            }

            if (!nameLifecycleGroupMap.isEmpty()) {
                // every group must be put into some stage

                final String message = IMessagesList.Messages.notAllGroupsInStages(this.lcStagesExtractor.getSourceClassName(),
                        "{ " + String.join(", ", nameLifecycleGroupMap.keySet()) + " }");

                LOGGER.error(message);
                throw new StagesPreparationException(message);
                // END error
            }
        }

        // next three steps:

        // - setup automatic order in groups
        this.setupAutomaticOrdering(chassisLifecycleGroup);

        // - create chassis stage
        final var chassisLifecycleStage = LcStage.builder("Chassis")//
                .add(chassisLifecycleGroup)//
                .build();

        // - setup automatic order in groups
        for (final LcStage userLifecycleStage : userLifecycleStages) {
            userLifecycleStage.forEach(this::setupAutomaticOrdering);
        }

        // final list of stages is with chassis one
        final List<LcStage> allStages = new ArrayList<>();
        // The Chassis stage always comes first, even when it holds no contexts.
        allStages.add(chassisLifecycleStage);
        allStages.addAll(userLifecycleStages);

        // check there is no bean dependent from other group here:
        final List<LcGroup> subsequentOrConcurrentGroups = allStages.stream()
                .flatMap(LcStage::stream)
                .collect(Collectors.toList());

        // Each group is checked against the groups of its own stage and of all later stages, never
        // earlier ones, so a lifecycle bean may depend only on beans from groups of earlier
        // stages. Example: with stages Chassis{c}, S1{a, b} and S2{d}, c is checked against a, b
        // and d; a against b and d; b against a and d; d against nothing.
        for (final LcStage stage : allStages) {

            final List<LcGroup> stageGroups = stage.stream().collect(Collectors.toList());

            for (LcGroup stageGroup : stageGroups) {

                // The group is taken out only for its own check, so its beans may depend on each
                // other. It is added back because later groups of the same stage still must not
                // depend on it.
                subsequentOrConcurrentGroups.remove(stageGroup);

                checkNoBeanDependenciesInGivenGroups(stageGroup, subsequentOrConcurrentGroups);

                subsequentOrConcurrentGroups.add(stageGroup);
            }

            // Once the stage is done its groups leave the list, so groups of later stages may
            // depend on them.
            subsequentOrConcurrentGroups.removeAll(stage.stream().collect(Collectors.toList()));
        }

        return allStages;
    }

    /**
     * Fails when any bean of the group reaches a bean of the given groups, either directly or
     * through other non-Spring beans.
     */
    void checkNoBeanDependenciesInGivenGroups(@Nonnull LcGroup group
            , List<LcGroup> groupsFromSameAndSubsequentStages) {

        final List<String> groupBeanNames = group.getOrderToLifecycleContexts()
                .values()
                .stream()
                .flatMap(Collection::stream)
                .map(LcBeanContext::getSpringBeanName)
                .collect(Collectors.toList());

        final Set<String> beanNamesFromGroupsFromSameAndSubsequentStages = groupsFromSameAndSubsequentStages.stream()
                .flatMap(g -> g.getOrderToLifecycleContexts().values().stream())
                .flatMap(Collection::stream)
                .map(LcBeanContext::getSpringBeanName)
                .collect(Collectors.toSet());

        final Map<String, Set<String>> checkedBeanNames = new HashMap<>();

        for (String beanName : groupBeanNames) {

            final LinkedList<String> dependencyPath = new LinkedList<>();

            dependencyPath.add(beanName);

            checkBeanHasNoDependenciesFromSet(dependencyPath, beanNamesFromGroupsFromSameAndSubsequentStages, checkedBeanNames);
        }
    }

    // simple recursive check along the dependency path
    private void checkBeanHasNoDependenciesFromSet(//@formatter:off
            @Nonnull LinkedList<String> dependencyPath
            , @Nonnull Set<String> wrongDependencyNames
            , Map<String, Set<String>> checkedBeanNames) { //@formatter:on

        // A cache entry records the forbidden names a bean's whole dependency tree was already
        // checked against. It is reused only when that set covers the current one; otherwise the
        // bean is checked again.
        final Set<String> checkedWrongDependencyNames = checkedBeanNames.get(dependencyPath.getLast());
        if (checkedWrongDependencyNames != null) {
            // use cache

            if (checkedWrongDependencyNames.containsAll(wrongDependencyNames)) {
                // END OF GOOD RUN END OF GOOD RUN END OF GOOD RUN
                return;
                // END OF GOOD RUN END OF GOOD RUN END OF GOOD RUN
            } else {
                // it is not fully checked

                // need to continue to look for bad dependencies and remove from cache
                checkedBeanNames.remove(dependencyPath.getLast());
            }

            // ELSE CONTINUE CHECK
        }

        // bean dependencies
        final var dependencies = new ArrayList<String>();
        // Injected dependencies registered in the factory, plus explicit depends-on names added
        // below.
        dependencies.addAll(Arrays.asList(this.beanFactory.getDependenciesForBean(dependencyPath.getLast())));

        if (this.beanFactory.containsBeanDefinition(dependencyPath.getLast())) {

            // explicit @DependsOn dependencies
            final String[] dependsOn = this.beanFactory.getBeanDefinition(dependencyPath.getLast())
                    .getDependsOn();

            if (dependsOn != null) {
                dependencies.addAll(Arrays.stream(dependsOn).map(this::resolveBeanAlias).collect(Collectors.toList()));
            }
        }

        // remove spring beans from dependencies
        final var dependenciesIterator = dependencies.iterator();
        while (dependenciesIterator.hasNext()) {
            final String dependency = dependenciesIterator.next();

            // Spring's own beans are dropped before the forbidden-name check, so depending on them
            // never fails and they are not descended into.
            if (isSpringBean(dependency)) {
                dependenciesIterator.remove();
                continue;
            } else if (wrongDependencyNames.contains(dependency)) {
                // The message names the group bean where the walk started, the forbidden
                // dependency and the path that joins them.
                throw new StagesPreparationException(IMessagesList.Messages.dependencyFromAnotherGroup(
                        dependencyPath.getFirst(), dependency, dependencyPath));
            }
        }

        for (final String dependency : dependencies) {
            // A bean already on the path is being checked now, so beans that depend on each other
            // circularly are not descended into again.
            if (dependencyPath.contains(dependency)) {
                continue;
            }

            dependencyPath.addLast(dependency);

            checkBeanHasNoDependenciesFromSet(dependencyPath, wrongDependencyNames, checkedBeanNames);

            dependencyPath.removeLast();
        }

        // remembering checked
        checkedBeanNames.put(dependencyPath.getLast(), Set.copyOf(wrongDependencyNames));
    }

    /**
     * Names starting with the Spring package count as Spring beans without a lookup.
     */
    private boolean isSpringBean(String beanName) {
        if (beanName.startsWith(SPRING_BASE_PACKAGE)) {
            return true;
        }

        // getBean creates the bean if it does not exist yet, so this check can instantiate a
        // dependency.
        final Object foundBean = this.beanFactory.getBean(beanName);

        return (foundBean.getClass() != null && foundBean.getClass().getCanonicalName() != null
                && foundBean.getClass().getCanonicalName().startsWith(SPRING_BASE_PACKAGE));
    }

    /**
     * Unordered contexts are taken out of the group and put back with an order. A null result
     * means there is nothing to order.
     */
    void setupAutomaticOrdering(@Nonnull LcGroup lifecycleGroup) {
        var lcBeanContexts = lifecycleGroup.removeAllUnorderedContexts();
        if (lcBeanContexts == null) {
            // fast return - this is abnormal situation but situation when nothing to be done
            return;
        }

        // setting the ordering in the Lifecycle Group

        // first activated and deactivated will be the ones that do not depend at all on other beans from the same Lifecycle
        // Group. Second comes group of beans that wait only for the first group and so on

        final Set<String> groupBeanNames = lcBeanContexts.stream()
                .map(LcBeanContext::getSpringBeanName)
                .collect(Collectors.toSet());

        // here we gather all bean names from dependent and from independent
        final HashMap<String, HashSet<String>> beanToGroupDependencies = new HashMap<>();

        for (final String groupBeanName : groupBeanNames) {
            beanToGroupDependencies.put(groupBeanName, new HashSet<>());
        }

        // Dependencies are collected transitively, also through beans outside the group. If A
        // depends on a plain bean that depends on B, then B is still ordered before A.
        for (final var beanAndItsDependencies : beanToGroupDependencies.entrySet()) {

            // it is a graph traversal - from dependent beans to independent

            final var lifecycleGroupBeanName = beanAndItsDependencies.getKey();
            final var lifecycleGroupBeanDependencies = beanAndItsDependencies.getValue();

            // here are all beans from Lifecycle Group
            final var notFoundLifecycleGroupBeanNames = new HashSet<>(groupBeanNames);
            notFoundLifecycleGroupBeanNames.remove(lifecycleGroupBeanName);

            {// first element is with itself due to resolving bean dependencies as they must be more than itself:
                // The search never adds the bean itself, because it was removed from the wanted
                // set above. Removing it afterwards also guarantees its own name never holds back
                // its ordering.
                lifecycleGroupBeanDependencies.add(lifecycleGroupBeanName);

                // initial one only finds all its dependencies from the set
                findBeanDependenciesFromSet(//@formatter:off
                        lifecycleGroupBeanName
                        , notFoundLifecycleGroupBeanNames //@formatter:on
                        , new HashSet<>()
                        , lifecycleGroupBeanDependencies);

                // remove itself
                lifecycleGroupBeanDependencies.remove(lifecycleGroupBeanName);
            }
        }

        int order = 0;
        var beanNamesWhoseContextsMovedToOrderToContextMapping = new HashSet<String>();

        // Layered ordering: each pass gives the current order to every bean whose in-group
        // dependencies have all received a lower order. Example: A needs B, B needs C, and D needs
        // nothing. Pass 0 gives C and D, pass 1 gives B, and pass 2 gives A.
        while (!beanToGroupDependencies.isEmpty()) {

            var beanNamesWhoseContextsMovedToOrderToContextMappingJust = new HashSet<String>();

            var dependenciesIterator = beanToGroupDependencies.entrySet().iterator();

            while (dependenciesIterator.hasNext()) {
                var nextBeanWithDependencies = dependenciesIterator.next();
                if (beanNamesWhoseContextsMovedToOrderToContextMapping.containsAll(nextBeanWithDependencies.getValue())) {

                    var iterator = lcBeanContexts.iterator();

                    // A bean may own several contexts, one per @Activate name, and all of them get
                    // the same order.
                    while (iterator.hasNext()) {
                        var nextContext = iterator.next();
                        if (nextContext.getSpringBeanName().equals(nextBeanWithDependencies.getKey())) {
                            nextContext.setOrderInLifecycleGroup(order);

                            lifecycleGroup.addBeanContext(nextContext);

                            // remove context from list
                            iterator.remove();
                        }
                    }

                    beanNamesWhoseContextsMovedToOrderToContextMappingJust.add(nextBeanWithDependencies.getKey());

                    dependenciesIterator.remove();
                }
            }

            // A pass that places nothing means the remaining beans depend on each other in a
            // cycle. Without this check the loop would never end.
            if (beanNamesWhoseContextsMovedToOrderToContextMappingJust.isEmpty()) {

                // lifecycle group contains loop between its beans
                throw new StagesPreparationException(IMessagesList.Messages.lifecycleGroupCycle(lifecycleGroup.getName()));
            }

            // Beans placed in this pass join the satisfied set only after the pass. Beans sharing
            // an order therefore never depend on each other, whatever the HashMap iteration order.
            beanNamesWhoseContextsMovedToOrderToContextMapping.addAll(beanNamesWhoseContextsMovedToOrderToContextMappingJust);

            order++;
        }
    }

    /**
     * Finds bean dependencies which are in given set of bean names, walking the dependency graph depth-first.
     */
    private void findBeanDependenciesFromSet(//@formatter:off
            @Nonnull String beanName
            , @Nonnull HashSet<String> notFoundLifecycleGroupBeanNames
            , @Nonnull HashSet<String> visitedBeanNames
            , @Nonnull HashSet<String> foundLifecycleGroupBeanDependencies) { //@formatter:on

        // The wanted set is shared across the recursion and shrinks as group beans are found. Once
        // it is empty, no further walk can add anything.
        if (notFoundLifecycleGroupBeanNames.isEmpty()) {
            // algorithm is finished
            return;
        }

        final String originalBeanName = this.resolveBeanAlias(beanName);

        final var dependencies = new ArrayList<String>();
        dependencies.addAll(Arrays.asList(this.beanFactory.getDependenciesForBean(originalBeanName)));

        if (this.beanFactory.containsBeanDefinition(originalBeanName)) {

            // explicit @DependsOn dependencies
            final String[] dependsOn = this.beanFactory.getBeanDefinition(originalBeanName)
                    .getDependsOn();

            if (dependsOn != null) {
                dependencies.addAll(Arrays.stream(dependsOn).map(this::resolveBeanAlias).collect(Collectors.toList()));
            }
        }

        // remove unknown dependencies
        dependencies.removeIf(d -> !this.beanFactory.containsBean(d));

        // dependencies to visit next, in the order they were found
        final var visitAfter = new LinkedHashSet<String>();

        for (final String nextDependency : dependencies) {
            // remove returns true only the first time, so each group bean is recorded once and
            // then descended into to find the beans it reaches.
            if (notFoundLifecycleGroupBeanNames.remove(nextDependency)) {

                // found from the set wanted all Lifecycle Group possible dependencies

                foundLifecycleGroupBeanDependencies.add(nextDependency);

                if (notFoundLifecycleGroupBeanNames.isEmpty()) {
                    // algorithm is finished (shallow dependencies are moved to foundLifecycleGroupBeanDependencies)
                    // also such a bean is immediately moved to visitedBeanNames as we never go deeper
                    visitedBeanNames.add(nextDependency);

                    continue;
                }

                // algorithm is not finished (shallow dependencies are moved to foundLifecycleGroupBeanDependencies)
                // we continue depth-first
                visitAfter.add(nextDependency);

                continue;

            } else if (visitedBeanNames.contains(nextDependency)) {
                // bean is already came across
                continue;
            }

            // Beans whose defined class or created instance lies under org.springframework are not
            // descended into.
            if (this.beanFactory.containsBeanDefinition(nextDependency)) {
                // if it is Spring bean - no need to dive deeper

                final BeanDefinition nextDependencyBeanDefinition = this.beanFactory.getBeanDefinition(nextDependency);

                if (nextDependencyBeanDefinition.getBeanClassName() != null
                        && nextDependencyBeanDefinition.getBeanClassName().startsWith(SPRING_BASE_PACKAGE)) {
                    continue;
                }
            } else {
                // trying to find the bean itself

                try {
                    // If getBean fails, the exception is ignored and the dependency is still
                    // descended into.
                    final Object foundBean = this.beanFactory.getBean(nextDependency);

                    if (foundBean.getClass().getCanonicalName().startsWith(SPRING_BASE_PACKAGE)) {
                        continue;
                    }
                } catch (Exception e) {
                    /* here we do not care */ }
            }

            visitAfter.add(nextDependency);
        }

        // Descent is skipped once every group bean has been found.
        if (!notFoundLifecycleGroupBeanNames.isEmpty()) {
            // go depth first
            for (final String nextDependency : visitAfter) {
                // Marked visited just before descending, so a cycle through non-group beans stops
                // at the visited check.
                visitedBeanNames.add(nextDependency);

                findBeanDependenciesFromSet(nextDependency, notFoundLifecycleGroupBeanNames, visitedBeanNames,
                        foundLifecycleGroupBeanDependencies);
            }
        }
    }

    /**
     * An existing singleton is reused. Otherwise getBean creates the bean, and any failure to
     * create it propagates.
     */
    @Nonnull
    private Object resolveBeanForLifecycleContextOrFail(@Nonnull String beanName) {
        // use already created singleton first
        var bean = this.beanFactory.getSingleton(beanName);

        if (bean == null) {
            // subject to be created if absent
            bean = this.beanFactory.getBean(beanName);
        }

        return bean;
    }

    @Nonnull
    private String resolveBeanAlias(@Nonnull String beanName) {
        final var aliases = this.beanFactory.getAliases(beanName);

        // Aliases are not resolved. Any name that has aliases fails preparation; otherwise the
        // name is returned unchanged. This also applies to @DependsOn names.
        if (aliases.length > 0) {
            throw new StagesPreparationException(IMessagesList.Messages.beanAliasesAreNotSupported(beanName));
        }

        return beanName;
    }

    @Nonnull
    private ArrayList<LcBeanContext> createBeanContexts(//@formatter:off
            String nextBeanName
            , String beanClassName
            , boolean chassisModule
            , BeanLcMethods beanLcMethods
            , LcThreadPools threadPools ) { //@formatter:on

        final ArrayList<LcBeanContext> beanLifecycleContexts = new ArrayList<>();

        // NOTE: activate and deactivate codes may have equal Member Names - they are matched by trimmed names

        // creating contexts for @Activate methods first, then matching @Deactivate methods to them by name

        for (final Method method : beanLcMethods.getActivateMethods()) {

            // extracting names
            final String activateName = getActivationMethodName(method);
            final String lifecycleGroupName = getLifecycleGroupName(method);

            assertLifecycleGroupNameIsNotEmpty(lifecycleGroupName, beanClassName, method.getName(), Activate.class.getSimpleName());

            assertUserBeanIsNotGoingIntoChassisGroup(beanClassName, chassisModule, method, lifecycleGroupName);

            final String originalBeanName = this.resolveBeanAlias(nextBeanName);

            Object bean = resolveBeanForLifecycleContextOrFail(originalBeanName);

            final var context = new LcBeanContext(//@formatter:off
                    originalBeanName
                    , bean
                    , lifecycleGroupName
                    , activateName
                    , null
                    , threadPools);//@formatter:on

            context.setActivateMethod(method);

            // context prepared here
            beanLifecycleContexts.add(context);
        }

        for (final Method method : beanLcMethods.getDeactivateMethods()) {

            // extracting names
            final String deactivateName = getDeactivationMethodName(method);
            final String lifecycleGroupName = getLifecycleGroupName(method);

            // An unnamed @Deactivate never joins an @Activate context, even an unnamed one, and
            // always gets a context of its own.
            if (deactivateName.isEmpty()) {
                // here we create Deactivation context unconditionally without searching for Activation one with the same name

                assertLifecycleGroupNameIsNotEmpty(lifecycleGroupName, beanClassName, method.getName(),
                        Deactivate.class.getSimpleName());

                assertUserBeanIsNotGoingIntoChassisGroup(beanClassName, chassisModule, method, lifecycleGroupName);

                final String originalBeanName = this.resolveBeanAlias(nextBeanName);

                Object bean = resolveBeanForLifecycleContextOrFail(originalBeanName);

                final var lcBeanContext = new LcBeanContext(//@formatter:off
                    originalBeanName
                    , bean
                    , lifecycleGroupName
                    , deactivateName
                    , null
                    , threadPools);//@formatter:on

                lcBeanContext.setDeactivateMethod(method);

                // context from deactivation-only prepared here
                beanLifecycleContexts.add(lcBeanContext);

                continue;
            }

            LcBeanContext correspondingContext = null;

            for (final LcBeanContext context : beanLifecycleContexts) {

                // A named @Deactivate joins the first context with the same trimmed name. Its own
                // @LifecycleGroup is then neither used nor checked.
                if (deactivateName.equals(context.getName())) {
                    correspondingContext = context;
                    break;
                }
            }

            if (correspondingContext == null) {
                // no Activate with the same name

                assertLifecycleGroupNameIsNotEmpty(lifecycleGroupName, beanClassName, method.getName(),
                        Deactivate.class.getSimpleName());

                assertUserBeanIsNotGoingIntoChassisGroup(beanClassName, chassisModule, method, lifecycleGroupName);

                final String originalBeanName = this.resolveBeanAlias(nextBeanName);

                Object bean = resolveBeanForLifecycleContextOrFail(originalBeanName);

                final var lcBeanContext = new LcBeanContext(originalBeanName, bean, lifecycleGroupName, deactivateName, null,
                        threadPools);

                lcBeanContext.setDeactivateMethod(method);

                // context from deactivation-only prepared here
                beanLifecycleContexts.add(lcBeanContext);

            } else {
                // just found matching one

                correspondingContext.setDeactivateMethod(method);

                // context prepared here
            }
        }

        return beanLifecycleContexts;
    }

    @Nullable
    private static Class<?> getResolvedClass(BeanDefinition beanDefinition) {
        if (beanDefinition instanceof AbstractBeanDefinition) {
            final var abstractBeanDefinition = (AbstractBeanDefinition) beanDefinition;

            if (abstractBeanDefinition.hasBeanClass()) {
                return abstractBeanDefinition.getBeanClass();
            }
        }

        final String beanClassName = beanDefinition.getBeanClassName();

        // A null class loader makes ClassUtils use its default loader. It throws when the class
        // cannot be loaded, so null comes back only when the definition has no class name.
        return beanClassName == null ? null : ClassUtils.resolveClassName(beanClassName, null);
    }

    private static void assertLifecycleGroupNameIsNotEmpty(//@formatter:off
            String lifecycleGroupName
            , String beanClassName
            , String methodName
            , String activationPhaseName) { //@formatter:on
        if (lifecycleGroupName.isEmpty()) {
            final String message = IMessagesList.Messages.noLifecycleGroup(//@formatter:off
                   beanClassName
                   , methodName
                   , activationPhaseName // Activate/Deactivate
                   , LifecycleGroup.class.getSimpleName());

            LOGGER.error(message);
            throw new StagesPreparationException(message);
            // END error END error END error
        }
    }

    private static void assertUserBeanIsNotGoingIntoChassisGroup(//@formatter:off
            String beanClassName
            , boolean chassisModule
            , Method method
            , String lifecycleGroupName) { //@formatter:on
        if (!chassisModule && "chassis-lifecycle".equals(lifecycleGroupName)) {
            // user application beans are not allowed to go into CHASSIS LC GROUP
            final String message = IMessagesList.Messages.notChassisInChassisGroup(//@formatter:off
                   beanClassName
                   , method.getName()
                   , "chassis-lifecycle");//@formatter:on

            LOGGER.error(message);
            throw new StagesPreparationException(message);
            // END error END error END error
        }
    }

    @Nonnull
    private static String getActivationMethodName(Method activateMethod) {
        final Activate activateAnnotation = activateMethod.getAnnotation(Activate.class);
        // An absent annotation and a blank value both give "". Values are trimmed, so " x" and "x"
        // name the same context.
        return activateAnnotation == null ? "" : activateAnnotation.value().trim();
    }

    @Nonnull
    private static String getDeactivationMethodName(Method deactivateMethod) {
        final Deactivate deactivateAnnotation = deactivateMethod.getAnnotation(Deactivate.class);
        return deactivateAnnotation == null ? "" : deactivateAnnotation.value().trim();
    }

    @Nonnull
    private static String getLifecycleGroupName(Method method) {
        final LifecycleGroup lifecycleGroup = method.getAnnotation(LifecycleGroup.class);
        return lifecycleGroup == null ? "" : lifecycleGroup.value().trim();
    }
}
