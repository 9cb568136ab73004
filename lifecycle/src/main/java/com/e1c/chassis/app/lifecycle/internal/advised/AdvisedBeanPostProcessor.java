package com.e1c.chassis.app.lifecycle.internal.advised;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.jcip.annotations.ThreadSafe;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.Advisor;
import org.springframework.aop.ClassFilter;
import org.springframework.aop.IntroductionAdvisor;
import org.springframework.aop.IntroductionInterceptor;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.ProxyConfig;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Repository;
import org.springframework.util.ReflectionUtils;

/**
 Creates an AOP-Proxy for {@link Repository @Repository} beans exhibiting @Activate/@Deactivate-Methods.

 <p>For each bean method tagged with {@link Activate @Activate} or {@link Deactivate @Deactivate}, a corresponding
 interface is used: either one of the basic lifecycle interfaces or an interface dynamically created during runtime
 which comprises only one method whose signature matches the tagged bean method. The bean then implements the
 interface using the usual Spring-AOP introduction.</p>
 */
@Component("chassis.AdvisedBeanPostProcessor")
@Order(AdvisedBeanPostProcessor.ORDER)
@ThreadSafe
final class AdvisedBeanPostProcessor extends ProxyConfig implements BeanPostProcessor {
	/**
	 * Sorted one step after the highest precedence, so the proxy is built before most other
	 * post-processors see the bean.
	 */
	public static final int ORDER = Ordered.HIGHEST_PRECEDENCE + 1;
	/**
	 * Shared across all beans so each synthetic interface name is unique, even for two bean
	 * classes with the same simple name; the first interface gets suffix 1.
	 */
	static final AtomicInteger INDEX = new AtomicInteger();

	@Autowired
	AdvisedBeanPostProcessor(Environment environment) {
		// Defaults to true when the property is absent, and then every bean is returned unchanged.
		setProxyTargetClass(environment.getProperty("spring.aop.proxy-target-class", Boolean.class, Boolean.TRUE));
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		if (isProxyTargetClass()) {
			// Class-based proxying is on, so no interfaces are introduced and nothing is proxied
			// here.
			return bean;  //see constructor
		}

		//Determine the target class of the bean.
		Class<?> targetClass = ((bean instanceof Advised)? ((Advised)bean).getTargetSource().getTargetClass() : bean.getClass());
		if (targetClass == null) {
			return bean;
		}  //I guess this never happens; just for robustness

		//Is the bean subject to our postprocessing at all?
		if (!isAdvisedBean(bean)) {
			return bean;
		}

		//Identify the bean methods subject to the advise
		List<Method> lcMethods = getLcMethods(bean);
		// Nothing tagged: the bean is returned without a proxy.
		if (lcMethods.isEmpty()) {
			return bean;
		}

		//Create bean interfaces (individual synthetic interfaces for each managed method and generic
		//interfaces for some familiar combinations).
		List<InterfaceToOrigBeanMethod> interfaceToOrigMethods = createInterfaces(lcMethods, bean);

		//Case: Is the bean an AOP-proxy already? Then simply extend its advisor chain.
		if (bean instanceof Advised) {
			//Add the Advisor directly - it comes with the interfaces of the managed methods.
			((Advised)bean).addAdvisor(createIntroductionAdvisor(interfaceToOrigMethods, bean));
			// The existing proxy is returned itself; its chain now also dispatches the introduced
			// interfaces.
			return bean;
		}

		//Create a proxy around the bean exposing the synthetic interfaces.
		ProxyFactory proxyFactory = new ProxyFactory(bean);
		// Each interface must be listed so the created proxy implements it; the advisor only
		// handles the calls.
		interfaceToOrigMethods.forEach(next -> proxyFactory.addInterface(next.syntheticInterface));
		proxyFactory.addAdvisor(createIntroductionAdvisor(interfaceToOrigMethods, bean));
		// Only reached with proxyTargetClass false, which this copies, so the factory builds an
		// interface-based proxy.
		proxyFactory.copyFrom(this);  //copy proxy attributes
		// Same loader the synthetic interfaces were injected into, so the proxy can see them.
		return proxyFactory.getProxy(getClass().getClassLoader());
	}

	/**
	 * A fresh interceptor bound to this one bean on every call.
	 */
	private Advisor createIntroductionAdvisor(List<InterfaceToOrigBeanMethod> interfaceToOrigMethods, Object bean) {
		final BeanLcIntroductionInterceptor interceptor = new BeanLcIntroductionInterceptor(interfaceToOrigMethods, bean);
		return new IntroductionAdvisor() {
			@Override
			public ClassFilter getClassFilter() {
				// Every class matches; the advisor is only ever attached to the bean it was built
				// for.
				return ClassFilter.TRUE;  //advise all beans
			}

			@Override
			public void validateInterfaces() { /*hint: no validation required*/ }

			@Override
			public Advice getAdvice() {
				return interceptor;
			}

			@Override
			public boolean isPerInstance() {
				// Each interceptor holds one bean and its methods, so it cannot be shared.
				return true;  //mirrors the interceptor's nature
			}

			@Override
			public Class<?>[] getInterfaces() {
				return interfaceToOrigMethods.stream()
						.map(next -> next.syntheticInterface)
						.toArray(Class[]::new);
			}
		};
	}

	private boolean isAdvisedBean(Object bean) {
		//Only @Repository beans are subject to the lifecycle advice.
		return bean.getClass().isAnnotationPresent(Repository.class);
	}

	/**
	 * Includes private and inherited methods, so tagged methods of superclasses are picked up too.
	 */
	private List<Method> getLcMethods(Object bean) {
		return Arrays.stream(ReflectionUtils.getAllDeclaredMethods(bean.getClass()))
				.filter(m -> m.isAnnotationPresent(Activate.class) || m.isAnnotationPresent(Deactivate.class))
				.collect(Collectors.toList());
	}

	private List<InterfaceToOrigBeanMethod> createInterfaces(List<Method> lcMethods, Object bean) {
		return lcMethods.stream()
				.map(m -> createInterface(m, bean))
				.collect(Collectors.toList());
	}

	private InterfaceToOrigBeanMethod createInterface(Method origMethod, Object bean) {
		//The tagged method might not be accessible; make it accessible so it can be invoked reflectively.
		if (!origMethod.canAccess(bean)) {
			AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
				origMethod.setAccessible(true);
				return null;
			});
		}

		//Shortcut generic activate()/deactivate()-Methods.
		if ("activate".equals(origMethod.getName())
				&& void.class.equals(origMethod.getReturnType())
				&& origMethod.getParameterCount() == 0
				&& origMethod.getExceptionTypes().length == 0) {
			// Only an exact void activate() with no declared exceptions uses the shortcut; any
			// other shape gets a synthetic interface.
			return new InterfaceToOrigBeanMethod(IBasicActivator.class, origMethod);
		}
		if ("deactivate".equals(origMethod.getName())
				&& void.class.equals(origMethod.getReturnType())
				&& origMethod.getParameterCount() == 0
				&& origMethod.getExceptionTypes().length == 0) {
			return new InterfaceToOrigBeanMethod(IBasicDeactivator.class, origMethod);
		}
		if ("deactivate".equals(origMethod.getName())
				&& void.class.equals(origMethod.getReturnType())
				&& origMethod.getParameterCount() == 1
				&& ShutdownRequest.class.isAssignableFrom(origMethod.getParameters()[0].getType())
				&& origMethod.getExceptionTypes().length == 0) {
			// The parameter may be any ShutdownRequest subtype.
			return new InterfaceToOrigBeanMethod(IBasicShutdownRequestDeactivator.class, origMethod);
		}

		//Create a synthetic interface comprising precisely the managed activate/deactivate-method.
		String interfaceName = ILcAwareBean.class.getPackage().getName()
				+ ".ILc_"
				+ bean.getClass().getSimpleName()
				+ "_" + INDEX.incrementAndGet()
				+ "_" + origMethod.getName();
		// Bean class FooRepo, counter reaching 3, method start gives ILc_FooRepo_3_start in the
		// package of ILcAwareBean, the package the class is injected into with its protection
		// domain.
		DynamicType.Loaded<?> interfaceLcMethod = new ByteBuddy()
				.makeInterface(ILcAwareBean.class)
				.name(interfaceName)
				.defineMethod(origMethod.getName(), origMethod.getReturnType(), Modifier.PUBLIC)
				.withParameters(origMethod.getParameterTypes())
				.throwing(origMethod.getExceptionTypes())
				.withoutCode()
				.make()
				.load(getClass().getClassLoader(), ClassLoadingStrategy.Default.INJECTION.with(ILcAwareBean.class.getProtectionDomain()));
		// Holds because the interface was made to extend ILcAwareBean.
		@SuppressWarnings("unchecked")
		Class<? extends ILcAwareBean> interfaceLcMethodLoaded = (Class<? extends ILcAwareBean>)interfaceLcMethod.getLoaded();
		return new InterfaceToOrigBeanMethod(interfaceLcMethodLoaded, origMethod);
	}

	/**
	 * Pairs an interface exposed by the proxy with the bean method its calls are forwarded to.
	 */
	private static final class InterfaceToOrigBeanMethod {
		private final Class<? extends ILcAwareBean> syntheticInterface;
		private final Method origBeanMethod;

		InterfaceToOrigBeanMethod(Class<? extends ILcAwareBean> syntheticInterface, Method origBeanMethod) {
			this.syntheticInterface = syntheticInterface;
			this.origBeanMethod = origBeanMethod;
		}
	}

	/**
	 * Forwards calls on introduced interfaces to the bean's tagged methods; other calls go on down
	 * the chain.
	 */
	private static class BeanLcIntroductionInterceptor implements IntroductionInterceptor {
		private final List<InterfaceToOrigBeanMethod> interfaceToOrigMethods;
		private final Object bean;

		BeanLcIntroductionInterceptor(List<InterfaceToOrigBeanMethod> interfaceToOrigMethods, Object bean) {
			this.interfaceToOrigMethods = interfaceToOrigMethods;
			this.bean = bean;
		}

		@Override
		public Object invoke(MethodInvocation invocation) throws Throwable {
			Method invocationMethod = invocation.getMethod();

			// First full signature match wins; comparing all parts keeps overloads apart, e.g.
			// deactivate() and deactivate(ShutdownRequest).
			for (InterfaceToOrigBeanMethod nextInterface : interfaceToOrigMethods) {
				//Check whether this interface is relevant for the invocation
				Method[] methods = nextInterface.syntheticInterface.getMethods();
				// ILcAwareBean declares no methods, so each interface created here has exactly
				// one.
				if (methods.length != 1) {
					//Should not occur since we create the interfaces ourselves
					throw new IllegalArgumentException("Synthetic interfaces must comprise exactly one method.");
				}
				if (!invocationMethod.getName().equals(methods[0].getName())) {
					continue;
				}
				if (!invocationMethod.getReturnType().equals(methods[0].getReturnType())) {
					continue;
				}
				if (!Arrays.equals(invocationMethod.getExceptionTypes(), methods[0].getExceptionTypes())) {
					continue;
				}
				if (!Arrays.equals(invocationMethod.getParameterTypes(), methods[0].getParameterTypes())) {
					continue;
				}

				//Success
				return AopUtils.invokeJoinpointUsingReflection(bean, nextInterface.origBeanMethod, invocation.getArguments());
			}

			//Not "our" invocation - from the interfaces we inject.
			return invocation.proceed();
		}

		@Override
		public boolean implementsInterface(Class<?> intf) {
			return interfaceToOrigMethods.stream().anyMatch(next -> next.syntheticInterface.isAssignableFrom(intf));
		}
	}
}
